/*
 * Contract for a blocking object queue with an optional size limit, timed and untimed put and get,
 * batch retrieval and shutdown. The two constants are timeout values: one waits without limit and
 * the other returns at once.
 */
package com.ixderio.util;

public interface IQueue
{
   boolean isEmpty();
   void empty();
   int size();
   int getMaxSize();
   void setMaxSize(int maxSize);
   void put(Object obj) throws InterruptedException;
   boolean put(Object obj, boolean ignoreShutdown) throws InterruptedException;
   boolean put(Object obj, long timeOut) throws InterruptedException;
   Object get(int timeOut) throws InterruptedException;
   int getNext(int count, Object[] target) throws InterruptedException;
   Object get() throws InterruptedException;
   void shutdown();
   boolean waitUntilEmpty(int timeout) throws InterruptedException;
   
   static final int TIMEOUT_BLOCK_FOR_EVER = 0;
   static final int TIMEOUT_DO_NOT_BLOCK = -1;
}
