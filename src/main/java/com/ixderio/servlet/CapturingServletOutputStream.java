/*
 * Sends every write, flush and close on a response body through a SnoopOutputStream built over the
 * wrapped servlet stream and paired with an AdaptativeOutput. toString returns the snoop's text,
 * which CapturingHttpServletResponse prints after the headers. The class is package-private, so
 * only code in this package can create it.
 */
package com.ixderio.servlet;

import com.ixderio.io.AdaptativeOutput;
import com.ixderio.io.SnoopOutputStream;

import java.io.IOException;

import javax.servlet.ServletOutputStream;

class CapturingServletOutputStream extends ServletOutputStream {

  private SnoopOutputStream itsSnoopOutputStream;

  public CapturingServletOutputStream(ServletOutputStream outputStream) {
    itsSnoopOutputStream = new SnoopOutputStream(outputStream, new AdaptativeOutput());
  }

  @Override
  public void write(byte[] b) throws IOException {
    itsSnoopOutputStream.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    itsSnoopOutputStream.write(b, off, len);
  }

  @Override
  public void flush() throws IOException {
    itsSnoopOutputStream.flush();
  }

  @Override
  public void close() throws IOException {
    itsSnoopOutputStream.close();
  }

  /**
   * Single-byte writes also go through the snoop, so every write path reaches it.
   */
  @Override
  public void write(int b) throws IOException {
    itsSnoopOutputStream.write(b);
  }

  @Override
  public String toString() {
    return itsSnoopOutputStream.toString();
  }
}
