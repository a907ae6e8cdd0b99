/*
 * Wraps another factory and reuses the objects it creates. create caches each result per class and
 * user under a weak reference, so the same object comes back until it is garbage collected.
 */
package com.ixderio;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

class ShareSession implements APISessionHandlerFactory
{
    private APISessionHandlerFactory itsSession;
    private Hashtable itsObjects;
    private String itsUserName;

    public ShareSession(APISessionHandlerFactory sf)
    {
        itsObjects = new Hashtable();
        itsUserName = AccessControlState.getUserName();
        itsSession = sf;
    }
    public void close() throws APIException
    {
        itsObjects.clear();
        itsSession.close();
        itsSession = null;
    }
    public synchronized Object create(APISession session, Class<?> clazz)
        throws APIException
    {
        Object proxy;
        String key;
        // The key is the class name alone or, with a user, for example Foo:u; the session argument
        // is not part of the key.
        if (itsUserName == null)
            key = clazz.getName();
        else key =  clazz.getName() + ":" + itsUserName;
       
        WeakReference ref = (WeakReference)itsObjects.get(key);
        // A cleared reference falls through, and the newly created object overwrites the entry.
        if (ref != null) {
            proxy = ref.get();
            if (proxy != null) return proxy;
        }
       
        proxy = itsSession.create(session, clazz);
        itsObjects.put(key, new WeakReference(proxy));
        return proxy; 
    } 
}
