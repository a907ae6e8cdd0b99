package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.InternalErrorException;

import java.util.ArrayList;
import java.util.List;

//==============================================================================

/**
 * <p>
 * Creates locks, and pools proxies. This implementation enables
 * applications that might be locking on potentially identical
 * keys to synchronize and obtain the equivalent of a nested lock.
 * </p>
 */
@SuppressWarnings("unchecked")
public class LockFactory
{
   /**
    * Pooled lock object; equal keys share it while its usage count stays above zero.
    */
   private static class Lockable
      implements ILockable
   {
      private Lockable(LockFactory lockFactory)
      {
         itsLockFactory = lockFactory;
      }

      public boolean keyMatches(Object key)
      {
         return itsKey.equals(key);
      }

      public void increment()
      {
         itsUsageCount++;
      }

      public void setKey(Object key)
      {
         itsKey = key;
      }

      /**
       * Set the index of this instance into the
       * active collection.
       */
      public void setActivePos(int activePos)
      {
         itsActivePos = activePos;
      }
      
      /**
       * Release an instance of the lockable.
       */
      public void release()
      {
         // Uses the factory's monitor, the same one get holds, so counts and both lists change
         // together.
         synchronized (itsLockFactory)
         {
            itsUsageCount--;
            // Last holder: the slot is freed for reuse and the object returns to the pool.
            if (itsUsageCount == 0)
            {
               itsKey = null;
               itsLockFactory.itsActiveLocks.set(itsActivePos, null);
               itsActivePos = -1;
               itsLockFactory.itsAvailableLocks.add(this);
            }
         }
      }
      private LockFactory itsLockFactory;
      private Object itsKey;
      private int itsUsageCount;
      private int itsActivePos = -1;
   }

   public interface ILockable
   {
      public void release();
   }

  public LockFactory()
  {
  }

  /**
   * Equal keys get the same object until every get is matched by a release, so callers
   * synchronizing on it serialize per key.
   */
  public synchronized ILockable get(Object key)
     throws APIException
  {
      // A null key stored on an active lock would make keyMatches throw on every later lookup.
      if (key == null)
      {
         throw new InternalErrorException("Null keys not allowed in lock factory.");
      }
      int activeLock;

      // See if there is a lock for this key that can be used:

      final int len = itsActiveLocks.size();
      for (activeLock = 0; activeLock < len; activeLock++)
      {
         Lockable lockable =
            itsActiveLocks.get(activeLock);
         if (lockable != null)
         {
            if (lockable.keyMatches(key))
            {
               lockable.increment(); // one more user
               return lockable;
            }
         }
      }

      Lockable lockable;
      final int availLen = itsAvailableLocks.size();
      if (availLen > 0)
      {
         // Taking from the end is constant time for ArrayList.
         lockable = itsAvailableLocks.remove(availLen-1);
      }
      else
      {
         lockable = new Lockable(this);
      }

      // Find empty slot in list:

      activeLock = -1;
      // Null slots are positions freed by release; reusing them keeps the list from growing.
      for (int i = 0; i < len; i++)
      {
         if (itsActiveLocks.get(i) == null)
         {
            activeLock = i;
            break;
         }
      }

      // If no empty slot, add slot to list:

      if (activeLock == -1)
      {
         activeLock = len;
         itsActiveLocks.add(lockable);
      }
      else
      {
         itsActiveLocks.set(activeLock, lockable);
      }

      // Initialize and start using the lock...

      lockable.increment(); // first user of this lock
      lockable.setKey(key);
      // Stored so release can clear its slot without searching.
      lockable.setActivePos(activeLock);

      return lockable;
   }

   private List<Lockable> itsActiveLocks =
      new ArrayList<Lockable>();
   private List<Lockable> itsAvailableLocks =
      new ArrayList<Lockable>();
}
