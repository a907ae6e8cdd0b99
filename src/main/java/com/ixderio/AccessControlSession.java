package com.ixderio;

import com.ixderio.catalog.ApiMessages;

/**
 * AccessControlSession wrap a session and stores the current user's credential
 * as received from AccessControlState.getUserCred() at the time of
 * construction.
 * 
 * <p>
 * create() calls IAccessControlHandler.checkAccess() before creating the
 * object. The returned proxy sets the stored credential on every method call.
 */
public class AccessControlSession implements APISessionHandlerFactory {
  private static IAccessControlHandler itsAccessControlHandler;
  private APISessionHandlerFactory itsSession;
  private APICredential itsUserCred;

  public AccessControlSession(APISessionHandlerFactory delegate) {
    super();
    itsSession = delegate;
    itsUserCred = AccessControlState.getUserCred();
  }

  public final void close() throws APIException {
    itsSession.close();
    itsSession = null;
  }

  public final Object create(APISession context, Class<?> t) throws APIException {
    if (itsAccessControlHandler == null) {
      throw new APIException(ApiMessages.MISSING_ACCESS_CONTROL_HANDLER);
    }
    itsAccessControlHandler.checkAccess();
    return makeProxy(t, itsSession.create(context, t), itsUserCred);
  }

  public Object makeProxy(Class<?> t, Object obj, APICredential userCred) throws APIException {
    return new AccessControlProxy(obj, userCred);
  }

  public static final void _setAccessControlHandler(IAccessControlHandler acl) {
    itsAccessControlHandler = acl;
  }

  public static final IAccessControlHandler _getAccessControlHandler() {
    return itsAccessControlHandler;
  }
}
