package com.ixderio.ami;

import com.ixderio.APICredential;
import com.ixderio.APIException;
import com.ixderio.APISession;
import com.ixderio.APISessionHandler;
import com.ixderio.APISessionHandlerFactory;
import com.ixderio.CommonSettings;
import com.ixderio.ConnectionException;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.HttpMessages;
import com.ixderio.net.HttpUrlConnection;
import com.ixderio.util.B64Code;
import com.ixderio.util.LRUCache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public class HttpClientSession implements APISessionHandlerFactory {
    private final boolean itIsStraightSoap; // true when the URL ends in "@@@": use AxisClientSession only.
    private final URL itsBaseServerURL; // ends in "/".
    private final String itsBasicCred;

    private final String itsApiFactoryURL;
    private final APICredential itsApiFactoryCred;

    private APISessionHandlerFactory itsSoapSession;

    // In order to not have to try binary on every stub created, we have a small
    // cache of servers that only work with Soap. If a binary URL is entered here,
    // we go straight to the Soap connection.
    private static final Map<URL, Boolean> AXIS_ONLY_CACHE = Collections.synchronizedMap(
            new LRUCache(127, 4095, 3600000L, 3600000L) );

    // A URL ending in "@@@" routes everything to Soap; any other URL is used as the
    // base for the binary invoker ("<url>/invoker/<task>").
    public HttpClientSession( String url, APICredential cred ) throws APIException {
        boolean straightSoap;
        URL baseServerURL;
        String basicCred;

        if ( url.endsWith( "@@@" ) ) {
            straightSoap = true;
            baseServerURL = null;
            basicCred = null;
        }
        else {
            straightSoap = false;

            final String baseUrl = url.endsWith( "/" ) ? url + "invoker/" : url + "/invoker/";
            try {
                baseServerURL = new URL( baseUrl );
            }
            catch ( MalformedURLException e ) {
                throw new APIException( e, ApplicationMessages.MALFORMED_URL_EX, baseUrl );
            }

            final String u = cred.getUser();
            final String p = cred.getPassword();
            basicCred = "Basic " + B64Code.encode( u + ':' + p );
        }

        itIsStraightSoap = straightSoap;

        if ( straightSoap ) {
            assert baseServerURL == null;
            assert basicCred == null;
        }
        else {
            assert baseServerURL != null;
            assert basicCred != null;
        }

        itsBaseServerURL = baseServerURL;
        itsBasicCred = basicCred;

        itsApiFactoryCred = cred;
        itsApiFactoryURL = url;
    }

    public Object create( APISession session, Class taskInterface ) throws APIException {
        if ( itIsStraightSoap ) {
            // pass to Soap and let it handle it
            return getSoapSession().create( session, taskInterface );
        }

        // create stub. This does _not_ check for existance and/or if we are only soap

        return new Stub( taskInterface );
    }

    public void close() throws APIException {
        // synchronized the same way as the creation
        synchronized ( HttpClientSession.class ) {
            if ( itsSoapSession != null ) {
                itsSoapSession.close();
            }
        }
    }

    private APISessionHandlerFactory getSoapSession() throws APIException {
        // lazy create
        synchronized ( HttpClientSession.class ) {
            if ( itsSoapSession == null ) {
                itsSoapSession = createSoapClientSession( itsApiFactoryURL, itsApiFactoryCred );
            }

            return itsSoapSession;
        }
    }

    private static APISessionHandlerFactory createSoapClientSession( String url, APICredential cred ) throws APIException {
        // Class presence is checked during class load. It is initialized as set to null if not present.
        Constructor soapCtor = SoapClientSession.CTOR;

        if ( soapCtor == null )
            throw new APIException( ApplicationMessages.MALFORMED_URL_EX, url );

        try {
            return (APISessionHandlerFactory) soapCtor.newInstance( new Object[] { url, cred } );
        }
        catch ( InvocationTargetException e ) {
            throw new APIException( e, ApplicationMessages.INVOCATION_TARGET_EX );
        }
        catch ( IllegalAccessException e ) {
            throw new APIException( e, ApplicationMessages.ILLEGAL_ACCESS_EX );
        }
        catch ( InstantiationException e ) {
            throw new APIException( e, ApplicationMessages.INSTANTIATION_EX );
        }
    }

    // The Axis class reference is kept in a separate class so that it is only
    // looked up when a Soap session is actually needed.
    private static class SoapClientSession {
        private static final Constructor CTOR;
        static { CTOR = fetchCtor(); }

        private static Constructor fetchCtor() {
            try {
                Class soapSessionClass = Class.forName( "com.ixderio.axis.AxisClientSession" );

                return soapSessionClass.getConstructor( new Class[] {
                        String.class, APICredential.class
                } );
            }
            catch ( Throwable t ) {
                return null;
            }
        }
    }

    private class Stub implements APISessionHandler {
        private final Class<?> itsTaskInterface;
        private final String itsTaskName; // fully-qualified

        private final URL itsServerURL;
        private APISessionHandler itsSoapHandler;

        private Stub( Class<?> taskInterface ) throws APIException {
            itsTaskInterface = taskInterface;
            itsTaskName = taskInterface.getName();

            final int pos = itsTaskName.lastIndexOf( '.' );
            final String taskName = itsTaskName.substring( pos + 1 );    // unqualified.

            final String server = itsBaseServerURL + taskName;
            try {
                itsServerURL = new URL( server );
            }
            catch ( MalformedURLException e ) {
                throw new APIException( e, ApplicationMessages.MALFORMED_URL_EX, server );
            }
        }

        // Tries the binary invoker first (unless the server is known to be Soap only);
        // on a 404 the server is marked as Soap only and the call goes through Soap.
        public Object invoke( Context context ) throws Throwable {
            if ( CommonSettings.BINARY_OVER_HTTP.isTrue() ) {
                Boolean axisOnly = AXIS_ONLY_CACHE.get( itsBaseServerURL );

                if ( axisOnly == null || !axisOnly ) {
                    // we haven't figured it out yet
                    final String method = context.getMethodName();
                    final int timeout = "ping".equals( method ) ? CommonSettings.PING_TIMEOUT._getValue() :
                            CommonSettings.CALL_TIMEOUT._getValue();

                    final HttpUrlConnection hc =
                            HttpUrlConnection.create( itsServerURL, CommonSettings.TASK_CONNECTION_TIMEOUT._getValue(), timeout );
                    try {
                        hc.setRequestProperty( "Authorization", itsBasicCred );
                        hc.setRequestProperty( "Transfer-Encoding", "chunked" );
                        hc.setDoOutput( true );

                        sendRequest( hc.getOutputStream(), itsTaskName, context );

                        final int status = hc.getResponseCode();
                        if ( status >= 400 ) {
                            if ( status != HttpURLConnection.HTTP_NOT_FOUND ) {
                                throw responseCode( status, hc.getResponseMessage() );
                            }
                        }
                        else {
                            return receiveReply( hc.getInputStream() );
                        }
                    }
                    catch ( ConnectException ce ) {
                        throw new ConnectionException( itsServerURL.toString(), ce );
                    }
                    catch ( NoRouteToHostException nrhe ) {
                        throw new ConnectionException( itsServerURL.toString(), nrhe );
                    }
                    catch ( SocketTimeoutException ste ) {
                        throw new ConnectionException( itsServerURL.toString(), ste );
                    }
                    catch ( IOException e ) {
                        // a 404 falls through to Soap; any other status is an error.
                        final int status = hc.getResponseCode();
                        if ( status == HttpURLConnection.HTTP_NOT_FOUND ) {
                            // not found over binary; try Soap below.
                        }
                        else if ( status < 400 ) {
                            throw e;
                        }
                        else {
                            throw responseCode( status, hc.getResponseMessage() );
                        }
                    }
                    finally {
                        hc.disconnect();
                    }

                    // The task was not found over binary; use Soap for this server from now on.
                    AXIS_ONLY_CACHE.put( itsBaseServerURL, Boolean.TRUE );
                }
            }

            // lazy Soap connect, kept for the life of this stub.
            APISessionHandler soapHandler;
            synchronized ( this ) {
                soapHandler = itsSoapHandler;
                if ( soapHandler == null ) {
                    final APISessionHandlerFactory raw = getSoapSession();
                    itsSoapHandler = soapHandler = (APISessionHandler) raw.create( null, itsTaskInterface );
                }
            }

            return soapHandler.invoke( context );
        }

        private void sendRequest( OutputStream out, String taskName, Context context ) throws APIException, IOException {
            final Method meth = context.getMethod();
            final Class[] parms = meth.getParameterTypes();
            final String[] strParms = (parms == null) ? null : new String[parms.length];

            if ( parms != null ) {
                final int len = parms.length;
                for ( int i = 0; i < len; i++ ) {
                    strParms[i] = parms[i].getName();
                }
            }

            StreamHelper.writeObject( out, new Object[] { taskName, context.getMethodName(), strParms, context.getArgs() } );
        }

        private Object receiveReply( InputStream in ) throws Throwable {
            final Object[] array = (Object[]) StreamHelper.readObject( in );

            if ( array[0] != null ) throw new APIException( ApplicationMessages.ERROR_MESSAGE, array );
            else return array[1]; // may be 'null' for return type 'void'
        }

        private Exception responseCode( int status, String msg ) {
            switch ( status ) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    return new APIException( HttpMessages.INVALID_CREDENTIALS, itsServerURL );
                case HttpURLConnection.HTTP_FORBIDDEN:
                    return new APIException( HttpMessages.AMI_ACCESS_FORBIDDEN, itsServerURL );
                default:
                    return new APIException( HttpMessages.ERROR_ON_RESOURCE, itsServerURL,
                            new Integer( status ), msg );
            }
        }
    }
}
