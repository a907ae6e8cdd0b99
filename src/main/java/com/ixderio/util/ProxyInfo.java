package com.ixderio.util;

/** Stores information about the proxy -- hostname, port and user authentication.
*/
public class ProxyInfo {
    private String itsHost;
    private int itsPort;
    private String itsUser;
    private String itsPassword;

    public ProxyInfo(String host, int port) {
        itsHost = host;
        itsPort = port;
        // User and password are never null. An empty user means no authentication, and toString()
        // then omits it. The password is never printed.
        itsUser = "";
        itsPassword = "";
    }

    /** Return the host running the proxy. */
    public String getHost() {
        return itsHost;
    }

    /** Returns the port used to contact the proxy. */
    public int getPort() {
        return itsPort;
    }

    /** Returns the user name used to authenticate with the proxy. */
    public String getUser() {
        return itsUser;
    }


    /** Returns the password used to authenticate with the proxy. */
    public String getPassword() {
        return itsPassword;
    }

    /** Set the user and password for authentication with the proxy. */
    public void setUserPassword(String user, String password) {
        itsUser = user == null ? "" : user;
        itsPassword = password == null ? "" : password;
    }

    /** Outputs a string representation of this object. */
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("[ProxyInfo: ");
        if (itsUser.length() > 0)
            buf.append(itsUser).append('@');
        buf.append(itsHost).append(':').append(itsPort);
        buf.append("]");
        return buf.toString();
    }
}
