/*
 * Static helpers shared across the program: system-property readers that log chosen values to
 * standard error, host-name and IP resolution with success and failure caches, URL parsing into
 * host and path, MD5-based service and operation IDs, a small UTF-8 decoder, stack-trace text and
 * native-library loading. Name lookups go through the itsHost2* maps, and the parallel *Miss maps
 * remember hosts that failed so repeat lookups answer without a new query. URL work flows through
 * canonicalURL and uriPath, whose paths feed serviceID, operationID and groupID. JDK-dependent
 * work is handed to an IGeneralUtilJDK14 implementation loaded by name in a static block. When
 * that load fails, or a call into it throws a linkage error, itIsJDK13 is set and the nested URI
 * parser or a supplied default is used instead.
 */
package com.ixderio;

import com.ixderio.util.B64Code;
import com.ixderio.util.CachedStringValue;
import com.ixderio.util.HashKey2;
import com.ixderio.util.ICache;
import com.ixderio.util.LRUCache;
import com.ixderio.util.UBCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class GeneralUtil
{
    /**
     * Sentinel stored in itsUrl2Host for a URL whose host could not be found, so a cached failure
     * can be told apart from a missing entry, where get returns null.
     */
    public static final Object NULL_VALUE = new Object();
    public static final int SPECIAL_SITE_FIRST = 0x0000FF00;
    public static final int SPECIAL_SITE_LAST = 0x0000FFFF;

    /**
     * Cast to short these become -256 and -1, so the short overloads accept exactly the range
     * -256..-1, the same bit patterns as the int range.
     */
    private static final short SPECIAL_SITE_FIRST_SHORT = (short)SPECIAL_SITE_FIRST;
    private static final short SPECIAL_SITE_LAST_SHORT = (short)SPECIAL_SITE_LAST;

    //
    // Used to prefix host names in demo mode.
    //
    public static final String DEMO_PREFIX = "__demo__";

    /**
     * Shared empty result, returned by getAllHostAddresses for unresolvable or previously failed
     * hosts instead of null.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final String LOCALHOST = "localhost";
    private static final String LOCALHOSTDOT = "localhost.";

    public static final String JAVA_ENCODING_UTF8 = "UTF-8";

    //
    // Default group on the consumer side.
    //
    public static final String CONSUMER_GROUP = "(consumer)";

    //
    // Default group on the provider side.
    //
    public static final String PROVIDER_GROUP = "(provider)";

    //
    // Name used for an unknown service.
    //
    public static final String UNKNOWN_SERVICE = "(unknown)";

    //
    // Name of the root service.
    //
    public static final String DEFAULT_SERVICE = "(root)";

    //
    // This is a placeholder used if an operation name cannot be determined.
    //
    public static final String UNKNOWN_OPERATION = "(unknown)";

    //
    // This defines the maximum number of items that will be allowed in the host name
    // resolution and service/op ID caches.
    //
    public static final int CACHE_SIZE;

    //
    // Number of ms after its last access before a cached name resolution item is removed.
    //
    public static final long LAST_ACCESS;

    //
    // How long to wait after caching something before attempting to refresh the cache.
    //
    public static final long CREATION;

    //
    // This constant defines the number of ms to wait after a failed name resolution try.
    //
    public static final long CACHE_MISS;

    /**
     * Must run before the cache fields below, whose constructors read CACHE_SIZE, LAST_ACCESS and
     * CREATION; static initializers run in textual order. Each value comes from a system property
     * through _getInteger, e.g. -Dcom.ixderio.lg.cacheSize=4096 gives 4096, while unparsable text
     * falls back to the default shown.
     */
    static
    {
        CACHE_SIZE = _getInteger(
                "com.ixderio.lg.cacheSize",
                2048,
                "",
                "address cache size");

        LAST_ACCESS = _getInteger(
                "com.ixderio.lg.cacheLastAccessExpiry",
                2 * 60 * 1000,
                "ms",
                "Number of ms before an item removed from the cached after its last access.");

        CREATION = _getInteger(
                "com.ixderio.lg.cacheCreationExpiry",
                10 * 60 * 1000,
                "ms",
                "Maximum number of ms that an item will stay in the cache before it is refreshed.");

        CACHE_MISS = _getInteger(
                "com.ixderio.lg.cacheMissExpiry",
                60 * 1000,
                "ms",
                "How many ms before a failed cache lookup will be attempted again.");
    }

    //
    // Default provider group name.
    // This value is overridable via the "com.ixderio.lg.interceptor.defaultProviderGroup" on startup.
    //
    protected static final String DEFAULT_PROVIDER_APP_NAME;
    static {
		// Read once at class load, so later changes to the property have no effect; isDefaultGroup
		// compares against this value and groupID returns it as its fallback.
		DEFAULT_PROVIDER_APP_NAME = System.getProperty(
			"com.ixderio.lg.interceptor.defaultProviderGroup",
			PROVIDER_GROUP);
    }

    /**
     * URL to host name, filled by getHostFromURL; failed lookups are stored as NULL_VALUE rather
     * than left absent.
     */
    private static ICache itsUrl2Host = UBCache.create(true, 512, CACHE_SIZE);
    /**
     * Host name to lowercased canonical name. The Miss map beside it holds hosts whose resolution
     * threw, and it is built with 0 and CACHE_MISS where the success map uses LAST_ACCESS and
     * CREATION.
     */
    private static Map itsHost2Canonical = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));
    private static Map itsHost2CanonicalMiss = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, 0, CACHE_MISS));

    /**
     * Same success/miss pairing for single IP strings, used by getAddress(String).
     */
    private static Map itsHost2IP = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));
    private static Map itsHost2IPMiss = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, 0, CACHE_MISS));

    /**
     * Same pairing for whole address arrays, used by getAllHostAddresses; cached arrays are handed
     * back to callers as the same objects.
     */
    private static Map itsHost2IPs = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, LAST_ACCESS, CREATION));
    private static Map itsHost2IPsMiss = Collections.synchronizedMap(new LRUCache(256, CACHE_SIZE, 0, CACHE_MISS));

    /**
     * Canonical path to MD5 service ID, so each distinct path is hashed once while it stays
     * cached.
     */
    private static ICache itsServiceUrlToServiceID = UBCache.create(true, 512, CACHE_SIZE);
    /**
     * Keyed by HashKey2 of canonical path and operation name, mapping to the operation ID.
     */
    private static ICache itsOpNameToOpID = UBCache.create(true, 512, CACHE_SIZE);
    /**
     * Maps each raw URL, and also each resulting path, to the path computed by uriPath.
     */
    private static ICache itsUrl2Canonical = UBCache.create(true, 512, CACHE_SIZE);

	/**
	 * Cached lowercased local host name, returned by getHostName.
	 */
	private static CachedStringValue itsLocalHost =
	new CachedStringValue( CREATION, CACHE_MISS, "local host" )
	{
	    protected String refreshValue() throws Exception
	    {
			return InetAddress.getLocalHost().getHostName().toLowerCase();
	    }

	    protected String refreshValue( Throwable e )
	    {
			e.printStackTrace();

			String current = _getCurrentValue();
			if ( current == null )
			    current = "127.0.0.1";

			return current;
	    }
	};

	/**
	 * Cached local IP address in text form, with the same failure handling as itsLocalHost.
	 */
	private static CachedStringValue itsLocalAddr =
	new CachedStringValue( CREATION, CACHE_MISS, "local addr" )
	{
	    protected String refreshValue() throws Exception
	    {
			return InetAddress.getLocalHost().getHostAddress();
	    }

	    protected String refreshValue( Throwable e )
	    {
			e.printStackTrace();

			String current = _getCurrentValue();
			if ( current == null )
			    current = "127.0.0.1";

			return current;
	    }
	};

	private static CachedStringValue itsCanonicalLocalHost =
	new CachedStringValue( CREATION, CACHE_MISS, "canonical host name" )
	{
	    public String refreshValue() throws Exception
	    {
			// Asks the JDK layer for the fully qualified name, with "localhost" as the default
			// when that layer is unavailable. If the answer is still "localhost", the plain local
			// host name is used, so the cached value is the machine's own name rather than the
			// loopback alias.
			String name = doGetCanonicalHostName(
				InetAddress.getLocalHost(),
				LOCALHOST );

			if ( name.equals( LOCALHOST ) )
			    return InetAddress.getLocalHost().getHostName().toLowerCase();

			return name;
	    }
	};

	/**
	 * Local address in text form; unlike itsLocalAddr it declares no refreshValue(Throwable) of
	 * its own.
	 */
	private static CachedStringValue itsCanonicalLocalAddr =
	new CachedStringValue( CREATION, CACHE_MISS, "canonical host address" )
	{
	    public String refreshValue() throws Exception
	    {
			return InetAddress.getLocalHost().getHostAddress();
	    }
	};

    /**
     * True if application id within range of "special" application ids.
     */
    public static boolean specialSvc(int site)
    {
        // Inclusive range 0xFF00..0xFFFF, that is 65280..65535; e.g. 65280 is special and 65279 is
        // not.
        if (site >= SPECIAL_SITE_FIRST && site <= SPECIAL_SITE_LAST)
        {
            return true;
        }

        return false;
    }

	public static boolean specialSvc( short site )
	{
	    // Compares against the short-cast bounds -256..-1. For example, (short)0xFF10 is -240 and
	    // counts as special, just as the int overload accepts 0xFF10.
	    if ( site >= SPECIAL_SITE_FIRST_SHORT && site <= SPECIAL_SITE_LAST_SHORT )
			return true;

	    return false;
	}

    /**
     * Uses the same inclusive range as specialSvc, for peer IDs instead of application IDs.
     */
    public static boolean specialPeer(int site)
    {
        if (site >= SPECIAL_SITE_FIRST && site <= SPECIAL_SITE_LAST)
        {
            return true;
        }

        return false;
    }

	public static boolean specialPeer( short site )
	{
	    if ( site >= SPECIAL_SITE_FIRST_SHORT && site <= SPECIAL_SITE_LAST_SHORT )
			return true;

	    return false;
	}

	public static Integer convertShortDisplayTypeToInteger( short displayType )
	{
	    Integer rcInteger;
	    // Reads the short as unsigned: -1 becomes 65535, -256 becomes 65280, and non-negative
	    // values pass through unchanged.
	    if ( displayType < 0 )
		rcInteger = new Integer( ((int)displayType) + 65536 );
	    else
		rcInteger = new Integer( displayType );
	    return rcInteger;
	}

	/**
	 * An absent property returns the default without logging. A set, parsable value is logged with
	 * its unit and returned. Text that is not an integer, e.g. "12k", logs a warning and also
	 * returns the default.
	 */
	public static int _getInteger( String paramName, int paramDefault, String paramUnit, String paramMsg )
	{
	    String valueStr = System.getProperty( paramName );
	    if ( valueStr == null )
		return paramDefault;

	    try
	    {
		int ret = Integer.parseInt( valueStr );
		System.err.println( "Setting " + paramMsg + " to " + ret + ' ' + paramUnit );
		return ret;
	    }
	    catch ( Throwable e )
	    {
		System.err.println( "Invalid integer (" + valueStr + " for " + paramMsg + ". Defaulting to " + paramDefault + ' ' + paramUnit );
		return paramDefault;
	    }
	}

	public static boolean _getBoolean( String paramName, boolean paramDefault, String paramUnit, String paramMsg )
	{
	    // Delegates with presenceSignalTruth false, so the text of the property decides the value.
	    return _getBoolean( paramName, paramDefault, paramUnit, paramMsg, false );
	}

	public static boolean _getBoolean( String paramName,
					   boolean paramDefault,
					   String paramUnit,
					   String paramMsg,
					   boolean presenceSignalTruth )
	{
	    String valueStr = System.getProperty( paramName );
	    if ( valueStr == null )
		return paramDefault;

	    if ( paramUnit == null )
		paramUnit = "";

	    try
	    {
		boolean boolVal;

		// With presenceSignalTruth set, any present value counts as true, even "false". Otherwise
		// Boolean parsing yields true only for "true" in any letter case, so "yes" reads as false.
		if ( presenceSignalTruth )
		    boolVal = true;
		else
		    boolVal = new Boolean( valueStr ).booleanValue();

		System.err.println( "Setting " + paramMsg + " to " + boolVal + ' ' + paramUnit );

		return boolVal;
	    }
	    catch ( Throwable e )
	    {
		System.err.println( "Invalid boolean (" + valueStr + " for " + paramMsg + ". Defaulting to " + paramDefault + ' ' + paramUnit );
		return paramDefault;
	    }
	}

	/**
	 * @param sysProps System properties to test. If a 'sysProp' value is preceeded by a bang '!',
	 * its value is negated.
	 */
	public static boolean getBoolean( String description, String[] sysProps )
	{
	    // Properties are tried in array order and the first one present decides; later names are
	    // ignored. A "!" prefix is stripped before lookup and inverts the parsed value, e.g.
	    // "!quiet" with quiet=true returns false. With no property set, or a null array (which
	    // length treats as 0), the result is false.
	    for ( int i = 0, z = length(sysProps); i < z; ++i )
	    {
		String prop = sysProps[i];

		boolean isNot;
		if ( isNot = prop.startsWith("!") )
		    prop = prop.substring( 1 );

		String val = System.getProperty( prop );
		if ( val == null )
		    continue;

		try
		{
		    boolean boolVal = new Boolean( val ).booleanValue();
		    if ( isNot )
			boolVal = !boolVal;

		    // The message names only the property when no description is given, else it gives the
		    // description plus prop=value, e.g. "Fast mode is set to true (fast=true).".
		    StringBuffer msg = new StringBuffer();
		    if ( isBlank(description) )
			msg.append( prop );
		    else
			msg.append( description );

		    msg.append( " is set to " ).append( boolVal );
		    if ( isBlank(description) )
			msg.append( '.' );
		    else
			msg.append( " (" ).append( prop ).append( '=' ).append( val ).append( ")." );

		    System.err.println( msg );

		    return boolVal;
		}
		catch ( Throwable t )
		{
		    t.printStackTrace();
		}
	    }

	    return false;
	}

	/**
	 * @param sysProps System properties to test.
	 */
	public static int getInteger( int defaultValue, String units, String[] sysProps )
	{
	    // The first property holding a parsable int wins. A property with bad text prints its
	    // stack trace and the loop moves on, so defaultValue is reached only when no listed
	    // property parses.
	    for ( int i = 0, z = length(sysProps); i < z; ++i )
	    {
		String prop = sysProps[i];
		String val = System.getProperty( prop );
		if ( val == null )
		    continue;

		try
		{
		    int intVal = Integer.parseInt( val );

		    StringBuffer msg = new StringBuffer();
		    msg.append( prop ).append( " is set to " ).append( intVal );
		    if ( ! isBlank(units) ) msg.append( ' ' ).append( units );
		    msg.append( '.' );

		    System.err.println( msg );

		    return intVal;
		}
		catch ( Throwable t )
		{
		    t.printStackTrace();
		}
	    }

	    return defaultValue;
	}

	/**
	 * Unlike _getInteger, this logs both when the property is set and when it falls back, and it
	 * returns null when neither the property nor a default exists.
	 */
	public static String _getString( String paramName, String paramDefault, String paramUnit, String paramMsg )
	{
	    String valueStr = System.getProperty( paramName );

	    if ( paramUnit == null )
		paramUnit = "";

	    if ( valueStr != null )
	    {
		System.err.println( "Setting " + paramMsg + " to " + valueStr + ' ' + paramUnit );
		return valueStr;
	    }

	    String str = "";
	    if ( paramDefault != null )
		str = "defaulting to " + paramDefault + ' ' + paramUnit;
	    else
		str = "no default value specified.";

	    System.err.println( "For " + paramMsg + ": " + str );

	    return paramDefault;
	}

    public static boolean getBoolean(String property, boolean defaultValue)
    {
        String value = System.getProperty(property);
        if (value == null)
        {
            return defaultValue;
        }

        // Only "true" in any letter case yields true; any other set value, including "yes" or "1",
        // yields false.
        if (value.equalsIgnoreCase("true"))
        {
            return true;
        }

        return false;
    }

	public static String getHostName()
	{
	    return itsLocalHost.getValue();
	}

    /**
     * Passes false, so a non-local name is resolved through the caches rather than returned as
     * given.
     */
    public static String canonicalHostName(String hostName) throws Exception
    {
		return canonicalHostName(hostName, false);
    }

	//
	// Defines methods identifying local host aliases.
	//
    public static boolean isLocalHost(String hostName)
    {
		// A null host is treated as the local machine, which routes callers such as getAddress to
		// the local values.
		if ( hostName == null )
			return true;

	// Assuming no one is running a service on a virtual IP.
		if ( "127.0.0.1".equals(hostName) )
			return true;

	// Assuming no one is running a service on a virtual IPv6 either.
		if ( "0:0:0:0:0:0:0:1".equals(hostName) )
			return true;
		if ( "::1".equals(hostName) )
			return true;

		if (LOCALHOST.equalsIgnoreCase(hostName))
			return true;

		// The case-sensitive prefix test runs first; the lowercased copy also catches forms such
		// as "LocalHost.localdomain".
		if (hostName.startsWith(LOCALHOSTDOT))
			return true;

		if (hostName.toLowerCase().startsWith(LOCALHOSTDOT))
			return true;

		return false;
    }

	public static String canonicalHostName(String hostName, boolean useNameAsProvided) throws Exception
	{
		// Any local alias, null included, maps to the machine's cached canonical name before
		// useNameAsProvided is consulted.
		if ( isLocalHost( hostName ) )
			return getCanonicalHostName();

		if ( useNameAsProvided )
			return hostName;

		return getCanonicalHostName( hostName );
	}

	public static String getCanonicalHostName()
	{
		return itsCanonicalLocalHost.getValue();
	}

    public static String getCanonicalHostName(String hostName) throws Exception
    {
        //
        // First, try the cache
        //
        String canonicalHostName = (String)itsHost2Canonical.get(hostName);
        if (canonicalHostName != null)
        {
            return canonicalHostName;
        }

        // A host in the miss map returns null without a new lookup, whereas the first failing
        // lookup throws its exception instead.
        if (itsHost2CanonicalMiss.get(hostName) != null)
        {
            return null;
        }

        try
        {
            //
            // Now resolve the name.
            //
            if (hostName.startsWith(DEMO_PREFIX))
            {
                // If a demo host issue the very crude action of removing the "demo" prefix
                String demoHostName = hostName.substring(DEMO_PREFIX.length()).toLowerCase();
                // Strips the prefix without any DNS query, e.g. "__demo__Web1" becomes "web1". The
                // result is cached under both the prefixed and the stripped names, so either form
                // hits later.
                itsHost2Canonical.put(hostName, demoHostName);
                itsHost2Canonical.put(demoHostName, demoHostName);
                return demoHostName;
            }

            InetAddress address = InetAddress.getByName(hostName);
            // The given name is the fallback when the JDK layer is unavailable. A result of
            // "localhost" is replaced by this machine's canonical name, so loopback aliases
            // collapse to one value.
            canonicalHostName = doGetCanonicalHostName(address, hostName);

            if (canonicalHostName.equals(LOCALHOST))
            {
                canonicalHostName = getCanonicalHostName();
            }

            canonicalHostName = canonicalHostName.toLowerCase();

            itsHost2Canonical.put(hostName, canonicalHostName);
            return canonicalHostName;
        }
        catch (Exception e)
        {
            // Records the miss and still rethrows, so only the first caller sees the cause and
            // later callers get null.
            itsHost2CanonicalMiss.put(hostName, Boolean.TRUE);
            throw e;
        }
    }

    protected static String getAddress()
    {
        return itsCanonicalLocalAddr.getValue();
    }

    /**
     * @param hostName either a host name or an ip address in dotted format
     */
    protected static String getAddress(String hostName) throws Exception
    {
        // Local aliases bypass the caches and use the cached local address.
        if (isLocalHost(hostName))
            return getAddress();

        //
        // First, try the cache
        //
        String address = (String)itsHost2IP.get(hostName);
        if (address != null)
        {
            return address;
        }

        if (itsHost2IPMiss.get(hostName) != null)
        {
            return null;
        }

        try
        {
            //
            // Now resolve the name.
            //
            address = InetAddress.getByName(hostName).getHostAddress();
            // A null address is recorded as a miss and returned as null without an exception.
            if (address == null)
            {
                itsHost2IPMiss.put(hostName, Boolean.TRUE);
                return null;
            }

            itsHost2IP.put(hostName, address);
            return address;
        }
        catch (Exception e)
        {
            itsHost2IPMiss.put(hostName, Boolean.TRUE);
            throw e;
        }
    }

    protected static String getCanonicalHostName(byte[] addr) throws Exception
    {
        // In JDK 1.3 mode doGetByAddress returns the null default, and this method then returns an
        // empty string.
        InetAddress address = doGetByAddress(addr, null);
        if (address == null)
        {
            return "";
        }

        StringBuffer hostName = new StringBuffer();
        int addrLength = length(addr);
        for (int i = 0; i < addrLength; ++i)
        {
            if (i > 0)
            {
                hostName.append(".");
            }
            hostName.append(byteOf(addr[i]));
        }

        String canonicalHostName = doGetCanonicalHostName(address, hostName.toString());

        // Maps a loopback answer to this machine's canonical name, as in
        // getCanonicalHostName(String).
        if (canonicalHostName.equals(LOCALHOST))
        {
            canonicalHostName = getCanonicalHostName();
        }

        return canonicalHostName == null ? "" : canonicalHostName.toLowerCase();
    }

    public static String getHostAddress()
    {
        return itsLocalAddr.getValue();
    }

    public static Set getAllHostNames(String hostName)
    {
        return getAllHostNames(hostName, false);
    }

    private static Set getAllHostNames(String hostName, boolean canonical)
    {
        // A TreeSet keeps the names sorted and drops duplicates, so a host whose plain and
        // canonical names match appears once.
        final Set names = new TreeSet();

        try
        {
            if (!isLocalHost(hostName))
                names.add(hostName);

            final InetAddress[] addresses = InetAddress.getAllByName(hostName);

            for (int i = 0, len = length(addresses); i < len; ++i)
            {
                final InetAddress address = addresses[i];
                String name = address.getHostName();
                if (!isLocalHost(name))
                    names.add(name);

                name = doGetCanonicalHostName(address, name);
                if (!isLocalHost(name))
                    names.add(name);
            }

            // Local aliases are never collected from the lookup. If nothing else was found, the
            // input name itself is added, even a local one, so a lookup that completes never
            // yields an empty set; an exception keeps whatever was gathered.
            if (names.isEmpty())
                names.add(hostName);
        }
        catch (Exception e)
        {
            // Keep whatever names were gathered so far.
        }

        return names;
    }

    //
    // Returns a group of IP addresses for the given host.
    //
    public static String[] getAllHostAddresses(String name)
    {
        // A local alias is replaced by the local IP text, which is then looked up and cached like
        // any other name.
        if ( isLocalHost( name ) )
			name = getHostAddress();

        // The cached array object itself is returned, so this caller, the cache and later callers
        // all share one array.
        String[] iPAddresses = (String[])itsHost2IPs.get(name);
        if (iPAddresses != null)
            return iPAddresses;

        if (itsHost2IPsMiss.get(name) != null)
            return EMPTY_STRING_ARRAY;

        try
        {
            InetAddress[] addresses = InetAddress.getAllByName(name);
            int length = length(addresses);
            // A lookup returning no addresses leaves iPAddresses null, and it is then handled like
            // a failure.
            if (length > 0)
            {
                iPAddresses = new String[length];
                for (int i = 0; i < length; i++)
                {
                    iPAddresses[i] = addresses[i].getHostAddress();
                }
            }
        }
        catch (UnknownHostException e)
        {
            iPAddresses = null;
        }
        catch (SecurityException e)
        {
            iPAddresses = null;
        }

        // Failures are logged, recorded in the miss map and returned as the shared empty array
        // rather than as null.
        if (iPAddresses == null)
        {
            System.err.println("WARNING - GeneralUtil::getHostAdddresses: " +
                    "unable to resolve host " + name);
            itsHost2IPsMiss.put(name, Boolean.TRUE);
            return EMPTY_STRING_ARRAY;
        }

        itsHost2IPs.put(name, iPAddresses);
        return iPAddresses;
    }

    public static String md5hash(String input)
    {
        return hash(input, "MD5");
    }

    public static String sha1hash(String input)
    {
        return hash(input, "SHA");
    }

    /**
     * Digests the UTF-8 bytes of input and Base64-encodes the digest with B64Code. Any exception,
     * including an unknown algorithm or a null input, yields null.
     */
    private static String hash(String input, String alg)
    {
        try
        {
	    MessageDigest md = MessageDigest.getInstance(alg);
            byte[] bts = md.digest(input.getBytes(JAVA_ENCODING_UTF8));
            return new String(B64Code.encode(bts));
        }
        catch (Exception e)
        {
            // Should not happen.
            return null;
        }
    }

    /**
     * Converts an array of bytes encoded in UTF8 to a String.
     *
     * @param cache If specified, and its size is equal-to-or-greater-than
     * the length of the of bytes array, then the cache will be used first
     * to convert the input into a string, but its contents will be clobbered.
     * If the cache is not specified, or if it is not large enough, then a
     * a new character array is allocated and used.
     */
    public static String utf8(byte[] utf8, char[] cache)
    {
	// Each decoded char uses at least one byte, so a buffer of utf8.length chars is large enough
	// for any input.
	if (cache == null || cache.length < utf8.length)
	    cache = new char[utf8.length];

	int len = 0;
	for (int off = 0, end = utf8.length; off < end; ++len)
	{
	    // The lead byte decides the width: below 0x80 it is one byte, 110xxxxx takes two, and any
	    // other byte takes three. For example, C3 A9 gives (0x03 << 6) | 0x29 = 0xE9, 'é'. Input
	    // that ends inside a sequence reads past the array and throws
	    // ArrayIndexOutOfBoundsException.
	    int c = byteOf(utf8[off++]);
	    if (c < 0x80)
		cache[len] = (char)c;
	    else if ((c & 0xE0) == 0xC0)
		cache[len] = (char)((c & 0x1F) << 6 | byteOf(utf8[off++]) & 0x3F);
	    else
		cache[len] = (char)((c & 0xF) << 12 | (byteOf(utf8[off++]) & 0x3F) << 6
				    | byteOf(utf8[off++]) & 0x3F);
	}

	return new String(cache, 0, len);
    }

    /**
     * Converts an array of bytes encoded in UTF8 to a String.
     *
     * @param cache If specified, and its size is equal-to-or-greater-than
     * the length of the of bytes array, then the cache will be used first
     * to convert the input into a string, but its contents will be clobbered.
     * If the cache is not specified, or if it is not large enough, then a
     * a new character array is allocated and used.
     */
    public static String utf8(byte[] utf8, int off, int len, char[] cache)
    {
		if (cache == null || cache.length < len)
	    	cache = new char[len];

		// Decodes utf8[off, off+len) the same way as the whole-array form; once end is fixed, len
		// is reused as the output char count.
		int end = off + len;
		len = 0;
		while ( off < end )
		{
	    	int c = byteOf (utf8[off++]);
	    	if (c < 0x80)
				cache[len] = (char)c;
	    	else if ( ( c & 0xE0 ) == 0xC0 )
				cache[len] = (char)( ( c & 0x1F) << 6 | byteOf(utf8[off++]) & 0x3F );
			else
				cache[len] = (char)( ( c & 0xF ) << 12
				                     | ( byteOf(utf8[off++]) & 0x3F ) << 6
				                     | byteOf(utf8[off++]) & 0x3F );

			++len;
		}

		return new String(cache, 0, len);
    }

    private static int byteOf (byte b)
    {
		// Maps a signed byte to 0..255, e.g. -1 becomes 255 and -128 becomes 128.
		if (b >= 0)
	    	return b;
		return 256 + b;
    }

    public static boolean isDefaultGroup( String groupName )
    {
		// Compares against the startup-configured default group, so a null groupName gives false.
		return DEFAULT_PROVIDER_APP_NAME.equals( groupName );
    }

    /**
     * Derives a group name from an URL. Returns the first path segment if
     * there is more than 1 segment or if either flag is <code>true</code>;
     * otherwise <code>DEFAULT_PROVIDER_APP_NAME</code> is returned.
     */
    public static String groupID( String url, boolean useHostAddrOnly, boolean multiSegment )
    {
	if ( url == null )
	    return DEFAULT_PROVIDER_APP_NAME;

	String id = null;

	try
	{
	    String canonical = canonicalURL( url );
	    if ( ! (isBlank(canonical) || canonical.equals("/") ) )
	    {
			StringTokenizer tokens = new StringTokenizer( canonical, "/" );
			id = tokens.nextToken();
			multiSegment = multiSegment || tokens.hasMoreTokens();
	    }
	}
	    catch ( Throwable e )
	    {
			System.err.println( "GeneralUtil.groupID: failed to get group name from URL: " + getMessage(e) );
	    }

	if ( id == null || ( ! multiSegment && ! useHostAddrOnly ) )
	    id = DEFAULT_PROVIDER_APP_NAME;

	return id;
    }

    public static String serviceID( String url )
    {
	if ( isBlank(url) )
	    return null;

	String canonical = canonicalURL( url );
	if ( isBlank(canonical) )
	    return null;

	String id = (String)itsServiceUrlToServiceID.get( canonical );
	if ( id == null )
	{
	    id = md5hash( canonical );
	    itsServiceUrlToServiceID.put( canonical, id );
	}

	return id;
    }

    public static String operationID( String url, String op )
    {
	if ( isBlank(url) )
	    return null;

	// A blank operation means the service itself, so the service ID is returned.
	if ( isBlank(op) )
	    return serviceID( url );

	String canonical = canonicalURL( url );
	if ( isBlank(canonical) )
	    return null;

	HashKey2 composite = new HashKey2( canonical, op );
	String id = (String)itsOpNameToOpID.get( composite );
	if ( id == null )
	{
	    // The hash input is op@path, e.g. "get@/orders". The cache key is the pair, so a hit needs
	    // no string concatenation.
	    id = md5hash( op + '@' + canonical );
	    itsOpNameToOpID.put( composite, id );
	}

	return id;
    }

	//
	// Assuming no one will be giving a bogus relative URL, e.g., //host.example/bar
    public static String canonicalURL( String uri )
    {
		// Null maps to "/" without touching the cache.
		if ( uri == null )
	    	return "/";

		String canonical = (String)itsUrl2Canonical.get( uri );
		if ( canonical != null )
	    	return canonical;

		String path = uriPath(uri);
		// Caching the path under itself makes a later canonicalURL call on an already canonical
		// value a cache hit.
		itsUrl2Canonical.put( uri, path );
		itsUrl2Canonical.put( path, path );
		return path;
    }

    public static String uriPath( String uri )
    {
	if ( uri == null )
	    return "/";

	// The query is stripped before parsing, so "/a/b?x=1" yields "/a/b".
	String uriWithoutQuery = stripQueryString(uri);
	String path = null;

	try
	{
	    // The JDK layer is tried first. A null from it falls back to the nested URI parser unless
	    // in JDK 1.3 mode, and an exception falls back to that parser in every case.
	    path = doGetPath( uriWithoutQuery );
	    if ( path == null && ! itIsJDK13 )
		path = new URI(uriWithoutQuery).getPath();
	}
	catch ( Exception e )
	{
	    path = new URI(uriWithoutQuery).getPath();
	}
	if ( path == null )
	    return "/";
	if ( path.length() == 0 )
	    return "/";

	// Strip off the semi-colon stuff
	if ( path.indexOf(';') >= 0 )
	{
	    // Rebuilds the path segment by segment, dropping each ';' parameter, e.g.
	    // "/a;jsessionid=1/b/" becomes "/a/b/". The tokenizer skips empty segments, so doubled
	    // slashes collapse, and the trailing slash is restored explicitly.
	    StringTokenizer tokens = new StringTokenizer( path, "/" );
	    StringBuffer buff = new StringBuffer();
	    synchronized( buff )
	    {
		while ( tokens.hasMoreTokens() )
		{
		    String token = tokens.nextToken();
		    int semicolon = token.indexOf( ';' );
		    if ( semicolon < 0 )
			buff.append( '/' ).append( token );
		    else
			buff.append( '/' ).append( token.substring(0, semicolon) );
		}

		if ( path.endsWith("/") )
		    buff.append( '/' );

		path = buff.toString();
	    }
	}

	return path;
    }

    public static String getMessage( Throwable t )
    {
	return t.getMessage();
    }

    public static String doGetAllHostNamesSorted( String hostname )
    {
		// Fewer than two names returns the input unchanged. Otherwise the sorted names are joined
		// with commas, e.g. "a.example,b.example"; the do-while can call next() twice because the
		// size is at least two.
		Set names = getAllHostNames( hostname, true );
		if ( names == null || names.size() < 2 )
	    	return hostname;

		StringBuffer buff = new StringBuffer();
		synchronized ( buff )
		{
	    	Iterator iter = names.iterator();
	    	buff.append( iter.next() );

	    	do
	    		buff.append( ',' ).append( iter.next() );
	    	while ( iter.hasNext() );
		}

		return buff.toString();
    }

	//
	// Returns host from URL. Failed lookups are cached as NULL_VALUE.
	//
    public static String getHostFromURL(String url)
    {
		if ( isBlank( url ) )
	    	return null;

		// An entry equal to NULL_VALUE is a remembered failure, while null means no entry yet.
		Object host = itsUrl2Host.get( url );
		if ( host == NULL_VALUE )
	    	return null;

		if ( host != null )
	    	return (String)host;

		String uri = stripQueryString(url);
		String hostname;

		try
		{
	    	hostname = doGetHost( uri );
		}
		catch ( Throwable t )
		{
	    	hostname = null;
		}

		// Outside JDK 1.3 mode, a null host from the JDK layer falls back to the nested URI
		// parser. Results are stored under the query-stripped URL, so they hit later only when
		// looked up by that key.
		if ( hostname == null && ! itIsJDK13 )
	    	hostname = new URI(uri).getHost();

		if ( hostname == null )
		{
	    	itsUrl2Host.put( uri, NULL_VALUE );
	    	return null;
		}

		itsUrl2Host.put( uri, hostname );
		return hostname;
    }

    private static String stripQueryString(String uri)
    {
		int qmark = uri.indexOf('?');
		if (qmark < 0)
	    	return uri;

		return uri.substring(0, qmark);
    }

    public static void union(Collection dest, Collection src)
    {
		if ( src == null )
	    	return;

		// Each element is checked against dest as dest grows, so duplicates inside src are added
		// once and existing dest elements are left in place.
		for ( Iterator iter = src.iterator(); iter.hasNext(); )
		{
	    	Object next = iter.next();
	    	if ( ! dest.contains(next) )
				dest.add(next);
		}
    }

    public static String computeGroupNameFromJavaClassName(String fqClass)
    {
		if ( fqClass == null )
	    	return null;

		// Only "org." and "com." names qualify, and the group is the second package segment:
		// "com.ixderio.GeneralUtil" gives "ixderio". "com.Foo", with no further dot, gives null.
		int ndx = 4;
		if ( fqClass.startsWith("org.") || fqClass.startsWith("com.") )
	    	;
		else
	    	return null;

		if ( (ndx = fqClass.indexOf('.', ndx)) < 0 )
	    	return null;

		return fqClass.substring( 4, ndx );
    }

    public static String computeMethodSignature( Method method )
    {
	StringBuffer buff = new StringBuffer();
	synchronized( buff )
	{
	    // Produces name(paramTypes), e.g. "put(java.lang.Object,int[][])". Return type and
	    // declaring class are left out, so overloads differ only by their parameter lists.
	    Class[] params = method.getParameterTypes();
	    int count = params == null ? 0 : params.length;

	    buff.append( method.getName() ).append( '(' );

	    for ( int i = 0; i < count; ++i )
	    {
		if ( i > 0 )
		    buff.append( ',' );
		_computeClassName( buff, params[i] );
	    }

	    buff.append( ')' );

	    return buff.toString();
	}
    }

    private static void _computeClassName( StringBuffer buff, Class cls )
    {
	if ( cls.isArray() )
	{
	    // Recurses on the component type so each array level adds "[]", giving source-style names
	    // instead of JVM forms such as "[I".
	    _computeClassName( buff, cls.getComponentType() );
	    buff.append( "[]" );
	}
	else
	{
	    buff.append( cls.getName() );
	}
    }

    /**
     * Return true if {@code string} is null or has zero length.
     */
    public static boolean isBlank( String string )
    {
	return string == null || string.length() == 0;
    }

	public static boolean isBlank( Map<?, ?> map )
	{
		return map == null || map.isEmpty();
	}

	public static boolean runningOnWindows()
	{
		return RunningOnWindowsTester.isTrue;
	}

	/**
	 * Holder class, so os.name is read on the first call to runningOnWindows and the answer is
	 * kept for the life of the JVM.
	 */
	private static class RunningOnWindowsTester
	{
		private static final boolean isTrue =
		System.getProperty( "os.name", "" ).toLowerCase().indexOf( "windows" ) != -1;
	}

	public static boolean runningIn32bitsJVMOnWindows()
	{
		return RunningOn32bitsJVM.isTrue && runningOnWindows();
	}

	private static class RunningOn32bitsJVM
	{
		/**
		 * Only the exact os.arch value "x86" counts as 32-bit here; it is read once, on first use.
		 */
		private static final boolean isTrue =
		"x86".equals( System.getProperty( "os.arch" ) );
	}

    /**
     * @return Number of elements in {@code array}, or {@code 0} if {@code array}
     * is null.
     */
	public static int length( Object[] array )
	{
		if ( array == null )
	    	return 0;

		return array.length;
	}

    /**
     * @return Number of elements in {@code array}, or {@code 0} if {@code array}
     * is null.
     */
	public static int length( byte[] array )
	{
		if ( array == null )
	    	return 0;

		return array.length;
	}

	public static int size( Map<?, ?> map )
	{
		if ( map == null )
			return 0;

		return map.size();
	}

	public static int size( Collection<?> coll )
	{
		if ( coll == null )
			return 0;

		return coll.size();
	}

	/**
	 * Returns true if {@code a} is .equals to {@code b} or if
	 * the two values are == identical.
	 */
	public static boolean equals( Object a, Object b )
	{
		// Two nulls match through ==; with a null a and a non-null b, the call goes to
		// b.equals(null).
		if ( a == b )
	    return true;

		if ( a != null )
	    return a.equals( b );

		// a is null here; let b decide.
		return b.equals( a );
	}

	/**
	 * Matches frame lines such as "at com.ixderio.GeneralUtil.stackTrace(GeneralUtil.java:...)"
	 * for every overload.
	 */
	private static final String itsStackTracePattern =
	GeneralUtil.class.getName() + ".stackTrace(";

	/**
	 * Runs after every field declared above it. itIsJDK13 and itsJDK14Impl are declared below
	 * without initializers, so the values set here are not overwritten when those declarations are
	 * reached; giving either one an initializer would reset it. A failure to find, instantiate or
	 * cast the class switches every doGet* helper to its fallback.
	 */
	static
	{
		try
		{
	    // Load the JDK 1.4 abstraction layer reflectively.
		itsJDK14Impl = (IGeneralUtilJDK14)Class.
				forName( "com.ixderio.GeneralUtilJDK14" ).
				newInstance();
		}
		catch (Exception t)
		{
	    	System.err.println( "WARNING: unable to load our JDK 1.4 abstraction layer." );
	    itIsJDK13 = true;
		}
	}

    /**
     * Once true it is never reset; each doGet* helper also sets it on the first linkage error from
     * the JDK layer.
     */
    private static boolean itIsJDK13;
    private static IGeneralUtilJDK14 itsJDK14Impl;

    public final static Integer DISPLAY_TYPE_SONICESB = new Integer( 125 );
    
    /**
     * Returns the current stack trace minus the portion from the top of
     * the stack, up to and including, a call to stackTrace(). This assumes
     * that the caller's stack is not replicated; i.e., the caller does not
     * make two calls to stackTrace().
     */
	public static String stackTrace()
	{
		// The default pattern matches this no-argument method's own frame, so the returned text
		// starts at its caller.
		return stackTrace( itsStackTracePattern );
	}

    public static String stackTrace( String pattern )
    {
		// The printed trace begins with the Throwable's class line, then one "at" line per frame
		// from here outward. lastIndexOf finds the outermost frame matching pattern, and
		// everything through the end of that line is dropped. The result is null when the pattern
		// or a following newline is absent.
		String trace = stackTrace( new Throwable() );

		int ndx = trace.lastIndexOf( pattern );
		if ( ndx < 0 )
	    	return null;

		ndx = trace.indexOf( '\n', ndx );
		if ( ndx < 0 )
	    	return null;

		return trace.substring( ndx + 1 );
    }

    public static String stackTrace(Throwable t)
    {
        StringWriter writer = new StringWriter();
        PrintWriter print = new PrintWriter(writer);
        synchronized (writer)
        {
            synchronized (print)
            {
                t.printStackTrace(print);
                print.flush();
                return writer.toString();
            }
        }
    }
  
	public static void getAllHostNamesFromNetworkInterfaces( boolean canonicalize, Set names )
	{
		// In JDK 1.3 mode the set is left unchanged; otherwise the JDK layer adds to names
		// directly.
		if ( itIsJDK13 )
	    return;

		try
		{
	    	itsJDK14Impl.doGetAllHostNamesFromNetworkInterfaces( canonicalize, names );
		}
		catch ( NoSuchMethodError e )
		{
	    	itIsJDK13 = true;
		}
	}

	public static String doGetCanonicalHostName( InetAddress address, String defaultValue )
	{
		String fqdn;

		// The result is lowercased whichever source supplies it, and a null from the JDK layer
		// stays null.
		if ( itIsJDK13 )
	    	fqdn = defaultValue;
		else
		{
		    try
		    {
				fqdn = itsJDK14Impl.doGetCanonicalHostName( address );
		    }
		    catch ( NoSuchMethodError e )
		    {
				itIsJDK13 = true;
				fqdn = defaultValue;
		    }
		}

		if ( fqdn != null )
			fqdn = fqdn.toLowerCase();

		return fqdn;
	}

	private static InetAddress doGetByAddress( byte[] addr, InetAddress defaultValue )
	throws UnknownHostException
	{
		// In JDK 1.3 mode the caller's default is returned, which is null from
		// getCanonicalHostName(byte[]).
		if ( itIsJDK13 )
	    	return defaultValue;

		try
		{
	    	return itsJDK14Impl.doGetByAddress( addr );
		}
		catch ( NoSuchMethodError e )
		{
	    	itIsJDK13 = true;
	    return defaultValue;
		}
	}

	private static String doGetHost( String uri )
	throws Exception
	{
		// This helper and doGetPath catch NoClassDefFoundError, while the helpers above catch
		// NoSuchMethodError. Either one flips itIsJDK13, so later calls go straight to the nested
		// parser.
		if ( itIsJDK13 )
	    return new URI(uri).getHost();

		try
		{
	    return itsJDK14Impl.doGetHost( uri );
		}
		catch ( NoClassDefFoundError e )
		{
	    itIsJDK13 = true;
	    return new URI(uri).getHost();
		}
	}

	private static String doGetPath( String uri )
	throws Exception
	{
		if ( itIsJDK13 )
	    return new URI(uri).getPath();

		try
		{
	    return itsJDK14Impl.doGetPath( uri );
		}
		catch ( NoClassDefFoundError e )
		{
	    itIsJDK13 = true;
	    return new URI(uri).getPath();
		}
	}

    public static void loadLibrary( Class cls, String name )
    throws IOException
    {
	// Searches the context class loader, then cls's loader, then cls's own resource lookup, which
	// resolves names relative to its package unless they start with "/". If none finds the
	// resource, UnsatisfiedLinkError is thrown.
	ClassLoader loader = Thread.currentThread().getContextClassLoader();
	InputStream in = loader.getResourceAsStream( name );
	if ( in == null )
	{	
	    loader = cls.getClassLoader();
	    in = loader.getResourceAsStream( name );
	    if ( in == null )
	    {
		in = cls.getResourceAsStream( name );

		if ( in == null )	// Cannot load library
		    throw new UnsatisfiedLinkError( name );
	    }
	}

	// name must contain a dot, and the suffix keeps it: "native/foo.dll" gives prefix
	// "native/foo-" and suffix ".dll". Without a dot, substring(-1) throws.
	int dot = name.lastIndexOf( '.' );
	String suffix = name.substring( dot );

	File temp = OS.createTempFile( name.substring(0, dot) + '-', suffix );
	// The resource is copied to a real file because System.load takes a file path, not a stream;
	// the copy is deleted when the JVM exits.
	temp.deleteOnExit();

	OutputStream out = new FileOutputStream( temp );
	byte[] buff = new byte[1024];
	// Copies in 1 KB chunks until read returns -1; both streams are closed before the library is
	// loaded.
	for ( int len; (len = in.read(buff)) > 0; )
	    out.write( buff, 0, len );
	in.close();
	out.close();

	System.load( temp.getAbsolutePath() );
    }

    /**
     * This class mimicks the java.net.URI functionality available
     * java 1.4 and up.
     */
    private static class URI
    {
	/**
	 * Both stay null when the constructor stops on input it does not handle.
	 */
	private String itsHost;
	private String itsPath;

	//
	// This class corresponds to the java.net.URI class
	// available as of Java 1.4.
	//
	public URI( String uri )
	{
	    // Without "://" only a path is accepted: input starting with "/", or containing no ':',
	    // becomes the path. Anything else, e.g. "mailto:x", leaves host and path null.
	    int pcolon = uri.indexOf( "://" );
	    int ndx = 0;
	    if ( pcolon < 0 )
	    {
		if ( uri.startsWith("/") || uri.indexOf(':') < 0 )
		    ;
		else
		    // Don't know how to handle this.
		    return;
	    }
	    else	// Assume that the URI is an URL
	    {
		pcolon += 3;
		int colon = uri.indexOf( ':', pcolon );
		int slash = uri.indexOf( '/', pcolon );
		if ( colon < 0 )
		    if ( slash < 0 )
		    {
			itsHost = uri.substring( pcolon );
			return;		// No path
		    }
		    else
			itsHost = uri.substring( pcolon, slash );
		else
		    if ( slash < 0 )
			itsHost = uri.substring( pcolon, colon );
		    else
			if ( colon < slash )
			    itsHost = uri.substring( pcolon, colon );
			else
			    itsHost = uri.substring( pcolon, slash );

		if ( itsHost.length() == 0 )
		    throw new RuntimeException( "Host was not found in " + uri );

		// The path starts at the first '/' after the host, and is empty when there is no
		// slash.
		ndx = slash < 0 ? uri.length() : slash;
	    }

	    // The path runs from ndx up to the first '?' after it. With a port and no slash, ndx is
	    // the string end and the path is empty.
	    int qmark = uri.indexOf( '?', ndx );
       	    if ( qmark < 0 )
           	itsPath = uri.substring( ndx );
	    else
           	itsPath = uri.substring( ndx, qmark );
	}

	public String getHost()
	{
	    return itsHost;
	}

	public String getPath()
	{
	    return itsPath;
	}
    }

	/**
	 * Implemented by the class loaded by name in the static block. Each call made through
	 * itsJDK14Impl is wrapped so that a linkage error switches to the fallback.
	 */
	interface IGeneralUtilJDK14
	{
		public String doGetCanonicalHostName( InetAddress address );

		public void doGetAllHostNamesFromNetworkInterfaces(
	    boolean canonicalize, Set names );

		public InetAddress doGetByAddress( byte[] addr ) throws UnknownHostException;

		public String doGetHost( String uri )
		throws Exception;

		public String doGetPath( String uri )
		throws Exception;
	}
}
