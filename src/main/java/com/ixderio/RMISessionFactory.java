package com.ixderio;

import com.ixderio.catalog.ApiMessages;
import com.ixderio.config.Util;

import java.rmi.registry.LocateRegistry;

class RMISessionFactory extends RMIUnicastRemoteObject 
        implements IRMISessionFactory
{
    static
    {
        if (APIFactory.isServer()) {
        
            String portStr = APIFactory.getProperty("rmi.port");
            String name = APIFactory.getProperty("rmi.name");
        
            // A blank port or a null name skips the registry entirely; a non-numeric port or a
            // registry failure is only logged as kRMIFailed.
            if (!Util.isBlank(portStr) && (name != null)) {
                try {
                    int port = Integer.valueOf(portStr).intValue();
                    LocateRegistry.createRegistry(port).rebind(
                              name, new RMISessionFactory());
                
                    Log.log(ApiMessages.kRMIStarted, name, portStr);
                } catch(Exception ex) {
                    Log.log(ApiMessages.kRMIFailed, name, portStr);
                }
            }
        }
    }
    public RMISessionFactory()
        throws APIException
    {
    }
    public APISession login(String username, String password)
        throws APIException
    {
        APIAuthenticator authenticator = APIFactory.authenticator();
        // With no authenticator configured, every login is rejected.
        if ((authenticator == null) ||
            !authenticator.authenticateAPI(username, password))
            throw new APIException(ApiMessages.kAuthFailed);        
            
        return APIFactory.sessionCreate("rmiserver://", 
            new APICredential(username, password));
    }
}
