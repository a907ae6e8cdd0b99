/*
 * Chooses the IRWLock implementation class once, when the class loads, from the
 * com.ixderio.IRWLock system property or the RWLockImpl default. create instantiates that class
 * reflectively and falls back to the default on failure. The nested TestHarness is a manual stress
 * test: it starts twenty threads that share one lock and loop through nested read and write
 * patterns, logging each wait and entry. After a set time it interrupts and joins them, and an
 * IllegalStateException in any thread ends the process with status 1.
 */
package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;

import java.util.ArrayList;
import java.util.List;

public final class RWLock  
{

    /**
     * Shared by every create call; a failed instantiation replaces it with the default for all
     * later calls.
     */
    private static Class THE_RWLOCK_CLASS;

    static {
        // The system property com.ixderio.IRWLock may name the implementation class; if it cannot
        // be loaded, RWLockImpl is used.
        try {
            String clazz = System.getProperty("com.ixderio.IRWLock");
            if (clazz == null) {
                THE_RWLOCK_CLASS = getDefaultImplementation();
            }
            else {
                // A class that cannot be found or loaded throws here; the catch below logs it and
                // leaves the default in place.
                THE_RWLOCK_CLASS = Class.forName(clazz);
            }
        }
        catch (Throwable ex) {
            Log.log(ApplicationMessages.EXCEPTION, ex);
            THE_RWLOCK_CLASS = getDefaultImplementation();
        }
    }
    
    /** Creates a new lock of the configured implementation class. */
    public static IRWLock create()
    {
        try {
            // Needs an accessible no-argument constructor; a class that does not implement IRWLock
            // fails the cast and takes the same fallback.
            return (IRWLock) THE_RWLOCK_CLASS.newInstance();
        }
        catch (Exception ex) {
            Log.log(ApplicationMessages.EXCEPTION, ex);
            THE_RWLOCK_CLASS = getDefaultImplementation();
            try {
                return (IRWLock) THE_RWLOCK_CLASS.newInstance();
            }
            catch (Exception ex2) {
                // Null is returned only if even the default cannot be built, so callers must
                // handle it.
                return null;
            }
        }
    }
    
    private static Class getDefaultImplementation() {
        return RWLockImpl.class;
    }

    
    public static class TestHarness {

        /**
         * Millisecond multiplier for every hold and pause in the test threads; at 100, t1 holds
         * each lock for 1000 ms.
         */
        static long FACTOR = 100;
        
        public static void main(String [] args) {

            
            List threads = new ArrayList();
            IRWLock newLock = null;
            newLock = IRWLock.create();
            
            // With two arguments the second sets FACTOR and the run lasts the default 30000 ms;
            // with a single argument, that argument sets the run length instead.
            if (args.length == 2) FACTOR = Long.parseLong(args[1]);
            // Each of the two rounds adds ten threads (one t1, three t2, one t3, one t4, one t5
            // and three t6), twenty in all.
            for (int x = 0; x < 2; x++) {
                
                threads.add(new TestThread1(newLock));
                
                threads.add(new TestThread2(newLock));            
                threads.add(new TestThread2(newLock));            
                threads.add(new TestThread2(newLock));            
                
                threads.add(new TestThread3(newLock));
                
                threads.add(new TestThread4(newLock));
                
                threads.add(new TestThread5(newLock));            
                
                threads.add(new TestThread6(newLock));            
                threads.add(new TestThread6(newLock));            
                threads.add(new TestThread6(newLock));            

            }
            
            for (int x = 0; x < threads.size(); x++) {
                ((Thread)threads.get(x)).start();
            }
            
            try {
                if (args.length == 1) {
                   Thread.sleep(Long.parseLong(args[0]));
                }
                else {
                   Thread.sleep(30000);
                }
            }
            catch (Exception ex) {
                // An interrupted main sleep exits with status 1 before the shutdown below.
                ex.printStackTrace();
                System.exit(1);
            }
        
            System.err.println("Stopping the threads");
            // Interrupting wakes threads blocked in sleep or in lock waits with
            // InterruptedException, and sets the flag that the run loop checks.
            for (int x = 0; x < threads.size(); x++) {
                ((Thread)threads.get(x)).interrupt();
            }
            // Join failures are ignored; the final message prints only after every join has
            // returned.
            for (int x = 0; x < threads.size(); x++) {
                try {
                    ((Thread)threads.get(x)).join();
                }
                catch (Exception ex) {
                }
            }
            System.err.println("Threads stopped");
            
        }


        private static abstract class TestThreadBase extends Thread {
            IRWLock itsLock;
            
            public TestThreadBase(String name, IRWLock aLock) {
                super(name);
                itsLock = aLock;
            }
            
            public void run() {
                
                try {
                    // interrupted() also clears the flag, so a thread stops either here or through
                    // the exception thrown by an interrupted wait.
                    while (!interrupted()) {
                        doRun();
                    }
                }
                catch (Throwable ex) {
                    // Lock calls wrap InterruptedException in APIException, so the cause is
                    // unwrapped before deciding. Interruption is the normal stop, an
                    // IllegalStateException means the lock's bookkeeping broke and kills the
                    // process, and anything else is printed and ends only this thread.
                    Throwable cause = APIException._unwrap(ex);
                    if (cause instanceof InterruptedException) {
                        System.err.println("Received InterruptedException");
                    }
                    else if (cause instanceof IllegalStateException) {
                        cause.printStackTrace();
                        System.exit(1);
                    }
                    else {
                        cause.printStackTrace();
                    }
                }

                System.err.println("Thread " + getName() + " stopping");
            }

            void forReading() throws APIException {
                // The waiting and entering lines around each call show in the output which thread
                // blocked and when it got through.
                System.out.println("waiting  forReading " + getName() + " " + itsLock.toString());
                itsLock.forReading();
                System.out.println("entering forReading " + getName() + " " + itsLock.toString());
            }
            
            void forWriting() throws APIException {
                System.out.println("waiting  forWriting " + getName() + " " + itsLock.toString());
                itsLock.forWriting();
                System.out.println("entering forWriting " + getName() + " " + itsLock.toString());
            }
            
            void release() throws APIException {
                System.out.println("waiting  releasing  " + getName() + " " + itsLock.toString());
                itsLock.release();
                System.out.println("entering releasing  " + getName() + " " + itsLock.toString());
            }

            abstract void doRun() throws Throwable;
        }

        private static class TestThread1 extends TestThreadBase {
            public TestThread1(IRWLock aLock) {
                super("t1", aLock);
            }
            
            void doRun() throws Throwable {
                sleep(1000);
                forReading();
                // Release sits in finally, so an interrupt during the hold still leaves this
                // thread's acquires and releases balanced.
                try { sleep(FACTOR*10);} finally {release();}
                sleep(1000);
                forWriting();
                try { sleep(FACTOR*10);} finally {release();}
            }
        }
                
        private static class TestThread2 extends TestThreadBase {
            public TestThread2(IRWLock aLock) {
                super("t2", aLock);
            }
            
            void doRun() throws Throwable {
                // Takes a read lock twice in one thread and releases in reverse order, exercising
                // reentrant reads.
                forReading();
                try {
                    forReading();
                    try { sleep(FACTOR*5); } finally { release();}
                } finally { release();}
                sleep(FACTOR*20);
            }
        }
        
        private static class TestThread3 extends TestThreadBase {
            public TestThread3(IRWLock aLock) {
                super("t3", aLock);
            }
            
            void doRun() throws Throwable {
                // Reentrant write: the same thread asks for the write lock while already holding
                // it.
                forWriting();
                try { 
                    forWriting();
                    try { sleep(FACTOR*4); } finally { release();}
                } finally { release();}
                sleep(FACTOR*25);
            }
        }
                
        private static class TestThread4 extends TestThreadBase {
            public TestThread4(IRWLock aLock) {
                super("t4", aLock);
            }
            
            void doRun() throws Throwable {
                // Takes a read lock while holding the write lock, then releases both, innermost
                // first.
                forWriting();
                try {  
                    forReading();
                    try {sleep(FACTOR*3);} finally {release();}
                } finally { release(); }
                sleep(FACTOR*15);
            }
        }
        
        private static class TestThread5 extends TestThreadBase {
            public TestThread5(IRWLock aLock) {
                super("t5", aLock);
            }
            
            /**
             * A write lock asked while this thread reads: the lock refuses to promote a read lock
             * (IllegalStateException) and the read lock stays held.
             */
            void doRun() throws Throwable {
                forReading();
                try {
                    // The inner try keeps a refused promotion from skipping the outer finally, so
                    // the read lock is still released.
                    try {
                        forWriting();
                        try {sleep(FACTOR*5);} finally { release();}
                    } catch (IllegalStateException ex) {
                        System.out.println("refused  forWriting " + getName() + " " + itsLock.toString());
                    }
                } finally { release(); }
                sleep(FACTOR*20);
            }
        }
                

        private static class TestThread6 extends TestThreadBase {
            public TestThread6(IRWLock aLock) {
                super("t6", aLock);
            }
            
            void doRun() throws Throwable {
                // With no pause between rounds, these threads take the read lock again as soon as
                // they release it, so writers contend with a near-constant stream of readers.
                forReading();
                try {
                    sleep(FACTOR*3);
                } finally { release();}
            }
        }
                
    }
}
