/*
 * Acts as a session handler factory in one of two modes, chosen by the constructor used. It either
 * wraps another factory and forwards close and create to it, or holds a session obtained by
 * logging in to a remote RMI session factory. Every method tests itsProxyFactory for null to pick
 * the path.
 */
package com.ixderio;

import com.ixderio.catalog.ApiMessages;

import java.rmi.Naming;
import java.rmi.Remote;
import java.util.StringTokenizer;

class RMISession extends RMIUnicastRemoteObject 
    implements APISessionHandlerFactory
{
    private APISession itsSession;
    private APISessionHandlerFactory itsProxyFactory;

    public RMISession(APISessionHandlerFactory sf)
        throws APIException
    {
        itsProxyFactory = sf;
    }

    /**
     * Resolves the registry address from the URL, looks up the remote factory and logs in with the
     * user and the hashed password. A null credential fails before any network call.
     */
    public RMISession(String url, APICredential credential)
        throws APIException
    {
        if (credential == null) {
            throw new APIException(ApiMessages.kAuthFailed);
        }
        try {
            // url has the form scheme://host[:port][/name]; missing parts come from the properties
            String rest = url.substring(url.indexOf("://") + 3);
            StringTokenizer tokenizer = new StringTokenizer(rest, ":/", true);
            String host = tokenizer.nextToken();
            String port = APIFactory.getProperty("rmi.port");
            String name = APIFactory.getProperty("rmi.name");
            if (tokenizer.hasMoreTokens()) {
                if (tokenizer.nextToken().equals(":")) {
                    port = tokenizer.nextToken();
                    if (tokenizer.hasMoreTokens()) {
                        tokenizer.nextToken();
                        name = tokenizer.nextToken();
                    }
                } else {
                    name = tokenizer.nextToken();
                }
            }
            IRMISessionFactory factory =
                (IRMISessionFactory) Naming.lookup("//" + host + ":" + port + "/" + name);
            itsSession = factory.login(credential.getUser(), credential.hashPassword());
        }
        catch (Exception ex) {
            throw new APIException(ex, ApiMessages.kFactoryCreateFailed);
        }
    }

    public void close() throws APIException {
        if (itsProxyFactory == null) {
            itsSession.close();
            itsSession = null;
        } else {
            itsProxyFactory.close();
            itsProxyFactory = null;
        }
    }
    public Object create(APISession session, Class<?> clazz)
        throws APIException
    {
        if (itsProxyFactory == null) {
            return itsSession.create(clazz);
        } else return itsProxyFactory.create(session, clazz);
    } 
    
    private Object makeProxy(Class clazz, Object delegate)
        throws APIException
    {
        // we need to implement rmi's Remote and clazz
        RMIProxy rmiProxy = new RMIProxy(delegate);
        return java.lang.reflect.Proxy.newProxyInstance(
                clazz.getClassLoader(),
                new Class[] {Remote.class, clazz},
                rmiProxy
            );
    }    
}
