package com.ixderio;

import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.eventlog.EventLogSettings;
import com.ixderio.util.Shared;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

/**
 * The ProductInfo class is a central storage of information about the running product.
 * Data members include: product name, product version, build and copyright year.
 * Version and build values are read from 'product_info.properties' placed into the
 * environment's classpath; display names are read from 'productbrand.properties'.
 */
public final class ProductInfo {

	// All product names for presentation
	public static String PRODUCT_NAME_LGS_DISPLAY;
	public static String PRODUCT_NAME_LGS_DISPLAY_PL;
	public static String PRODUCT_NAME_LGA_DISPLAY;
	public static String PRODUCT_NAME_LGA_DISPLAY_PL;
	public static String PRODUCT_NAME_SST_DISPLAY;
	public static String PRODUCT_NAME_SST_DISPLAY_PL;

	// Ixderio Product names
	public static final String PRODUCT_NAME_LGS = "IxderioServer";
	public static final String PRODUCT_NAME_LGA = "IxderioAgent";
	public static final String PRODUCT_NAME_SST = "IxderioIntermediary";

	// Previous product names -- still recognized for backwards compatibility
	public static final String PRODUCT_NAME_LGS_PRE_701	= "LookingGlassServer";
	public static final String PRODUCT_NAME_LGA_PRE_701	= "LookingGlassAgent";
	public static final String PRODUCT_NAME_SST_PRE_701 = "SOAPstation";

    private static final boolean IS_DEVELOPER_EDITION;
    /**
     * Captured when the class is initialized, not when the product name is set.
     */
    private static final Calendar itsProductStartedAtTS = Calendar.getInstance();
    private static boolean itIsJettyWebapp;
    private static String itsProductName;
    private static String itsDisplayProductName;
    private static String itsBuildNumber;
    private static String itsBuildDate;
    private static String itsMajorVersion;
    private static String itsMinorVersion;
    private static String itsBuildBranch;
    private static String itsBuildRevision;
    private static String itsProductVersion;
    private static String itsCopyrightYear;
    private static String itsLogicalProductVersion;
    private static String itsDbSchemaVersion;
    private static String itsMemberID;
    private static transient String itsProductInfo;
    /**
     * Holds servlet init parameters that are neither routed to APIFactory nor set as system
     * properties.
     */
    private static Properties itsProperties = new Properties();
    private static final Method itsCreateUser;

    private static String SYSPROP_PREFIX = "sysprop.";

    static {
    	final boolean isDevEd = "DevEdition".equals( System.getProperty( "com.ixderio.jettyui.product.customization" ) );
    	IS_DEVELOPER_EDITION = isDevEd;

    	// Unlike product_info, a missing productbrand bundle or key is not caught, so class
    	// initialization fails.
    	final ResourceBundle productBrandBundle = ResourceBundle.getBundle( "com/ixderio/productbrand" );
    	PRODUCT_NAME_LGS_DISPLAY	= productBrandBundle.getString( isDevEd ? "server.product.name" : "server.product.name" );
    	PRODUCT_NAME_LGS_DISPLAY_PL = productBrandBundle.getString( isDevEd ? "server.product.name.plural" : "server.product.name.plural" );
    	PRODUCT_NAME_LGA_DISPLAY	= productBrandBundle.getString( isDevEd ? "agent.product.name" : "agent.product.name" );
    	PRODUCT_NAME_LGA_DISPLAY_PL = productBrandBundle.getString( isDevEd ? "agent.product.name.plural" : "agent.product.name.plural" );
    	PRODUCT_NAME_SST_DISPLAY	= productBrandBundle.getString( isDevEd ? "sst.product.name" : "sst.product.name" );
    	PRODUCT_NAME_SST_DISPLAY_PL = productBrandBundle.getString( isDevEd ? "sst.product.name.plural" : "sst.product.name.plural" );

    	// Any missing key throws and skips every assignment after it; those fields stay null and
    	// take their defaults below.
    	try {
    	    final ResourceBundle productInfoBundle = ResourceBundle.getBundle( "com/ixderio/product_info" );
    	    if ( productInfoBundle != null ) {	// cannot be and will not be until possibly customized
	    	itsBuildNumber = productInfoBundle.getString( "build.number" );
	    	itsBuildDate = productInfoBundle.getString( "build.date" );
	    	itsProductVersion = productInfoBundle.getString( "version.number" );
	    	itsMajorVersion = productInfoBundle.getString( "version.major" );
	    	itsMinorVersion = productInfoBundle.getString( "version.minor" );
	    	itsBuildBranch = productInfoBundle.getString( "build.branch" );
	    	itsBuildRevision = productInfoBundle.getString( "build.revision" );
	    	itsCopyrightYear = productInfoBundle.getString( "copyright.year" );
	    	itsDbSchemaVersion = productInfoBundle.getString("db.schema");
    	    }
	} catch ( MissingResourceException x ) {
	    // Do nothing -- obvious when version numbers are not set
	}
	// Defaults cover a missing bundle, a missing key and a blank value alike. An absent
	// build.number becomes "unofficial", which makes isOfficialBuild() return false.
	itsBuildNumber = ensureDefaultValue( itsBuildNumber, "unofficial" );
	itsBuildDate = ensureDefaultValue( itsBuildDate, "unknown" );
	itsProductVersion = ensureDefaultValue( itsProductVersion, "unknown" );
	itsMajorVersion = ensureDefaultValue( itsMajorVersion, "unknown" );
	itsMinorVersion = ensureDefaultValue( itsMinorVersion, "unknown" );
	itsBuildBranch = ensureDefaultValue( itsBuildBranch, "unknown" );
	itsBuildRevision = ensureDefaultValue( itsBuildRevision, "unknown" );
	itsCopyrightYear = ensureDefaultValue( itsCopyrightYear, "unknown" );
	itsDbSchemaVersion = ensureDefaultValue( itsDbSchemaVersion, "unknown" );
        // E.g. major "7" and minor "2" give "7.2"; with neither set it is "unknown.unknown".
        itsLogicalProductVersion = itsMajorVersion+"."+itsMinorVersion;
        
        /**
         * If deployed in Jetty, reflect on the UserRealm.  We use it to create user accounts.
         */
        Method createUser = null;
        // A UserRealm class without a matching four-String createUser leaves itsCreateUser null,
        // so isDeployedInJetty() is false even though the class loaded.
        try {
            Class<?> realm = Class.forName("com.ixderio.jetty.UserRealm");
            try {
                createUser = realm.getMethod("createUser", new Class<?>[] { String.class, String.class, String.class, String.class });
            }
            catch (Throwable th) {
                th.printStackTrace();
            }
        }
        catch (ClassNotFoundException noRealm) {
            // Not deployed under Jetty...
        }
        itsCreateUser = createUser;
        
        // This checks a different class than the lookup above, so isJettyWebapp() and
        // isDeployedInJetty() can disagree.
        boolean isJetty = false;
        try {
        	Class<?> realmImpl = Class.forName("com.ixderio.jetty.UserRealmImpl");
        	isJetty = true;
        }
        catch (ClassNotFoundException noRealmImpl) {
        	// Not deployed under Jetty...
        }
        itIsJettyWebapp = isJetty;
    	
	}

    private static String ensureDefaultValue( String aValue, String aDefault ) {
	return BaseUtil.isBlank( aValue )
		?  aDefault
		:  aValue;
    }

    
    /**
     * Get the copyright year for the product.
     */
    public static String getCopyrightYear() {
    	return itsCopyrightYear;
    }

    /**
     * Get the short name of the product.
     */
    public static String getProductName() {
        return itsProductName;
    }

    /**
     * Set the short name of the product.
     */
    public static void setProductName(String aName) {
        // The display name is recomputed on every set; a name outside the known set is displayed
        // as given.
        itsProductName = aName;
        itsDisplayProductName = getDisplayProductName(getProductName());
        itsProductInfo = null;
    }

    /**
     * Get the name in the format that's to be displayed.
     */
    public static String getDisplayProductName() {
    	return itsDisplayProductName;
    }

    /**
     * Get the display name in the form that's to be displayed for aName.
     */
    public static String getDisplayProductName(String aName) {
    	return getDisplayProductName(aName, false);
    }
    
    /**
     * Get the display name in the form that's to be displayed for aName.
     */
    public static String getDisplayProductName( String aName, boolean plural ) {
    	// Pre-7.0.1 names map to the same display strings as the current ones.
    	if ( ProductInfo.PRODUCT_NAME_LGS_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_LGS.equals( aName ) ) 
    		return plural ? PRODUCT_NAME_LGS_DISPLAY_PL : PRODUCT_NAME_LGS_DISPLAY;
    	if ( ProductInfo.PRODUCT_NAME_LGA_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_LGA.equals( aName ) )
    		return plural ? PRODUCT_NAME_LGA_DISPLAY_PL : PRODUCT_NAME_LGA_DISPLAY;
    	if ( ProductInfo.PRODUCT_NAME_SST_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_SST.equals( aName ) )
    		return plural ? PRODUCT_NAME_SST_DISPLAY_PL : PRODUCT_NAME_SST_DISPLAY;
        return aName;
    }

    /**
     * Get the "new" ie non-deprecated product name corresponding to aName.
     */
    public static String getNewProductName(String aName) {
    	// Names outside the known set, including null, are returned unchanged.
    	if ( ProductInfo.PRODUCT_NAME_LGS_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_LGS.equals( aName ) ) 
    		return ProductInfo.PRODUCT_NAME_LGS;
    	if ( ProductInfo.PRODUCT_NAME_LGA_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_LGA.equals( aName ) )
    		return ProductInfo.PRODUCT_NAME_LGA;
    	if ( ProductInfo.PRODUCT_NAME_SST_PRE_701.equals( aName ) || ProductInfo.PRODUCT_NAME_SST.equals( aName ) )
    		return ProductInfo.PRODUCT_NAME_SST;
        return aName;
    }
    
    public static boolean isIxderioIntermediary() {
    	return isIxderioIntermediary( getProductName() );
    }
    
    public static boolean isIxderioServer() {
    	return isIxderioServer( getProductName() );
    }
    
    public static boolean isIxderioAgent() {
    	return isIxderioAgent( getProductName() );
    }
    
    public static boolean isJettyWebapp() {
    	return itIsJettyWebapp;
    }

    public static boolean isIxderioIntermediary( String aName ) {
    	return PRODUCT_NAME_SST.equals( aName ) || PRODUCT_NAME_SST_PRE_701.equals( aName );
    }
    
    public static boolean isIxderioServer( String aName ) {
    	return PRODUCT_NAME_LGS.equals( aName ) || PRODUCT_NAME_LGS_PRE_701.equals( aName );
    }
   
    public static boolean isIxderioAgent( String aName ) {
    	return PRODUCT_NAME_LGA.equals( aName ) || PRODUCT_NAME_LGA_PRE_701.equals( aName );
    }
    
    public static boolean isDevEdition() {
	return IS_DEVELOPER_EDITION;
    }
 
    public static Calendar getProductStartedAtTS() {
	return itsProductStartedAtTS;
    }
    
    /**
     * Is this product deployed inside of Jetty?
     */
    public static boolean isDeployedInJetty() {
    	return itsCreateUser != null;
    }

    /**
     * Create a user account through the Jetty UserRealm.
     */
    public static void createUser(String user, String pwd, String email, String isAdmin) throws Exception {
        if (itsCreateUser == null) {
            throw new Exception("Can only be called when deployed in Jetty.");
        }
        // The null target requires createUser to be static; its own exceptions arrive wrapped in
        // InvocationTargetException.
        itsCreateUser.invoke(null, user, pwd, email, isAdmin);
    }
    /**
     * Get the product's logical product version.
     */
    public static String getLogicalProductVersion() {
        return itsLogicalProductVersion;
    }

    /**
     * Get the product's version.
     */
    public static String getProductVersion() {
        return itsProductVersion;
    }

    /**
     * Get the product's TL version. eg: 7 if version is 7.x.x.x
     */
    public static String getMajorVersion() {
        return itsMajorVersion;
    }

    /**
     * Get the product's  T version. eg: 2 if version is 7.2.x.x
     */
    public static String getMinorVersion() {
        return itsMinorVersion;
    }

    /**
     * The name of the source tree branch.
     */
    public static String getBuildBranch() {
        return itsBuildBranch;
    }

    /**
     * The source revision this build is based upon.
     */
    public static String getBuildRevision() {
        return itsBuildRevision;
    }

    /**
     * Get the build number of the product.
     */
    public static String getBuildNumber() {
        return itsBuildNumber;
    }

    /**
     * Get the build date of the product.
     */
    public static String getBuildDate() {
        return itsBuildDate;
    }

    protected static String computeProductInfo() { 
	return
	    getProductName()
	    + ' ' 
	    + getProductVersion()
	    + " (Build " 
	    + getBuildNumber() 
	    + ')';
	
    }

    /**
     * Get the product information (name, version, build number).
     */
    public static String getProductInfo() {
        if (itsProductInfo == null) {
            itsProductInfo = computeProductInfo();
        }
	return itsProductInfo;
    }

    public static String getDbSchemaVersion() {
    	return itsDbSchemaVersion;
    }

    /**
     * Return true if this build is an official one (not from eclipse).
     */
    public static boolean isOfficialBuild() {
	
    	// Wish there was a better way
	return
	    itsBuildNumber
	    .toLowerCase()
	    .indexOf("unofficial")
		< 0;
	
    }

    /**
     * Get this installation's member ID, as a globally unique identifier.
     * The member ID can be overridden by the system property
     * named "com.ixderio.memberid.<acronym>".
     */
    public static String getMemberID() {
        if ( itsMemberID != null ) {
	    return itsMemberID;
	}
        // The unlocked check serves the common case; the recheck under the class lock keeps two
        // first callers from each generating and storing a different GUID.
        synchronized ( ProductInfo.class ) {
            if ( itsMemberID != null ) {
		return itsMemberID;
	    }
            itsMemberID = ProductInfo.fetchMemberID();
            return itsMemberID;
        }
    }

    public static String fetchProductAcronym() {
	final String retVal;
	if (isIxderioAgent()) {
	    retVal = "aa";
	} else if (isIxderioServer()) {
	    retVal = "ams";
	} else if (isIxderioIntermediary()) {
	    retVal = "ai";
	} else {
	    // Only with assertions enabled does an unknown product fail here; otherwise callers get an
	    // empty string.
	    retVal = "";
	    assert false : "No acronym for product: " + getProductName();
	}
	return retVal;
    }
    
    /**
     * The member-ID acronyms (lga, lgs, sst, appsrv) differ from those of fetchProductAcronym (aa,
     * ams, ai), so the override property is e.g. com.ixderio.memberid.lga for the agent. With no
     * product name set and not a Jetty webapp, this throws IllegalArgumentException.
     */
    private static String fetchMemberID() {
	final String productAcronym;
		if (isIxderioAgent()) {
		    productAcronym = "lga";
		} else if (isIxderioServer()) {
		    productAcronym = "lgs";
		} else if (isIxderioIntermediary()) {
		    productAcronym = "sst";
		} else if (isJettyWebapp()) {
			productAcronym = "appsrv";
		} else {
		    throw new IllegalArgumentException("Unknown product.");
		}
	String id =
		System.getProperty("com.ixderio.memberid." + productAcronym);
	if (id != null) {
	    return id;
	}
	File idFile =
		new File(getConfigDir()
			+ File.separatorChar
			+ productAcronym
			+ "-id.txt");
	// A missing or unreadable id file leads to a new GUID that is written back, so later starts
	// reuse it. If that write fails, the GUID lives only in memory and the next start generates a
	// different one.
	FileInputStream fis = null;
	try {
	    fis = new FileInputStream(idFile);
	    byte[] b = new byte[(int) idFile.length()];
	    fis.read(b);
	    id = new String(b, "UTF-8");
	} catch (IOException e) {
	    // The input stream is closed before the same file is opened for writing.
	    BaseUtil.close(fis);
	    id = BaseUtil.newGUID();
	    FileOutputStream fos = null;
	    try {
		fos = new FileOutputStream(idFile);
		fos.write(id.getBytes("UTF-8"));
	    } catch (IOException e1) {
		/*
		 * There's not a whole lot we can do here. The file didn't
		 * exist, but we just ran into some problem creating it.
		 * 
		 * So, re-using the newly generated value in memory.
		 */
		APIIOException.log(e1);
		return id;
	    } finally {
		BaseUtil.close(fos);
	    }
	    return id;
	} finally {
	    BaseUtil.close(fis);
	}
	return id;
    }

      /**
       * Compares logical version numbers of the form major.minor.patchlevel.
       */
    public static int compareLogicalProductVersions (String prodVer1, String prodVer2) {
  		// Blank sorts below any non-blank version; two blanks or equal strings compare as 0.
  		if ((!BaseUtil.isBlank(prodVer1)) && (BaseUtil.isBlank(prodVer2))) { //blank is always smallest version
  			return +1;
  		}
  	  	else if ((BaseUtil.isBlank(prodVer1)) && (!BaseUtil.isBlank(prodVer2))) {
  			return -1;
  		}
  	  	else if (((BaseUtil.isBlank(prodVer1)) && (BaseUtil.isBlank(prodVer2))) || (prodVer1.equals(prodVer2))) {
  			return 0;
  		}
  	  
  	  	StringTokenizer st1 = new StringTokenizer(prodVer1, ".");
  	  	StringTokenizer st2 = new StringTokenizer(prodVer2, ".");

    	// Returns the raw difference, not just its sign: "7.2" vs "7.10" gives 2 - 10 = -8. Each
    	// token must parse as an int, so "unknown" throws NumberFormatException. StringTokenizer
    	// skips empty tokens, so "7..2" equals "7.2".
    	while (st1.hasMoreTokens() && st2.hasMoreTokens()) {
    		int ver1 = new Integer(st1.nextToken()).intValue();
    		int ver2 = new Integer(st2.nextToken()).intValue();
    		
    		if (ver1-ver2 != 0) {
    			return ver1-ver2;
    		}
    	}
    	
    	// With all shared parts equal, the longer version is greater: "7.2.1" vs "7.2" gives +1.
    	if (st1.hasMoreTokens()) {
    		return +1;
    	}
    	else if (st2.hasMoreTokens()) {
    		return -1;
    	}
    	else {
    		return 0;
    	}
    }

    /**
     * Returns the install directory: the "com.ixderio.InstallDir" system property if set,
     * else the parent of the "com.ixderio.ConfigDir" system property if set,
     * else the current working directory.
     */

	public static String getInstallDir() {
		String installDir = System.getProperty("com.ixderio.InstallDir");
		if (installDir != null) {
			return installDir;
		}
		String configDir = System.getProperty("com.ixderio.ConfigDir");
		if (configDir != null) {
			// The ".." is left unresolved in the returned path.
			return configDir + File.separator + "..";
		}
		
		String dir;
		try {
			// Falls back to the absolute, non-canonical path when canonicalization fails.
			dir = new File(".").getCanonicalPath();
		} catch (IOException e) {
			dir = new File(".").getAbsolutePath();
		}
		return dir;
	}
	
	/**
	 * Returns the correct config directory depending upon whether the product exists in
	 * a Java App Server or a J2EE Server, in this scenario container config dir is obtained
	 * using container methods else by using the convention: installDir/config
	 */
	
	public static String getConfigDir() {
		// Precedence: the com.ixderio.ConfigDir property, then the GlassFish instance config,
		// then <installDir>/config.
		String cfgDir = System.getProperty("com.ixderio.ConfigDir");
		if (cfgDir==null) {
			cfgDir = ProductInfo.getContainerConfigDir();
		}
		if (cfgDir==null) {
			cfgDir = ProductInfo.getInstallDir() + File.separator + "config";
		}
		return cfgDir;
	}

    public static String getConfigFilename() {
    	String configDirName = getConfigDir();
        // Jetty is checked first, so a Jetty webapp needs no product name to get its config file.
        if (isJettyWebapp()) {
            return configDirName + File.separatorChar + "Jetty.db";
        }
        String prodName = ProductInfo.getProductName();
        if (prodName == null) {
            throw new IllegalStateException("You must initialize the product name before starting the config manager.");
        }
        // E.g. product "IxderioServer" gives <configDir>/IxderioServer.xml.
        return configDirName + File.separatorChar + prodName + ".xml";

    }

	/**
	 * Returns the logs directory if product is executing within a J2EE container, else returns null.
	 * Only works in GlassFish.
	 */
	public static String getContainerLogDir() {
		String dir = getContainerDir();
		if (dir != null) {
			return dir + "/logs";
		}
		else {
			return null;
		}
	}
	
	/**
	 * Returns the config directory if product is executing within a J2EE container, else returns null.
	 * Only works in GlassFish.
	 */
	private static String getContainerConfigDir() {
		String dir = getContainerDir();
		if (dir != null) {
			return dir + "/config";
		}
		else {
			return null;
		}
	}

	private static String getContainerDir() {
		try {
			String retVal = null;
			
			// com.sun.aas.instanceRoot is set by GlassFish; elsewhere it is absent and this
			// returns null.
			String instanceRoot = System.getProperty("com.sun.aas.instanceRoot");
			if (instanceRoot != null) {
				retVal = instanceRoot;
			}
			return retVal;	
		}
		catch (Throwable th) {
			return null;
		}
	}

	/**
	 * Returns the effective log directory taking the Event Log settings into account.
	 */
	public static File getLogsDir() throws APIException {
		EventLogSettings eventlog = (EventLogSettings) Shared.designConfigMgr().get(EventLogSettings.KEY_ID);
		
		File directory = new File(eventlog.getDirectory());
		// A relative event-log directory is resolved against the install directory, not the
		// working directory: "logs" gives <installDir>/logs.
		if (directory.isAbsolute()) {
			return directory;
		}
		else {
			return new File(getInstallDir() + File.separator + eventlog.getDirectory());
		}
	}

    public static void loadProperties(ServletConfig aServletConfig) {
        if (aServletConfig != null) {
            loadProperties(aServletConfig.getServletContext());
        }
    }

    public static void loadProperties(ServletContext aServletContext) {
        if (aServletContext == null) {
            return;
        }
        Enumeration iter = aServletContext.getInitParameterNames();
        if (iter == null) {
            return;
        }
        // Every context init parameter passes through setProperty; blank names are ignored there.
        while (iter.hasMoreElements()) {
            String name = (String)iter.nextElement();
            setProperty(name, aServletContext.getInitParameter(name));
        }
    }

    public static String getProperty(String aName) {
        return (String)itsProperties.get(aName);
    }

    private static void setProperty(String aName, String aValue) {
        if (BaseUtil.isBlank(aName)) {
            return;
        }
        // These keys go to APIFactory and are not kept in itsProperties, so getProperty returns
        // null for them.
        if (aName.equals("rmi.port") || aName.equals("rmi.name") || aName.equals("soap.port") || aName.equals("soap.protocol") || aName.equals("cluster.retry") || aName.equals("cluster.remote") || aName.equals("cluster.local") || aName.equals("com.ixderio.APIThread.name") || aName.equals("api.server") || aName.equals("api.authenticator")) {
            APIFactory.setProperty(aName, aValue);
        } else if (aName.startsWith(SYSPROP_PREFIX)) {
            try {
                System.setProperty(aName.substring(SYSPROP_PREFIX.length()), aValue);
            } catch (Throwable ignore) {
                // Covers a SecurityException from System.setProperty; the parameter is then
                // dropped.
                Log.log(ApplicationMessages.CANNOT_SET_PROPERTY, aName, aValue);
            }
        } else {
            itsProperties.setProperty(aName, aValue);
        }
    }
}
