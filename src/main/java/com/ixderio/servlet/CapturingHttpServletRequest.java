/*
 * Wraps a servlet request so that the body read through it passes through a capturing stream and
 * the whole request can be printed as text. getInputStream creates that stream lazily and returns
 * the same instance afterwards. toString renders the method, URL, query, protocol, remote host and
 * headers, and appends the stream's text only if the stream was requested. Authorization values
 * are masked, keeping only a Basic prefix.
 */
package com.ixderio.servlet;

import java.io.IOException;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class CapturingHttpServletRequest extends HttpServletRequestWrapper {

  private CapturingServletInputStream itsInputStream;

  public CapturingHttpServletRequest(HttpServletRequest request) {
    super(request);
  }

  @Override
  public ServletInputStream getInputStream() throws IOException {
    // A single shared stream, so every body read goes through the same capture.
    if (itsInputStream == null) {
      itsInputStream = new CapturingServletInputStream(super.getInputStream());
    }
    return itsInputStream;
  }

  @SuppressWarnings("unchecked")
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(1024);
    sb.append(getMethod()).append(' ').append(getRequestURL());
    String queryString = getQueryString();
    if (queryString != null) {
      sb.append('?').append(queryString);
    }
    sb.append(' ').append(getProtocol());
    sb.append("\nRemote Host: ").append(getRemoteHost());

    Enumeration<String> headerNames = getHeaderNames();
    while (headerNames.hasMoreElements()) {
      String headerName = headerNames.nextElement();
      sb.append('\n').append(headerName).append(": ");
      if ("Authorization".equalsIgnoreCase(headerName)) {
        String value = getHeader(headerName);
        if (value.startsWith("Basic")) {
          sb.append("Basic <masked credentials>");
        } else {
          sb.append("<masked credentials>");
        }
        continue;
      }

      boolean first = true;
      // Repeated header values are joined with commas.
      for (Enumeration<String> valueEnum = getHeaders(headerName); valueEnum.hasMoreElements();) {
        if (!first) {
          sb.append(',');
        }
        sb.append(valueEnum.nextElement());
        first = false;
      }
    }
    // If getInputStream was never called, no body section is appended.
    if (itsInputStream != null) {
      sb.append("\n\n").append(itsInputStream.toString());
    }
    return sb.toString();
  }
}
