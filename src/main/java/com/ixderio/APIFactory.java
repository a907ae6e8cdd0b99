package com.ixderio;

import com.ixderio.catalog.ApiMessages;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * The API Factory class.
 */
public class APIFactory
	{
	/**
	 * JMS instance ID prefix for creating JMS API addresses.
	 * @see #buildJmsUrlForInstanceID(String, String)
	 */
	public static final String JMS_INSTANCE_ID_PREFIX = "iid-";
	/**
	 * JMS member ID prefix for creating JMS API addresses.
	 * @see #buildJmsUrlForMemberID(String, String)
	 */
	public static final String JMS_MEMBER_ID_PREFIX = "mid-";
	/**
	 * JMS keyID prefix for creating JMS API addresses.
	 * @see #buildJmsUrlForMemberID(String, String)
	 */
	public static final String KEYID_PREFIX = "keyid-";
	/**
	 * JMS keyname prefix for creating JMS API addresses.
	 * @see #buildJmsUrlForInstanceID(String, String)
	 */
	public static final String KEYNAME_PREFIX = "keyname-";
	

	static ResourceBundle itsProtocolBundle;	// protocol handlers
	static ResourceBundle itsPropertiesBundle;	// configured properties
	static APISessionHandlerFactory itsLocal;	// the "local" dispatcher
	static Properties itsProperties;	// set by application
	static Hashtable<String,List<Constructor<?>>> itsProtocols;
	static APICredential itsDefaultCred;
	static APIAuthenticator itsAuthenticator;
	static boolean itIsServer = false;
			
	static
		{
		// start with a "local" dispatcher
		itsLocal = new LocalSession("", null);
		
		// check for configured properties
		try	{ itsPropertiesBundle = ResourceBundle.getBundle("com.ixderio.common"); }
		catch (Exception ex) {}
		
		// see if a default credential exists
		String user = System.getProperty("com.ixderio.API.user");
		String password = System.getProperty("com.ixderio.API.password");
		if ((user != null) && (password != null))
			itsDefaultCred = new APICredential(user, password);
		}
	
	/**
	 * Return the JMS URL for the one of the managed agents on the specified
	 * JMS server, using the JMS server Member ID.
	 *
	 * @param keyID the JMS agent Key ID.
	 * @param memberID the JMS server Member ID.
	 */
	public static String buildJmsUrlForMemberID(String keyID, String memberID)
		{ return buildJmsUrl(KEYID_PREFIX, keyID, JMS_MEMBER_ID_PREFIX, memberID); }
	
	/**
	 * Return the JMS URL for the one of the managed agents on the specified
	 * JMS server, using the JMS server Instance ID.
	 *
	 * @param keyName the JMS agent key name.
	 * @param instanceID the JMS server Instance ID.
	 */
	public static String buildJmsUrlForInstanceID(String keyName, String instanceID)
		{ return buildJmsUrl(KEYNAME_PREFIX, keyName, JMS_INSTANCE_ID_PREFIX, instanceID); }

	private static String buildJmsUrl(String kPrefix, String keyVal, String iPrefix, String iVal)
		{
	    StringBuffer sb =  new StringBuffer (128);
	    synchronized (sb)
		    {
		    sb.append("jms://");
		    sb.append(kPrefix);
		    sb.append(keyVal);
		    sb.append('/');
		    sb.append(iPrefix);
		    sb.append(iVal);
		    return sb.toString();
		    }
		}
	   
	/**
	 * Get a library property. The base getProperty method looks
	 * in the following sources, in order:
	 * <ol>
	 * <li>Application provided properties - see {@link #setProperty(String, String) setProperty}.
	 * <li>Library properties file(s) - com.ixderio.common
	 * </ol>
	 */
	public static String getProperty(String name)
		{
		synchronized (APIFactory.class)
			{
			if (itsProperties != null)
				{
				String result = itsProperties.getProperty(name);
				if (result != null)
					return result;
				}
			}
					
		// finally look in the properties bundle
		try
			{ return itsPropertiesBundle.getString(name); }
		catch (Exception ex) {}
		return null;
		}
	
	/**
	 * Get a library property, with default.
	 * Returns the specified default if property is not defined.
	 */
	public static String getProperty(String name, String def)
		{ 
		String result = getProperty(name);
		if (result == null)
			return def;
		return result;
		}

	/**
	 * Sets the application provided properties.
	 * @see #getProperty(String, String)
	 */
	public static void setProperties(Properties p)
		{
		synchronized (APIFactory.class)
			{ itsProperties = p; }
		}

	/**
	 * Sets an application provided property, as a name/value pair.
	 * @see #getProperty(String, String)
	 */
	public static void setProperty(String name, String value)
		{
		synchronized (APIFactory.class)
			{
			if (itsProperties == null)	
				itsProperties = new Properties();
			itsProperties.setProperty(name, value);
			}
		}
	
	/**
	 * Returns true if the library is loaded as "server".
	 * @see #server()
	 */
	public static boolean isServer()
		{ return itIsServer; }

	/**
	 * Forces library load as "server", loading the classes
	 * listed in the <i>api.server</i> property.  This should be
	 * done prior to creating any sessions.
	 * @see #isServer()
	 */
	public synchronized static void server()
		throws APIException
		{
		// ensure library is only loaded once
		if (itIsServer)
			return;
		itIsServer = true;

		String classes = APIFactory.getProperty("api.server");
		if (classes == null)
			return;

		StringTokenizer st = new StringTokenizer(classes, ",");
		while (st.hasMoreTokens())
			{
			String clazz = st.nextToken().trim();
			try
				{ Class.forName(clazz); }
			catch (Exception ex)
				{ throw new APIException(ex, ApiMessages.kFactoryCreateFailed); }
			}
		}
			
	/**
	 * Returns the APIAuthenticator named by the <i>api.authenticator</i> property,
	 * or null if none is configured.
	 */
	public synchronized static APIAuthenticator authenticator()
		throws APIException
		{
		// instantiate the authenticator on the 1st call,
		// return already-existing object on successive calls
		if (itsAuthenticator == null)
			{
			String clazz = getProperty("api.authenticator");
			if (BaseUtil.length(clazz) == 0)
				return null;
	
			try
				{ itsAuthenticator = (APIAuthenticator) Class.forName(clazz).newInstance(); }
			catch (Exception ex)
				{ throw new APIException(ex, ApiMessages.kFactoryCreateFailed); }
			}

		return itsAuthenticator;
		}

	/*
	 * Returns an APISessionHandler compatible with the
	 * API agent interfaces using local dispatch.
	 */
	public static Object localCreate(Class<?> clazz)
		throws APIException
		{ return itsLocal.create(null, clazz); }
		
	/**
	 * Returns an APISessionHandler compatible with the
	 * API agent interfaces using the standard protocol
	 * stack.
	 * @param clazz - API interface class
	 */
	public static Object standardCreate(Class<?> clazz)
		throws APIException
		{ return sessionCreate("standard://").create(clazz); }
	
	/**
	 * Creates a remote API session to the specified server.
	 * This is a shorthand notation for
	 * <code>sessionCreate(url).create(clazz)</code>
	 * @param url see {@link #sessionCreate(String)}
	 * @param clazz - API interface class
	 */
	public static Object remoteCreate(String url, Class<?> clazz)
		throws APIException
		{ return sessionCreate(url).create(clazz); }
	
	/**
	 * Reads the protocol implementation classes for
	 * all known protocols. 
	 */
	synchronized static private void initProtocols()
		{
		if (itsProtocolBundle != null)
			return;
			
		// allocate the list of constructors per protocol
		itsProtocols = new Hashtable<String,List<Constructor<?>>>();

		// read the known protocol handlers
		try	{ itsProtocolBundle = ResourceBundle.getBundle("com.ixderio.protocols"); }
		catch (Exception ex) {}
		}	
		
	/**
	 * Returns a list of APISessionHandlerFactory constructors for
	 * the specified protocol.
	 */
	synchronized static private List<Constructor<?>> getProtocolChain(String protocol)
		throws APIException
		{
		// load the protocol bundle on first use
		initProtocols();
		protocol = protocol.toLowerCase();
		
		// check the cached protocols
		List<Constructor<?>> result = itsProtocols.get(protocol);
		if (result != null)
			return result;
			
		// read the class name(s)
		String classes;
		try
			{ classes = itsProtocolBundle.getString(protocol); }
		catch (Exception ex)
			{ classes = null; }
		if (classes == null)
			return null;
			
		// store as constructors
		StringTokenizer st = new StringTokenizer(classes, ",");
		result = new ArrayList<Constructor<?>>();
		while (st.hasMoreTokens())
			{
			String clazz = st.nextToken().trim();
			Class<?>[] list;
			if (st.hasMoreTokens()) // intermediate?
				list = new Class<?>[] { APISessionHandlerFactory.class };
			else
				list = new Class<?>[] { String.class, APICredential.class };
			try
				{ result.add(Class.forName(clazz).getConstructor(list)); }
			catch (Exception ex)
				{ throw new APIException(ex, ApiMessages.kFactoryCreateFailed); }
			}
		
		// save the protocol constructors
		itsProtocols.put(protocol, result);
		return result;
		}
		
	/**
	 * Sets the default credential to use if not specified when creating
	 * the API session.
	 */
	public static void setDefaultCredential(APICredential cred)
		{ itsDefaultCred = cred; }
		
	/**
	 * Gets the default credential in use.
	 */
	public static APICredential getDefaultCredential()
		{ return itsDefaultCred; }

	/**
	 * Returns an APISession for the specified URL, using the default credential.
	 * @param url the protocol URL; <code>null</code>, empty or "local" for local dispatch
	 */
	public static APISession sessionCreate(String url)
		throws APIException
		{ return sessionCreate(url, itsDefaultCred); }
			
	/**
	 * Returns an APISession compatible with the
	 * API agent interfaces using the specified protocol stack.
	 *
	 * @param url see {@link #sessionCreate(String)}
	 * @param cred authentication credential
	 */
	public static APISession sessionCreate(String url, APICredential cred)
		throws APIException
		{
		return sessionCreate(url, cred, false);
		}
		
	/**
	 * This version of {@link #sessionCreate(String)} offers the ability to skip the
	 * com.ixderio.LogExceptionSession protocol handler. It is intended for use by the
	 * logging APIs so that exceptions are not logged during the logging process.
	 *
	 * @see #sessionCreate(String)
 	 */
	public static APISession sessionCreate(String url, APICredential cred, boolean excludeLogException)
		throws APIException
		{
		// local "lightweight" dispatcher
		if ((url == null) || (url.length() == 0)
			|| (url.equals("local")))
			return new APISessionFacade(new ShareSession(itsLocal));
			
		// get the connect protocol
		StringTokenizer st = new StringTokenizer(url, ":");
		String protocol = st.nextToken();
		List<Constructor<?>> chain = getProtocolChain(protocol);
		APISessionHandlerFactory result = null;
		
		try
			{
			// use exception only if needed (bad protocol)
			if (chain == null)
				throw new APIException(ApiMessages.UNKNOWN_PROTOCAL, protocol);

			// create using the specified constructors
			for (int i=chain.size()-1; i>=0; i--)
				{
				Constructor<?> c = chain.get(i);
				if (!excludeLogException || !"com.ixderio.LogExceptionSession".equals(c.getDeclaringClass().getName())) {
					if (result == null)	// top-of-chain?
						result = (APISessionHandlerFactory) c.newInstance(new Object[] { url, cred });
					else // intermediate
						result = (APISessionHandlerFactory) c.newInstance(new Object[] { result });
				}
				}
			}
		catch (InvocationTargetException ex)
			{
			Throwable excCause = APIException._unwrapException(ex);
			if (excCause instanceof APIException)
				throw (APIException) excCause;
			throw new APIException(excCause, ApiMessages.kFactoryCreateFailed);
			}
		catch (Throwable x)
			{
			throw new APIException(x, ApiMessages.kFactoryCreateFailed);
			}
			
		// return a facade for all cases
		return new APISessionFacade(result);
		}

	/*
	 * Returns true if the API is "oneway" (no status is expected).
	 */
	public static boolean isOneway(Method m)
		{
		// notification is always oneway
		if ("com.ixderio.lg.agent.IAgentSubscriber".equals(m.getDeclaringClass().getName()))
			{
			String name = m.getName();
			if ("raiseAlert".equals(name))
				return true;
			else if ("mitiVarChangeNotify".equals(name))
				return true;
			}
		return false;
		}
	}
