/*
 * Opens sockets to one host and port, optionally over SSL and optionally through an HTTP proxy
 * tunnel, for a ResourcePool. create builds a SocketPool and returns only its pool, whose event
 * hook is that SocketPool; the hook's create() wraps a socket opened with the stored settings in a
 * SocketResource bound to the pool. The static createSocket either connects directly or connects
 * to the proxy, sends CONNECT, checks the reply and then layers SSL over the tunnel. Cipher suites
 * are loaded lazily from a setting and reloaded when that setting changes.
 */
package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SecurityMessages;
import com.ixderio.settings.event.ChangeEvent;
import com.ixderio.settings.event.IChangeListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SocketPool implements IResourcePoolEvents<SocketResource> {
    /**
     * Always replaced as a whole array by initEnabledCiphersuites and never changed in place.
     */
    private static volatile String[] itsClassEnabledCipherSuites; // null == not set, zero len == use default

    /**
     * Non-static, so debugInfo can read the outer itsHost and itsPort.
     */
    private class SocketResourcePool extends ResourcePool<SocketResource> {
        public SocketResourcePool(IResourcePoolEvents<SocketResource> hookObj, long idleTimeMs) {
            super(hookObj, idleTimeMs);
        }
        
        @Override
        public void debugInfo(StringBuilder sb) {
            super.debugInfo(sb);
            sb.append("\tHost[:port]           : ").append(itsHost);
            // Port 0 or -1 is left out because the real port is chosen when connecting.
            if (itsPort > 0)
                sb.append(':').append(itsPort);
            sb.append('\n');
        }
    }

    private ResourcePool<SocketResource> itsConnectionPool = new SocketResourcePool(this, CommonSettings.HTTP_SOCKET_IDLE_TIME_MS._getValue());
    private SSLSocketFactory itSSLSocketFact;
    private String itsHost;
    private int itsPort;
    private int itsConnectTimeout;
    private ProxyInfo itsProxyInfo;

    protected SocketPool(SSLSocketFactory sslSocketFactory, String host, int port, int connectTimeout, ProxyInfo proxyInfo) {
        itSSLSocketFact = sslSocketFactory;
        itsHost = host;
        itsPort = port;
        itsConnectTimeout = connectTimeout;
        itsProxyInfo = proxyInfo;
    }
    
    public static ResourcePool<SocketResource> create(SSLSocketFactory sslSocketFactory, String host, int port, int connectTimeout, ProxyInfo proxyInfo) {
        return new SocketPool(sslSocketFactory, host, port, connectTimeout, proxyInfo).itsConnectionPool;
    }

    /**
     * The read timeout is set before connecting, and the connect timeout bounds only the connect.
     * The SSL layer is created with autoClose true, so closing it also closes the plain socket.
     */
    private static Socket createSocket(SSLSocketFactory inFact, String inHost, int inPort, int inConnectTimeout, int inSocketTimeout) throws IOException { 
        Socket s = new Socket();
        s.setTcpNoDelay(true);  // disable Nagle's algorithm
        s.setSoTimeout(inSocketTimeout);
        s.connect( new InetSocketAddress(inHost,inPort), inConnectTimeout );
        if (inFact == null)
            return s;
        // layer SSL over the already connected socket
        SSLSocket sslSocket = (SSLSocket)inFact.createSocket(s, inHost, inPort, true);
        String[] suites = enabledCipherSuites();
        if (suites != null)
            sslSocket.setEnabledCipherSuites(suites);
        return sslSocket;
    }
    
    public static Socket createSocket(SSLSocketFactory inFact, String inHost, int inPort, int inConnectTimeout, int inSocketTimeout, ProxyInfo inProxyInfo) throws IOException {
        if (inProxyInfo == null) {
            // A port of 0 or -1 becomes 80 without a factory and 443 with one.
            if (inPort == -1 || inPort == 0) {
                inPort = (inFact == null) ? 80 : 443;
            }
            Socket sock = createSocket(inFact, inHost, inPort, inConnectTimeout, inSocketTimeout);
            if (Log.debugOn())
                Log.debug(ApplicationMessages.CATALOG,"Created socket ", sock);
            return sock;
        }
        
        
        if (inPort == -1 || inPort == 0)
            inPort = (inFact == null) ? 80 : 443;
        // The proxy port defaults to 80 by the same rule.
        int proxyPort = inProxyInfo.getPort();
        if (proxyPort == -1 || proxyPort == 0)
            proxyPort = 80;
        
        //create an insecure socket with the proxy first
        Log.debug(ApplicationMessages.CATALOG,"Getting a tunnel socket to ", inProxyInfo.getHost(), ":", Integer.toString(proxyPort) );
        // The connection to the proxy is always plain; SSL, if any, is layered over the tunnel afterwards.
        Socket proxySocket = createSocket(null, inProxyInfo.getHost(), proxyPort,inConnectTimeout, inSocketTimeout);
        OutputStream proxySocketOS = proxySocket.getOutputStream();
        //send the http CONNECT request
        PrintWriter printStream = new PrintWriter(new BufferedWriter(new OutputStreamWriter(proxySocketOS)));
        printStream.print("CONNECT " + inHost + ":" + inPort + " HTTP/1.0");
        printStream.print("\r\nUser-Agent: " + ProductInfo.getProductName());
        // A Basic credential is added only when both user and password are non-empty; it is
        // user:password, encoded with B64Code from the platform default charset bytes.
        if (inProxyInfo.getUser().length() != 0 && inProxyInfo.getPassword().length() != 0) {
            String authString = new String(B64Code.encode((inProxyInfo.getUser()+":"+inProxyInfo.getPassword()).getBytes()));
            printStream.print("\n" + "Proxy-Authorization" + ": " + "Basic" + " " + authString);
        }
        printStream.print("\nContent-Length: 0");
        printStream.print("\nPragma: no-cache");
        printStream.print("\r\n\r\n");     
               
        printStream.flush();
        
        //double check the result on the request
        InputStream proxySocketIS = proxySocket.getInputStream();
        StringBuffer replyBuf = new StringBuffer();
        // Reads one byte at a time, so no bytes past the reply header are taken off the socket. CR
        // is ignored, any other byte resets the count, and two LFs in a row end the loop. Only the
        // first line is kept: "HTTP/1.0 200 OK\r\n\r\n" leaves "HTTP/1.0 200 OK".
        int newlinesSeen = 0;
        boolean headerDone = false; /* Done on first newline */
        
        while (newlinesSeen < 2) {
            int i = proxySocketIS.read();
            if (i < 0) {
                proxySocket.close();
                throw new IOException("Unexpected EOF from proxy");
            }
            if (i == '\n') {
                headerDone = true;
                ++newlinesSeen;
            } else if (i != '\r') {
                newlinesSeen = 0;
                if (!headerDone) {
                    replyBuf.append((char)i);
                }
            }
        }
        String replyStr = replyBuf.toString();
        // Accepted only if the status line starts with HTTP and contains 200 anywhere, so
        // "HTTP/1.1 407 Proxy Auth" is rejected.
        if (!replyStr.startsWith("HTTP") || replyStr.indexOf("200") < 0) {
            proxySocket.close();
            throw new IOException("Can't Tunnel: host="+inProxyInfo.getHost() + " port="+proxyPort+" reply="+replyStr);
        }
        
        // Without a factory the tunnel is returned as is; the inner createSocket already set its
        // timeouts.
        if (inFact == null)
            return proxySocket;
        Log.debug(ApplicationMessages.CATALOG,"Getting a SSL socket to ", inHost, ":", Integer.toString(inPort), " using tunnel socket ", proxySocket );
        // The tunnel path layers SSL over the proxy socket when an SSL factory is given.
        Socket sock;
        try {
            // The proxy socket is closed if layering SSL fails, so a failed call leaves no open
            // connection.
            sock = inFact.createSocket(proxySocket, inHost, inPort, true);
            String[] suites = enabledCipherSuites();
            if (suites != null)
                ((SSLSocket)sock).setEnabledCipherSuites(suites);
        } catch (IOException e) {
            proxySocket.close();
            throw e;
        }
        // The options are set on the SSL socket that is returned.
        sock.setSoTimeout(inSocketTimeout);
        sock.setTcpNoDelay(true);  // disable Nagle's algorithm
        
        return sock;
    }

    public void debugInfo(StringBuilder sb) {
        if (itsConnectionPool != null)
            itsConnectionPool.debugInfo(sb);
    }

    public Socket createSocket() throws IOException {
        // Uses this pool's settings with the NATIVE_TIMEOUT read timeout.
        return createSocket(itSSLSocketFact, itsHost, itsPort, itsConnectTimeout, SocketConstants.NATIVE_TIMEOUT, itsProxyInfo);
    }
    
    public SocketResource create() throws APIException {
        try {
            return new SocketResource(itsConnectionPool, createSocket());
        }
        catch (IOException e) {
            // I/O failures surface as APIIOException, so callers see one exception type.
            throw new APIIOException(e);
        }
    }

    public void allResourcesAreUnused() {
    }

    public void allResourcesAreClosed() {
    }
    
   
    /**
     * Lazy, double-checked load: the first call reads the setting and registers one listener, and
     * later changes to the setting rebuild the array. An empty array is returned as null, which
     * leaves the factory's default suites in place.
     */
    private static String[] enabledCipherSuites() {
        if (itsClassEnabledCipherSuites == null) {
            synchronized (SocketPool.class) {
                if (itsClassEnabledCipherSuites == null) {
                    initEnabledCiphersuites( CommonSettings.SSL_CIPHER_SUITES._getValue() );
                    IChangeListener listener = new IChangeListener() {
                        public void valueChanged(ChangeEvent e) {
                            String v = (String)e.getValue();
                            initEnabledCiphersuites(v);
                        }
                    };
                    CommonSettings.SSL_CIPHER_SUITES.addListener(listener);
                }
            }
        }
        return itsClassEnabledCipherSuites.length == 0 ? null : itsClassEnabledCipherSuites;
    }

    private static void initEnabledCiphersuites(String inVal) {
        List cs = new ArrayList();
        if (inVal != null) {
            // Splits on commas or newlines, trims, and drops blanks: "A, B\n\nC" gives A, B, C. A
            // null value gives an empty array.
            String[] suites = inVal.split(",|\n");
            for (String suite : suites) {
                String trimmed = suite.trim();
                if (trimmed.length() != 0)
                    cs.add(trimmed);
            }
            if (Log.debugOn())
                Log.debug(SecurityMessages.CATALOG, "SSL Sockets: restricting cipher suites to ", cs);
        }
        itsClassEnabledCipherSuites = (String[]) cs.toArray(new String[cs.size()]);
    }

}
