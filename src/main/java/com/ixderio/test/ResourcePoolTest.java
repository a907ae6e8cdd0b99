package com.ixderio.test;

import com.ixderio.util.IResource;
import com.ixderio.util.IResourcePoolEvents;
import com.ixderio.util.PeriodicTask;
import com.ixderio.util.Resource;
import com.ixderio.util.ResourcePool;

import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Simple main test class for ResourcePool.
 */
public class ResourcePoolTest 
{
    /**
     * Prints after each close so the console shows when the pool closes a resource.
     */
    static class MyResource extends Resource
    {
        /** Forwarded to super. */
        public MyResource( ResourcePool pool)
        {
            super( pool);
        }

        /** Custom close code. */
        @Override
        public void close()
        {
            // The base close runs first, so the message appears only after it returns.
            super.close();
            System.out.println( toString() + " is closed.");
        }
    }
    
    static class Events implements IResourcePoolEvents
    {
        private ResourcePool itsPool;

        public Events()
        {
        }

        /** Set the pool. */
        public void setPool( ResourcePool pool)
        {
            itsPool = pool;
        }
        
        /** Create a resource. */
        public IResource create()
        {
            return new MyResource( itsPool);
        }

        /** All resources are unused. */
        public void allResourcesAreUnused()
        {
            System.out.println( "We should close.");
        }

        /** All resources are closed. */
        public void allResourcesAreClosed()
        {
            System.out.println( "All resources are closed.");
        }

    }
    
    public static void main( String[] args)
    {
        Events events = new Events();
        ResourcePool pool = new ResourcePool( events, 5 * 1000L);
        InputStreamReader is = new InputStreamReader( System.in);
        ArrayList al = new ArrayList();
        
        // This must run before the first acquire(): create() passes itsPool to each new
        // MyResource, and itsPool is null until this call.
        events.setPool( pool);
        
        try
        {
            // Input is read one character at a time. c acquires a resource, r releases one, and q
            // quits, as does the end of input; newlines and any other characters are ignored.
            for (;;)
            {
                int i = is.read();
                
                if (i == 'c')
                {
                    IResource resource = pool.acquire();
                    
                    al.add( resource);
                    System.out.println( "Acquired resource " + resource.toString());                  
                }
                else if (i == 'r')
                {
                    int sz = al.size();
                    
                    if (sz > 0)
                    {
                        // Releases happen in reverse order of acquisition. An r with nothing held
                        // does nothing.
                        Resource v = (Resource)al.remove( sz - 1);
                        
                        v.release();
                    }
                }
                else if (i == 'q' || i < 0)
                {
                    break;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // The pool's cleanup runs on the maintenance scheduler, whose threads would keep the
        // program alive after q.
        PeriodicTask.maintenance.cancel();
    }
}
