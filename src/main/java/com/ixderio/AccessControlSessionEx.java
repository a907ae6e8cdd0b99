package com.ixderio;

import com.ixderio.catalog.ApiMessages;

/**
 * AccessControlSessionEx wrap a session. You must set the access control
 * handler with
 * AccessControlSession._setAccessControlHandler(IAccessControlHandler) for this
 * class to work. IAccessControlHandler.checkAccess() will be called on every
 * method calls of every proxies returned from this session.
 */
class AccessControlSessionEx extends AccessControlSession {
  public AccessControlSessionEx(APISessionHandlerFactory delegate) {
    super(delegate);
  }

  public Object makeProxy(Class<?> t, Object obj, APICredential userCred) throws APIException {
    return new Proxy(obj, userCred);
  }

  static class Proxy extends AccessControlProxy {
    public Proxy(Object delegate, APICredential userCred) {
      super(delegate, userCred);
    }

    public Object invoke(Context ctx) throws Throwable {
      IAccessControlHandler hdlr = _getAccessControlHandler();
      if (hdlr == null) {
        throw new APIException(ApiMessages.MISSING_ACCESS_CONTROL_HANDLER);
      }
      hdlr.checkAccess();
      return super.invoke(ctx);
    }
  }
}
