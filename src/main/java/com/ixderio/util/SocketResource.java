package com.ixderio.util;

import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

/**
 * Represents a socket managed in a resource pool.
 */
public class SocketResource extends Resource implements CommonSettings {
  public ResourcePool<? extends IResource> getPool() { return itsPool; }

  public SocketResource( ResourcePool<SocketResource> pool, Socket socket ) {
    super(pool);
    itsSocket = socket;
    initTimeout();
  }

  /** Initializes the timeout for this resource. */
  private void initTimeout() {
    // A non-positive default disables expiry: -1 fails the itsTimeOut > 0 check in getValidSocket.
    // Otherwise the deadline is absolute, e.g. a default of 30000 at time 1000 gives 31000.
    if ( SOCKET_DEFAULT_TIMEOUT._getValue() > 0 )
      itsTimeOut = System.currentTimeMillis() + SOCKET_DEFAULT_TIMEOUT._getValue();
    else
      itsTimeOut = -1;
  }

  /** Counts the usage and remembers when the resource was released. */
  public void release() {
    // Usage count and release time are recorded before the resource goes back to the pool, so the
    // next getValidSocket sees them.
    itsUsageCount++;
    itsReleaseTimeMs = System.currentTimeMillis();
    super.release();
  }

  /** Closes the socket if it is currently open. */
  public synchronized void close() {
    // The field is set to null only after a successful close; if close throws, the socket
    // reference is kept.
    super.close();

    if ( itsSocket != null ) {
      try {
        Log.debug(ApplicationMessages.CATALOG,"Socket pool is closing socket ",itsSocket);
        itsSocket.close();
        itsSocket = null;
      }
      catch ( java.io.IOException e ) {
        Log.debug(ApplicationMessages.CATALOG,e);
      }
    }
  }

  /** Gets the underlying socket. */
  public Socket getSocket() { return itsSocket; }

  /** Sets timeout in seconds */
  public void setTimeout( long lSeconds ) {
    // Seconds become an absolute deadline, e.g. 30 at time 1000 gives 31000. Zero or negative
    // stores 0, which the itsTimeOut > 0 check treats as no timeout.
    if ( lSeconds > 0 ) itsTimeOut = System.currentTimeMillis() + lSeconds * 1000;
    else                itsTimeOut = 0;
  }

  /** Set the expiry time in milliseconds */
  public void setExpiry( long ms ) {
    // This is an absolute time in milliseconds, not a delay. Non-positive values store 0, which
    // means no timeout.
    if ( ms > 0 ) itsTimeOut = ms;
    else          itsTimeOut = 0;
  }

  /** Returns a valid Socket. */
  public Socket getValidSocket() throws java.io.IOException {
    boolean createNew = false;
    long    currentMS = System.currentTimeMillis();

    // Idle time, absolute timeout and usage count are checked in that order, and only the first
    // match is logged. Released at 10000 with an idle limit of 5000, the socket is replaced from
    // 15000 on. A release time of 0 means it was never released.
    if (itsReleaseTimeMs != 0 && (currentMS - HTTP_SOCKET_IDLE_TIME_MS._getValue()) >= itsReleaseTimeMs ) {
      // Socket pool is closing socket because it has been idle for too long.
      Log.debug(ApplicationMessages.CATALOG, "Socket ", itsSocket, " exceeded idle timeout");
      createNew = true;
    }
    else if (itsTimeOut > 0 && currentMS >= itsTimeOut ) {
      // Socket pool is closing socket because it exceeded its timeout.
      if ( Log.debugOn() ) Log.debug(ApplicationMessages.CATALOG, "Socket ", itsSocket, " exceeded timeout by ", new Long( currentMS - itsTimeOut ), "ms (timeout date ", new Date(itsTimeOut),")");
      createNew = true;
    }
    else if ( SOCKET_MAX_USAGE_COUNT._getValue() > 0 &&
              itsUsageCount >= SOCKET_MAX_USAGE_COUNT._getValue() ) {
      // Socket pool is closing socket because it is exceeded its usage count.
      Log.debug(ApplicationMessages.CATALOG,"Socket ",itsSocket," exceeded usage count");
      createNew = true;
    }
    else {
      // Let's try to avoid getting a socket closed by peer.
      int originalSoTimeout = 0;
      try {
        itsSocket.getOutputStream();
        InputStream in = itsSocket.getInputStream();
        // A 50 ms read probes the peer. If read returns, whether with data or end of stream, the
        // socket is treated as closed. A read timeout means the link is still open.
        if ( DO_FULL_SOCKET_VALIDATION.isTrue() ) {
          originalSoTimeout = itsSocket.getSoTimeout();
          itsSocket.setSoTimeout(50);
          in.read();
          itsSocket.setSoTimeout(originalSoTimeout);
          createNew = true;
          Log.debug(ApplicationMessages.CATALOG,"Socket ",itsSocket," closed by peer");
        }
      } catch( SocketException se ) {
        // Socket pool is closing socket because it is broken.
        createNew = true;
        Log.debug(ApplicationMessages.CATALOG,"Exception ",se," occured on socket ",itsSocket);
      } catch( InterruptedIOException iioe ) {
        // This handler must come before the IOException one because it catches a subclass; a probe
        // timeout lands here and keeps the socket, restoring its timeout.
        itsSocket.setSoTimeout(originalSoTimeout);
      } catch( IOException ioe ) {
        // Socket pool is closing socket because it is broken.
        createNew = true;
        Log.debug(ApplicationMessages.CATALOG,"Exception ",ioe," occured on socket ",itsSocket);
      }
    }

    // Only the socket is replaced; this resource object stays in the pool. Errors closing the old
    // socket are ignored, and the new socket gets a fresh deadline.
    if ( createNew ) {
      try { itsSocket.close(); } catch( java.io.IOException e ) { }
      itsSocket = getSocketPool().createSocket();
      initTimeout();
    }

    return itsSocket;
  }

  /**
   * Gets the owner pool as a SocketPool object.
   * @return <code>null</code> if the pool is closed.
   */
  SocketPool getSocketPool() {
    if ( itsPool == null )
      return null;
    // The cast relies on the pool's event handler being a SocketPool.
    return (SocketPool)itsPool.getEventHandler();
  }

  /**
   * {@inheritDoc}
   */
  public void debugInfo( StringBuilder buff ) {
    SocketPool pool = getSocketPool();
    if ( pool != null )
      pool.debugInfo( buff );
    // Prints the remaining milliseconds, or the raw 0 or -1 when no timeout is set.
    long ms = itsTimeOut <= 0 ? itsTimeOut : itsTimeOut-System.currentTimeMillis();
    buff.append("\t").append( toString() ).append('\n');
    buff.append( "\t\tSocket       : " ).append( itsSocket ).append( '\n' );
    buff.append( "\t\tTimeout      : " ).append( ms ).append( "ms from now\n" );
    buff.append( "\t\tUsage Count  : " ).append( itsUsageCount ).append( '\n' );
  }

  private Socket itsSocket;
  private long   itsTimeOut;
  private long   itsUsageCount;
  private long   itsReleaseTimeMs;
}
