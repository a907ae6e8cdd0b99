/*
 * Hands out pooled sockets, one pool per distinct endpoint key. Each get builds a
 * SocketResourceKey from its arguments, looks up the matching ResourcePool in the Cache and
 * acquires a resource from it. As the Cache's event hook, this class supplies new pools through
 * SocketPool.create, and it allows a pool to be released only when none of its sockets are in use.
 * The collection interval is read once from a system property when the class loads.
 */
package com.ixderio.util;

import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;

import javax.net.ssl.SSLSocketFactory;

public class SocketCache implements ICacheEvents<SocketCache.SocketResourceKey, ResourcePool<SocketResource>> {
    /**
     * Read once from the system property com.ixderio.SocketCacheTimeout, default 60000 ms.
     */
    static final long itsGarbageCollectInterval;

    /**
     * Two keys are equal when host, port, connect timeout and factory key match and both SSL
     * factories are blank, or both are not, per BaseUtil.isBlank. The factory instance itself and
     * the proxy info play no part in equality or the hash.
     */
    protected static class SocketResourceKey {
        protected String itsSslSockFactKey;
        protected SSLSocketFactory itsSslSockFact;
        
        protected String itsHost;
        protected int itsPort;

        protected Integer itsConnectTimeout;
        protected ProxyInfo itsProxyInfo;        

        /**
         * Zero means the hash is not computed yet, so a key whose sum comes out as zero is
         * recomputed on every call.
         */
        protected int itsHashCode;

        public SocketResourceKey(String host, int port, int connectTimeout) {
            this(null, null, host, port, connectTimeout, null);
        }

        public SocketResourceKey(String sslSocketFactoryKey, SSLSocketFactory sslSocketFactory, String host, int port, int connectTimeout, ProxyInfo proxyInfo) {
            itsSslSockFactKey = sslSocketFactoryKey;
            itsSslSockFact = sslSocketFactory;            
            itsHost = host;
            itsPort = port;
            // Boxed so equals can compare it like the other fields; it is never null here.
            itsConnectTimeout = new Integer(connectTimeout);
            itsProxyInfo = proxyInfo;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;
            if (!(o instanceof SocketResourceKey))
                return false;
            SocketResourceKey srk = (SocketResourceKey) o;
            if (BaseUtil.equals(itsHost,srk.itsHost) 
             && itsPort == srk.itsPort
             && BaseUtil.equals(itsConnectTimeout, srk.itsConnectTimeout)
             && BaseUtil.equals(itsSslSockFactKey,srk.itsSslSockFactKey)
            ) {
                if (BaseUtil.isBlank(itsSslSockFact) && !BaseUtil.isBlank(srk.itsSslSockFact)) return false;
                if (!BaseUtil.isBlank(itsSslSockFact) && BaseUtil.isBlank(srk.itsSslSockFact)) return false;
                
                return true;
            }
            return false;
        }
        
        @Override
        public final int hashCode() {
            if (itsHashCode != 0)
                return itsHashCode;
            // Sums the parts and adds 99 when an SSL factory is set: port 443, timeout 5000 and a
            // factory give host hash + 443 + 5000 + key hash + 99.
            int hc = 0;
            if (itsHost != null)
                hc += itsHost.hashCode();
            hc+= itsPort;
            if (itsConnectTimeout != null)
                hc += itsConnectTimeout.hashCode();
            if (itsSslSockFactKey != null)
                hc += itsSslSockFactKey.hashCode();
            if (itsSslSockFact != null)
                hc += 99;
            return itsHashCode = hc;
        }
        
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(64);
            sb.append("[SocketResourceKey: host=").append(itsHost).append(" port=").append(itsPort);
            if (itsProxyInfo != null)
                sb.append(" proxyInfo=").append(itsProxyInfo);
            sb.append("]");
            return sb.toString();
        }
    }

    static {
        // Long.getLong falls back to 60000 when the property is missing or is not a number.
        Long time = Long.getLong("com.ixderio.SocketCacheTimeout", 60000L);
        Log.debug(ApplicationMessages.CATALOG, "com.ixderio.SocketCacheTimeout = ", time, "ms (garbage collecting of the socket pools)");
        itsGarbageCollectInterval = time;
    }
    

    private static volatile SocketCache itsDefaultInstance = null;

    /**
     * Double-checked locking on the volatile field creates at most one default instance, even
     * under concurrent first calls.
     */
    public static SocketCache getDefault() {
        if (itsDefaultInstance == null) {
            synchronized (SocketCache.class) {
                if (itsDefaultInstance == null)
                    itsDefaultInstance = new SocketCache();
            }
        }
        return itsDefaultInstance;
    }
    
    public SocketResource get(String host, int port, int connectTimeout) throws Exception {
        SocketResourceKey srk = new SocketResourceKey(host, port, connectTimeout);
        // The key has no SSL factory and no proxy, so this pool's sockets are plain and connect
        // directly.
        return itsCache.lookup(srk).acquire();
    }

    public SocketResource get(String sslSocketFactoryKey, SSLSocketFactory sslSocketFactory, String host, int port, int connectTimeout, ProxyInfo proxyInfo) throws Exception {
        SocketResourceKey srk = new SocketResourceKey(sslSocketFactoryKey, sslSocketFactory, host, port, connectTimeout, proxyInfo);
        return itsCache.lookup(srk).acquire();
    }

    /**
     * The static block runs before any instance exists, so the interval is already set here.
     */
    private Cache<SocketResourceKey, ResourcePool<SocketResource>> itsCache = new Cache<SocketResourceKey, ResourcePool<SocketResource>>(this, itsGarbageCollectInterval);

    public Object getKey(SocketResourceKey inData) {
        return inData;
    }

    public ResourcePool<SocketResource> createCacheItem(SocketResourceKey srk) {
        return SocketPool.create(srk.itsSslSockFact, srk.itsHost, srk.itsPort, BaseData.intValue(srk.itsConnectTimeout), srk.itsProxyInfo);
    }

    public boolean releaseCacheItem(ResourcePool<SocketResource> inCacheItem) {
        // A pool with sockets still in use is kept.
        if (inCacheItem.hasResourcesInUse())
            return false;
        
        // Termination errors are logged, and the pool still counts as released.
        try {
            inCacheItem.terminate();
        }
        catch (Exception e) {
            Log.log(ApplicationMessages.EXCEPTION, e);
        }
        return true;
    }
    
}
