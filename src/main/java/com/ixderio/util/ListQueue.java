/*
 * Blocking FIFO queue over a LinkedList that is also the lock and wait object for puts and gets. A
 * maxSize of 0 or less means no limit; otherwise put waits while the list is full and get waits
 * while it is empty. Each side notifies after changing the list. Shutdown clears the list, after
 * which timed puts return false and gets return null.
 */
package com.ixderio.util;

import java.util.LinkedList;

public class ListQueue
   extends QueueBase
{
   public ListQueue()
   {
      // -1 makes the queue unbounded.
      init(-1);
   }

   public ListQueue(int maxSize)
   {
      init(maxSize);
   }
   
   protected void init(int maxSize)
   {
      itsMaxSize = maxSize;
      itsList = new LinkedList();
   }

   protected Object getMonitor()
   {
      return itsList;
   }

   public int size()
   {
      return itsList.size();
   }
   
   public int getMaxSize()
   {
      synchronized (itsList)
      {
         return itsMaxSize;
      }
   }
   
   public void setMaxSize(int maxSize)
   {
      synchronized (itsList)
      {
         itsMaxSize = maxSize;
         itsList.notifyAll();
      }
   }
   
   /**
    * A timeout of 0 waits without limit, -1 returns false at once when the list is full, and other
    * values are milliseconds. Example: with a limit of 2, two queued items and a timeout of 100,
    * it returns false after about 100 ms if no get made room.
    */
   public boolean put(Object obj, long timeout)
      throws InterruptedException
   {
      long time0 = System.currentTimeMillis();
      long dt = 0;
      synchronized (itsList)
      {
         while (itsMaxSize > 0 && itsList.size() >= itsMaxSize && !itIsShutdown && (timeout == TIMEOUT_BLOCK_FOR_EVER || dt < timeout))
         {
            if (timeout == TIMEOUT_DO_NOT_BLOCK)
            {
               return false;
            }
            // With timeout 0 this goes to 0 or below and clamps to 0, and wait(0) waits until
            // notified.
            long timeLeft = timeout - dt;
            if (timeLeft < 0)
            {
               timeLeft = 0;
            }
            itsList.wait(timeLeft);
            // abs keeps the elapsed time non-negative if the clock steps back.
            dt = Math.abs(System.currentTimeMillis() - time0);
         }
         if (itIsShutdown)
         {
            return false;
         }
         if (itsMaxSize <= 0 || itsList.size() < itsMaxSize)
         {
            itsList.addLast(obj);
            itsList.notify();
            return true;
         }
      }
      return false;
   }

   /**
    * Waits at most once, so an early wake-up or another consumer taking the item gives null
    * instead of a second wait.
    */
   public Object get(int timeOut)
      throws InterruptedException
   {
      synchronized (itsList)
      {
         if (itsList.isEmpty() && !itIsShutdown)
         {
            itsList.wait(timeOut);
         }
         if (itsList.isEmpty())
         {
            return null;
         }
         return _get();
      }
   }
   
   public int getNext(int timeOut, Object[] resultList)
      throws InterruptedException
   {
      throw new UnsupportedOperationException();
   }

   public Object get()
      throws InterruptedException
   {
      synchronized (itsList)
      {
         // Rechecks after each wake-up; shutdown ends the wait, and _get then returns null.
         while (itsList.isEmpty() && !itIsShutdown)
         {
            itsList.wait();
         }
         return _get();
      }
   }

   public void empty()
   {
      synchronized (itsList)
      {
         if (itIsShutdown)
         {
            return;
         }
         itsList.clear();
         wakeEmptyWaiters();
      }
   }

   /**
    * The caller must hold the list's monitor.
    */
   private Object _get()
   {
      if (itIsShutdown)
      {
         return null;
      }
      Object obj = itsList.removeFirst();
      // Wakes blocked producers when the list was full before this removal. Example: with limit 3
      // and size 3, the size after removal is 2 >= 2. With no limit the test always holds.
      if (itsList.size() >= itsMaxSize - 1)
      {
         itsList.notifyAll();
      }
      wakeEmptyWaiters();
      return obj;
   }

   public void shutdown()
   {
      synchronized (itsList)
      {
         // Clearing and the inherited shutdown both run under the list lock, so no get can take an
         // item between them.
         itsList.clear();
         super.shutdown();
      }
   }

   private LinkedList itsList;
   private int itsMaxSize;
}
