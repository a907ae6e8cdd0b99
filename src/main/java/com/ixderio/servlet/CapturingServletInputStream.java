/*
 * Routes every read, skip, mark, reset and close on a request body through a SnoopInputStream
 * built over the wrapped stream and paired with an AdaptativeOutput. toString returns the snoop's
 * text, which CapturingHttpServletRequest appends after the headers.
 */
package com.ixderio.servlet;

import com.ixderio.io.AdaptativeOutput;
import com.ixderio.io.SnoopInputStream;

import java.io.IOException;

import javax.servlet.ServletInputStream;

public class CapturingServletInputStream extends ServletInputStream {

  private SnoopInputStream itsSnoopInputStream;

  public CapturingServletInputStream(ServletInputStream inputStream) {
    // The snoop is created once per wrapper, so every read on this stream shares one
    // AdaptativeOutput.
    itsSnoopInputStream = new SnoopInputStream(inputStream, new AdaptativeOutput());
  }

  @Override
  public int read(byte[] b) throws IOException {
    return itsSnoopInputStream.read(b);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    return itsSnoopInputStream.read(b, off, len);
  }

  @Override
  public long skip(long n) throws IOException {
    return itsSnoopInputStream.skip(n);
  }

  @Override
  public int available() throws IOException {
    return itsSnoopInputStream.available();
  }

  @Override
  public void close() throws IOException {
    itsSnoopInputStream.close();
  }

  /**
   * Declared synchronized like InputStream's own mark and reset.
   */
  @Override
  public synchronized void mark(int readlimit) {
    itsSnoopInputStream.mark(readlimit);
  }

  @Override
  public synchronized void reset() throws IOException {
    itsSnoopInputStream.reset();
  }

  @Override
  public boolean markSupported() {
    return itsSnoopInputStream.markSupported();
  }

  /**
   * Single-byte reads go through the snoop as well, so no read path bypasses it.
   */
  @Override
  public int read() throws IOException {
    return itsSnoopInputStream.read();
  }

  @Override
  public String toString() {
    return itsSnoopInputStream.toString();
  }
}
