/*
 * Builds connections through a constructor that is looked up once, by reflection, when the class
 * loads; create passes the URL and both timeouts to it and returns the new instance. If the class
 * or its (URL, int, int) constructor cannot be found, the lookup logs the failure and leaves the
 * constructor null, so every later create call throws an APIException rather than the class
 * failing to load. Each reflective failure during construction is wrapped in an APIException with
 * its own message. Subclasses supply the timeout, proxy and flag setters.
 */
package com.ixderio.net;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Creates HttpURLConnection instances through an implementation loaded by
 * reflection, if available.
 */
public abstract class HttpUrlConnection extends HttpURLConnection {

  /**
   * Resolved once during class initialization; null when the lookup failed.
   */
  private static final Constructor<HttpUrlConnection> CTOR = fetchHttpURLConnectionCtor();

  protected HttpUrlConnection(URL u) {
    super(u);
  }

  public static HttpUrlConnection create(URL url) throws APIException {
    // Passes zero for both timeouts.
    return create(url, 0, 0);
  }

  public static HttpUrlConnection create(URL url, int connectTimeout, int readTimeout) throws APIException {
    HttpUrlConnection httpUrlConnection;
    if (CTOR == null) {
      throw new APIException(new ClassNotFoundException("com.ixderio.soapstation.http.HttpUrlConnection"),
          ApplicationMessages.CLASS_NOT_FOUND_EX);
    }
    try {
      // The boxed Integer arguments are unboxed by reflection to match the (URL, int, int)
      // signature; an exception thrown by the constructor itself arrives as
      // InvocationTargetException.
      httpUrlConnection = CTOR.newInstance(url, new Integer(connectTimeout), new Integer(readTimeout));
    } catch (InvocationTargetException e) {
      throw new APIException(e, ApplicationMessages.INVOCATION_TARGET_EX);
    } catch (IllegalAccessException e) {
      throw new APIException(e, ApplicationMessages.ILLEGAL_ACCESS_EX);
    } catch (InstantiationException e) {
      throw new APIException(e, ApplicationMessages.INSTANTIATION_EX);
    }
    return httpUrlConnection;
  }

  @Override
  public abstract void setConnectTimeout(int timeout);

  public abstract void setSoTimeout(int timeout);

  public abstract void setSnoops(boolean snoops);

  public abstract void setGroupsInOut(boolean groupsInOut);

  public abstract void setProxy(String host, int port);

  @SuppressWarnings("unchecked")
  private static Constructor<HttpUrlConnection> fetchHttpURLConnectionCtor() {
    Constructor<HttpUrlConnection> ctor = null;
    try {
      ctor = (Constructor<HttpUrlConnection>)
          Class.forName("com.ixderio.soapstation.http.HttpUrlConnection").getConstructor(URL.class, int.class, int.class);
    } catch (ClassNotFoundException e) {
      Log.log(ApplicationMessages.CLASS_NOT_FOUND_EX, e);
    } catch (NoSuchMethodException e) {
      Log.log(ApplicationMessages.NO_SUCH_METHOD_EX, e);
    }
    return ctor;
  }
}
