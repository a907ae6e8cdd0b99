/*
 * Wraps a servlet response and forwards each call to the wrapped one, while keeping its own copy
 * of the status line, headers, redirect location and body so that toString can render the response
 * as text. Header methods record values in an insertion-ordered map: set methods replace a name's
 * list and add methods append to it, and cookies, dates and ints are converted to text first. The
 * output stream is wrapped lazily in a capturing stream, and the writer encodes into that stream,
 * so both paths are captured. reset clears the captured state together with the real response.
 */
package com.ixderio.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

public class CapturingHttpServletResponse extends HttpServletResponseWrapper {

  /**
   * SimpleDateFormat is not thread-safe, so httpDate synchronizes on this shared instance; the
   * trailing space in the pattern leaves room for the appended zone name.
   */
  private static final SimpleDateFormat itsHttpDateFormat = new SimpleDateFormat(
      "EEE, dd MMM yyyy HH:mm:ss ", Locale.US);

  static {
    itsHttpDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
  }

  /**
   * Reason phrases used by setStatus(int); codes not listed here give a null phrase, which
   * toString then leaves out.
   */
  private static final Map<Integer, String> itsStatusCodesText;
  static {
    itsStatusCodesText = new HashMap<Integer, String>();
    itsStatusCodesText.put(100, "Continue");
    itsStatusCodesText.put(101, "Switching Protocols");
    itsStatusCodesText.put(200, "OK");
    itsStatusCodesText.put(201, "Created");
    itsStatusCodesText.put(202, "Accepted");
    itsStatusCodesText.put(203, "Non-Authoritative Information");
    itsStatusCodesText.put(204, "No Content");
    itsStatusCodesText.put(205, "Reset Content");
    itsStatusCodesText.put(206, "Partial Content");
    itsStatusCodesText.put(300, "Multiple Choices");
    itsStatusCodesText.put(301, "Moved Permanently");
    itsStatusCodesText.put(302, "Found");
    itsStatusCodesText.put(303, "See Other");
    itsStatusCodesText.put(304, "Not Modified");
    itsStatusCodesText.put(305, "Use Proxy");
    itsStatusCodesText.put(307, "Temporary Redirect");
    itsStatusCodesText.put(400, "Bad Request");
    itsStatusCodesText.put(401, "Unauthorized");
    itsStatusCodesText.put(402, "Payment Required");
    itsStatusCodesText.put(403, "Forbidden");
    itsStatusCodesText.put(404, "Not Found");
    itsStatusCodesText.put(405, "Method Not Allowed");
    itsStatusCodesText.put(406, "Not Acceptabled");
    itsStatusCodesText.put(407, "Proxy Authentication Required");
    itsStatusCodesText.put(408, "Request Timeout");
    itsStatusCodesText.put(409, "Conflict");
    itsStatusCodesText.put(410, "Gone");
    itsStatusCodesText.put(411, "Length Required");
    itsStatusCodesText.put(412, "Precondition Failed");
    itsStatusCodesText.put(413, "Request Entity Too Large");
    itsStatusCodesText.put(414, "Request-URI Too Long");
    itsStatusCodesText.put(415, "Unsupported Medi Type");
    itsStatusCodesText.put(416, "Request Range Not Stisfiable");
    itsStatusCodesText.put(417, "Expectation Failed");
    itsStatusCodesText.put(500, "Internal Server Error");
    itsStatusCodesText.put(501, "Not Implemmented");
    itsStatusCodesText.put(502, "Bad Gateway");
    itsStatusCodesText.put(503, "Service Unavailable");
    itsStatusCodesText.put(504, "Gateway Timeout");
    itsStatusCodesText.put(505, "HTTP Version Not Supported");
  }

  private String itsHttpVersion = "HTTP/1.1";

  private Map<String, List<String>> itsHeaders = new LinkedHashMap<String, List<String>>();

  private int itsStatusCode;

  private String itsReasonPhrase;

  private String itsLocation;

  private CapturingServletOutputStream itsOutputStream;

  private PrintWriter itsWriter;

  public CapturingHttpServletResponse(HttpServletResponse response) {
    super(response);
    init();
  }

  /**
   * Shared by the constructor and reset; the status starts as 200 OK.
   */
  private void init() {
    itsHeaders = new LinkedHashMap<String, List<String>>();
    itsStatusCode = HttpServletResponse.SC_OK;
    itsReasonPhrase = "OK";
    itsLocation = null;
    itsOutputStream = null;
    itsWriter = null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(1024);
    // The status line uses the fixed HTTP/1.1 version, for example HTTP/1.1 404 Not Found.
    sb.append(itsHttpVersion).append(' ').append(itsStatusCode);
    if (itsReasonPhrase != null) {
      sb.append(' ').append(itsReasonPhrase);
    }
    sb.append("\n");
    // sendRedirect records the location only in this field and not in the header map, so it is
    // printed on its own line.
    if (itsLocation != null) {
      sb.append("Location:").append(itsLocation).append('\n');
    }

    int n, nMax;
    for (Map.Entry<String, List<String>> entry : itsHeaders.entrySet()) {
      sb.append(entry.getKey()).append(':');
      for (n = 0, nMax = entry.getValue().size(); n < nMax; n++) {
        if (n > 0) {
          sb.append(", ");
        }
        sb.append(entry.getValue().get(n));
      }
      sb.append("\n");
    }

    // Flushes characters still held by the writer, which pushes them through the capturing stream
    // to the real response before the body is printed.
    if (itsWriter != null) {
      itsWriter.flush();
    }
    if (itsOutputStream != null) {
      sb.append("\n");
      sb.append(itsOutputStream.toString());
    }
    return sb.toString();
  }

  @Override
  public void addCookie(Cookie cookie) {
    // Rebuilds a Set-Cookie value from the cookie's fields; Max-Age is left out when it is -1, and
    // Version is always written.
    StringBuilder sb = new StringBuilder(32);
    sb.append(cookie.getName()).append('=').append(cookie.getValue());
    if (cookie.getDomain() != null) {
      sb.append("; Domain=").append(cookie.getDomain());
    }
    if (cookie.getPath() != null) {
      sb.append("; Path=").append(cookie.getPath());
    }
    if (cookie.getMaxAge() != -1) {
      sb.append("; Max-Age=").append(cookie.getMaxAge());
    }
    if (cookie.getSecure()) {
      sb.append("; Secure");
    }
    if (cookie.getComment() != null) {
      sb.append("; Comment=").append(cookie.getComment());
    }
    sb.append("; Version=").append(cookie.getVersion());
    // Recorded with append semantics, so several cookies collect under one Set-Cookie name.
    captureHeader("Set-Cookie", sb.toString());
    super.addCookie(cookie);
  }

  @Override
  public void sendError(int sc, String msg) throws IOException {
    itsStatusCode = sc;
    itsReasonPhrase = msg;
    super.sendError(sc, msg);
  }

  @Override
  public void sendError(int sc) throws IOException {
    itsStatusCode = sc;
    // No message is given, so the status line shows only the code.
    itsReasonPhrase = null;
    super.sendError(sc);
  }

  @Override
  public void sendRedirect(String location) throws IOException {
    itsStatusCode = HttpServletResponse.SC_FOUND;
    itsReasonPhrase = "Found";
    itsLocation = location;
    super.sendRedirect(location);
  }

  @Override
  public void setDateHeader(String name, long date) {
    // Calls this class's setHeader, which already forwards the text value to the wrapped response;
    // the following super call then sets the header again as a date.
    setHeader(name, httpDate(date));
    super.setDateHeader(name, date);
  }

  @Override
  public void addDateHeader(String name, long date) {
    // captureHeader only records the value, so the wrapped response receives just the
    // addDateHeader call.
    captureHeader(name, httpDate(date));
    super.addDateHeader(name, date);
  }

  @Override
  public void setHeader(String name, String value) {
    List<String> values = new ArrayList<String>();
    values.add(value);
    // Replaces any earlier values; LinkedHashMap keeps the header in its first position.
    itsHeaders.put(name, values);
    super.setHeader(name, value);
  }

  @Override
  public void addHeader(String name, String value) {
    List<String> values = itsHeaders.get(name);
    if (values == null) {
      List<String> newValues = new ArrayList<String>();
      newValues.add(value);
      itsHeaders.put(name, newValues);
    } else {
      values.add(value);
    }
    super.addHeader(name, value);
  }

  @Override
  public void setIntHeader(String name, int value) {
    setHeader(name, String.valueOf(value));
    super.setIntHeader(name, value);
  }

  @Override
  public void addIntHeader(String name, int value) {
    captureHeader(name, String.valueOf(value));
    super.addIntHeader(name, value);
  }

  @Override
  public void setStatus(int sc) {
    itsStatusCode = sc;
    // Looks up the phrase, so 404 gives Not Found and an unlisted code gives null.
    itsReasonPhrase = itsStatusCodesText.get(sc);
    super.setStatus(sc);
  }

  @Override
  public void setStatus(int sc, String sm) {
    itsStatusCode = sc;
    itsReasonPhrase = sm;
    super.setStatus(sc, sm);
  }

  @Override
  public PrintWriter getWriter() throws IOException {
    // The writer encodes into the capturing stream, so the body written through it is captured
    // too.
    if (itsWriter == null) {
      // The encoding is fixed when the writer is first created; later changes to the character
      // encoding do not affect this writer.
      itsWriter = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
    }
    return itsWriter;
  }

  @Override
  public void flushBuffer() throws IOException {
    // Pushes the writer's contents into the captured stream before the real buffer is flushed.
    if (itsWriter != null) {
      itsWriter.flush();
    }
    super.flushBuffer();
  }

  @Override
  public void setContentLength(int len) {
    setHeader("Content-Length", String.valueOf(len));
    super.setContentLength(len);
  }

  @Override
  public void setContentType(String type) {
    setHeader("Content-Type", type);
    super.setContentType(type);
  }

  @Override
  public void reset() {
    // The captured state is rebuilt after the wrapped response resets, so toString no longer shows
    // the discarded status, headers or body stream.
    super.reset();
    init();
  }

  @Override
  public void resetBuffer() {
    super.resetBuffer();
  }

  @Override
  public void setLocale(Locale loc) {
    super.setLocale(loc);
  }

  @Override
  public ServletOutputStream getOutputStream() throws IOException {
    // Created once; every later call, including the one made by getWriter, returns the same
    // capturing stream.
    if (itsOutputStream == null) {
      itsOutputStream = new CapturingServletOutputStream(super.getOutputStream());
    }
    return itsOutputStream;
  }

  /**
   * Formats in GMT; for example 0 gives Thu, 01 Jan 1970 00:00:00 GMT.
   */
  public static String httpDate(long t) {
    synchronized (itsHttpDateFormat) {
      return itsHttpDateFormat.format(new Date(t)) + "GMT";
    }
  }

  /**
   * Appends a value without touching the wrapped response, unlike addHeader.
   */
  private void captureHeader(String name, String value) {
    List<String> values = itsHeaders.get(name);
    if (values == null) {
      values = new ArrayList<String>();
      itsHeaders.put(name, values);
    }
    values.add(value);
  }
}
