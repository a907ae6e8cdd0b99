package com.ixderio.net.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * SSL socket factory named to JavaMail ("mail.smtp.socketFactory.class"). JavaMail gets the
 * factory from the static getDefault method, then creates unconnected sockets, or layers SSL over
 * a connected one for STARTTLS. Sockets come from the JVM's default SSL context, so the server
 * certificate is checked against the JVM's trust store.
 */
public class SSLSocketFactory extends javax.net.ssl.SSLSocketFactory
{
    private final javax.net.ssl.SSLSocketFactory itsFactory =
        (javax.net.ssl.SSLSocketFactory)javax.net.ssl.SSLSocketFactory.getDefault();

    /**
     * Called by JavaMail through reflection.
     */
    public static SocketFactory getDefault()
    {
        return new SSLSocketFactory();
    }

    public String[] getDefaultCipherSuites()
    {
        return itsFactory.getDefaultCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return itsFactory.getSupportedCipherSuites();
    }

    public Socket createSocket()
    throws IOException
    {
        return itsFactory.createSocket();
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
    throws IOException
    {
        return itsFactory.createSocket(socket, host, port, autoClose);
    }

    public Socket createSocket(String host, int port)
    throws IOException
    {
        return itsFactory.createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort)
    throws IOException
    {
        return itsFactory.createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port)
    throws IOException
    {
        return itsFactory.createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
    throws IOException
    {
        return itsFactory.createSocket(address, port, localAddress, localPort);
    }
}
