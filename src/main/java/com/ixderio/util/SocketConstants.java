/*
 * Holds the read timeout given to pooled sockets; zero means none.
 */
package com.ixderio.util;

public class SocketConstants {
    public static final int NATIVE_TIMEOUT = 0;
}
