package com.ixderio.classloader;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.OS;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClzloaderMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.Blob;
import com.ixderio.config.CallbackDispatcher;
import com.ixderio.config.ICallback;
import com.ixderio.io.IOUtil;
import com.ixderio.util.PeriodicTask;
import com.ixderio.util.Task;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.servlet.ServletContext;

/**
 * A class loader that loads classes from JARs held in JarContent business objects, from JAR resources
 * of the web application and from class path entries described by a DynamicClassLoaderEnvironment.
 * 
 * <h3>HOW TO GET AN INSTANCE OF THIS CLASS</h3>
 * <p>
 * Pass the JarContent objects to the DynamicClassLoaderEnvironment.setJars() method, then call create() 
 * to get a class loader that will load classes from those JARs.
 * </p>
 *
 * <h3>HOW TO USE THIS CLASS</h3>
 * <p>
 * Use setAsCurrent() to make the class loader the context class loader of the current thread, and 
 * restoreClassLoader() to put back the previous one. Use readObject() to deserialize objects whose 
 * classes must be resolved through this class loader.
 * </p>
 */
public class DynamicClassLoader extends URLClassLoader 
{	
	private static final String IDESERIALIZER_CLASSNAME = IDeserializer.class.getName();
	private static final String DESERIALIZER_CLASSNAME = Deserializer.class.getName();
	
	/**
	 * This system property, together with Log.debugOn(), enables class-level debug logging for all
	 * instances.
	 */
	private static final boolean itsClassDebugOn = Boolean.getBoolean("com.ixderio.DynamicClassLoader.debug");
	private static ClassLoader ENDORSED;
	private static ClassLoader WEBAPP;
	
	private static ServletContext itsServletContext;
	
	/*
	 * The cache of DynamicClassLoader objects per DynamicClassLoaderEnvironment key ID.
	 */
	private final static Map<String,WeakReference<ClassLoader>> itsClassLoaderCache = new HashMap<String,WeakReference<ClassLoader>>();

	/*
	 * This map maintains the dependencies between a class loader and the JarContent or Blob objects used to 
	 * create that class loader. THis is used to clear the itsClassLoaderCache if a dependent object is 
	 * modified. The key is the JarContent/Blob key ID that is used. The value is a set of keys for the 
	 * DynamicClassLoaderEnvironment objects that need to be invalidated when the key changes.
	 */
	private final static Map<String,TreeSet<String>> itsClassLoaderBackRefs = new HashMap<String,TreeSet<String>>();
	
	/*
	 * Indicates whether the callbacks have been registered. They won't be unless DynamicClassLoader.init()
	 * is called. Without them class loaders are not cached and changes to DynamicClassLoaderEnvironment, 
	 * JarContent or Blob objects are not tracked.
	 */
	private static boolean itHasRegisteredCallback;

	private String itsEnvironmentKeyID;

	private boolean itIsParentFirst;

	private static boolean itHasLoggedNotInitMessage;

	private Collection<File> itsTempFiles;

	/**
	 * An empty array lets mustLoadParentFirst run for loaders that were built without load-order
	 * patterns.
	 */
	private LoadOrder[] itsLoadOrder = new LoadOrder[0];

	private boolean itsDebugOn;

	private String itsDebugID;

	
	private DynamicClassLoader(URL[] urls, ClassLoader parent) 
	{
		super(urls, parent);
		if (classDebugOn())
			Log.debug(ClzloaderMessages.CATALOG, "Creating class loader ", this);
	}
	
	
	/**
	 * Will return a class loader for the DynamicClassLoaderEnvironment object passed in. It creates these objects on first use
	 * and then re-uses the previous copy for subsequent calls. 
	 * 
	 * @param env the environment
	 * @return a class loader for this object
	 * @throws APIException
	 */
	public static ClassLoader create(DynamicClassLoaderEnvironment env) throws APIException
	{
		// A null environment gives the web application loader, not a DynamicClassLoader.
		if (env == null)
			return getWebAppCL();
		if (!BaseUtil.isBlank(env.getKeyID()))
		{
			// The cache and itsClassLoaderBackRefs are both guarded by this lock, which the init()
			// callbacks also take. A new loader, including its temp-file writes, is built while
			// the lock is held.
			synchronized (itsClassLoaderCache)
			{
				// Entries are weak, so a loader nobody references can be collected; its entry then
				// yields null and a new loader is built.
				WeakReference<ClassLoader> wk = itsClassLoaderCache.get(env.getKeyID());
				if (wk != null)
				{
					ClassLoader lClzLoader = wk.get();
					if (lClzLoader != null)
						return lClzLoader;
				}
				TreeSet<String> backRefs = new TreeSet<String>(); 
				ClassLoader retClzLoader = create(env, backRefs);
				if (!itHasRegisteredCallback && !itHasLoggedNotInitMessage)
				{
					Log.debug(ClzloaderMessages.CATALOG, 
							"DynamicClassLoader.init() should have been called during product initialization. " +
							"DynamicClassLoader callbacks have not been registered. " +
							"This message can be ignored if it is displayed during configuration upgrade.");
					// The warning is logged only once per class lifetime.
					itHasLoggedNotInitMessage = true;
				}
				// Caching and dependency tracking happen only after init(). Before that, every
				// call builds a new loader with new temp files.
				if (itHasRegisteredCallback)
				{
					String lKey = env.getKeyID();
					itsClassLoaderCache.put(lKey, new WeakReference<ClassLoader>(retClzLoader));
					// This records, for every JarContent or Blob key used, which environment keys
					// must be dropped when that object changes.
					for (String lBackRefKey : backRefs)
					{
						TreeSet<String> lClzLoaderKeys = itsClassLoaderBackRefs.get(lBackRefKey);
						if (lClzLoaderKeys == null)
						{
							lClzLoaderKeys = new TreeSet<String>();
							itsClassLoaderBackRefs.put(lBackRefKey, lClzLoaderKeys);
						}
						lClzLoaderKeys.add(lKey);
					}
				}
				return retClzLoader;
			}
		}				
		// An environment without a key ID is neither cached nor tracked.
		return create(env, null);
	}


	/**
	 * Makes sure the endorsed directory is loaded in a class loader.
	 * @return the class loader with the JARs from the endorsed directory loaded
	 */
	public static synchronized ClassLoader getEndorsed()
	{
		try
		{
			// Any failure, such as init(ServletContext) not having been called, falls back to the
			// web application loader. That fallback is stored, so creation is not retried.
			if (ENDORSED == null)
				ENDORSED = createEndorsed("/WEB-INF/endorsed/");
		}
		catch (Throwable e)
		{
			ENDORSED = getWebAppCL();
		}
		return ENDORSED;
	}
	
	/**
	 * Returns the web application's class loader enriched with /WEB-INF/endorsed.log4j/
	 * @return the class loader stack for the WAR
	 */
	public static synchronized ClassLoader getWebAppCL()
	{
		try
		{
			// The result is computed once and stored. If init(ServletContext) has not been called
			// yet, the plain loader of this class is stored for good.
			if (WEBAPP == null)
			{
				ClassLoader lBaseCL = DynamicClassLoader.class.getClassLoader();
				WEBAPP = createEndorsed("/WEB-INF/endorsed.log4j/", lBaseCL);
				if(WEBAPP==null) // fall back to the web application classloader 
					WEBAPP=lBaseCL ;
			}
		}
		catch (Throwable e)
		{
			WEBAPP = DynamicClassLoader.class.getClassLoader();
		}
		return WEBAPP;
	}

	/**
	 * This function will change the context class loader of the current thread to 'this'. It will 
	 * also return the previous setting.
	 * @return the previous context class loader
	 */
	public ClassLoader setAsCurrent()
	{
		return setAsCurrent(this);
	}
	
	/**
	 * Sets the given class loader as the context class loader of the current thread and returns the 
	 * previous class loader.
	 * @param clzLoaderIfEndorsed the class loader to set as context class loader
	 * @return the previous class loader as returned by the {@link Thread#getContextClassLoader()} method.
	 */
	public static ClassLoader setAsCurrent(ClassLoader clzLoaderIfEndorsed)
	{
		Thread lCurrentThread = Thread.currentThread();
		ClassLoader lPrevClzLoader = lCurrentThread.getContextClassLoader();
		lCurrentThread.setContextClassLoader(clzLoaderIfEndorsed);
		return lPrevClzLoader;
	}
	
	/**
	 * Sets the specified classloader to be the current one. This is a static version of 
	 * the {@link #setAsCurrent()} method.
	 * @param clzLoaderIfEndorsed the class loader to set as context class loader
	 */
	public static void restoreClassLoader(ClassLoader clzLoaderIfEndorsed)
	{
		Thread lCurrentThread = Thread.currentThread();
		lCurrentThread.setContextClassLoader(clzLoaderIfEndorsed);
	}
	
	/**
	 * Wrapper around reading a serializable object that will use the {@link IDeserializer} for
	 * DynamicClassLoader objects.
	 * @param clzLoader the class loader passed to {@link #setAsCurrent()}
	 * @param is the input stream for the data to deserialized
	 * @return the object read on this stream
	 * @throws IOException if the Java deserialization fails
	 * @throws ClassNotFoundException  if the Java deserialization fails
	 * @throws InstantiationException if <clzLoader> is a DynamicClassLoader and it fails to instanciate the deserilization class.
	 * @throws IllegalAccessException if <clzLoader> is a DynamicClassLoader and it fails to instanciate the deserilization class.
	 */
	public static Object readObject(ClassLoader clzLoader, 
									ObjectInputStream is) 
		throws IOException, ClassNotFoundException, InstantiationException, IllegalAccessException
	{
		if (clzLoader instanceof DynamicClassLoader)
		{
			// Loading DESERIALIZER_CLASSNAME through clzLoader makes clzLoader define the class,
			// so the nested readObject call resolves stream classes through it. Other loaders get
			// a plain is.readObject().
			return ((IDeserializer)clzLoader.loadClass(DESERIALIZER_CLASSNAME).newInstance()).readObject(is);
		}
		return is.readObject();
	}
		
	/**
	 * Creates an endorsed class loader. It is similar to create, but instead of using the endorsed directory, 
	 * it draws the JARs from any directory of the web application specified in parameter. 
	 * @param dir the directory to use
	 * @return the class loader for the directory you specified
	 * @throws APIException
	 * @see #init()
	 * @see #create(DynamicClassLoaderEnvironment) to receive a class loader that loads from a set of JarContent objects
	 */
	public static ClassLoader createEndorsed(String dir) throws APIException
	{
		return createEndorsed(dir, getWebAppCL());
	}
	
	/**
	 * Registers the application's ServletContext. It may only be called once.
	 * @param webApplplicationServletContext
	 */	
	public synchronized static void init(ServletContext webApplplicationServletContext)
	{
		// A second call throws, even with the same context.
		if (itsServletContext != null)
			throw new RuntimeException("Unexpected: ServletContextClassLoader initialized more than once");
		itsServletContext = webApplplicationServletContext;
	}
	
	/**
	 * Schedules the deletion of the temporary files held by this class loader.
	 */
	protected void finalize() 
	{
		StringBuffer lMessage = null;
		if (classDebugOn())
		{
			Log.debug(ClzloaderMessages.CATALOG, "Finalizing class loader ", this.toString(), " ", this.itsEnvironmentKeyID);
			lMessage = new StringBuffer();
			lMessage.append("Deleting temporary files held by class loader ").append(this.toString());
		}
		
		// the files are deleted later by the maintenance task
		if (BaseUtil.size(itsTempFiles) > 0)
		{
			PostponedFileDelete lDelete = new PostponedFileDelete(itsTempFiles, lMessage);
			PeriodicTask.maintenance.scheduleOnce(lDelete, 5000L);
		}
	}
	
	
	/******************************************************************************************
	 *
	 * P R I V A T E   M E T H O D S
	 *
	 *******************************************************************************************/
	
	private static ClassLoader create(DynamicClassLoaderEnvironment env, 
								  Collection<String> dependencyKeysReturn)
		throws APIException
	{
		JarContent.VectorOf jars = env.getJars();
		List<File> tempFiles = new ArrayList<File>(BaseUtil.size(jars));
		Collection<URL> urls = new ArrayList<URL>();
		try
		{	
			for (int i = 0, count = BaseUtil.size(jars) ; i<count ; i++)
			{			
				JarContent jarContent = jars.typedGet(i);
				Blob dataBlob = jarContent.getData();
				byte[] data = dataBlob.getBytes();
				String jarName = jarContent.getName();
				/*
				 * keyID can be null when the configuration data is imported. generate an Key- ID
				 * if that is the case cause it is needed by the maintenance task 
				 */
				if (dependencyKeysReturn != null)
				{
					// Keys are collected even for JARs without data, so a change to such an object
					// still drops the loader.
					addKeyID(dependencyKeysReturn, jarContent);
					addKeyID(dependencyKeysReturn, dataBlob);
				}
				if (data != null)
				{	
					// A null name only sets the temp file suffix.
					if (jarName == null)
						jarName = ".jar";
					File jarFile = OS.createTempFile("endorsed", jarName);
					
					// deleteOnExit is a backstop; the normal path is the deletion scheduled in
					// finalize().
					OS.deleteOnExit(jarFile);
					FileOutputStream fos = new FileOutputStream(jarFile);
					fos.write(data);
					fos.close();
					tempFiles.add(jarFile);
					urls.add(jarFile.toURL());
				}	
			}
			
			String classPath = env.getClassPath();
			
			if (!BaseUtil.isBlank(classPath))
			{
				/*
				 * convert the class path into URL and add the URLs. The URL can fall into 3 types:
				 * 1. endorsed:// in which case the JARs of a directory of the web application are used
				 * 2. jar: only the part after the '!' is used, as the path of a JAR resource in the web application
				 * 3. file: the location is used as is.
				 */
				StringTokenizer classPathTokens = new StringTokenizer(classPath, ";\n\r\t");
				while(classPathTokens.hasMoreTokens())
				{
					String nextEntry = classPathTokens.nextToken();
					
					if (nextEntry.startsWith("endorsed://"))
					{
						// strip "endorsed:/"; a remaining leading "//" is reduced to a single "/" less
						String endorsedPath = nextEntry.substring(10);
						if (endorsedPath.startsWith("//"))
							endorsedPath = endorsedPath.substring(1);
						URL resolvedURLs[] = getUrlsForDirInWar(endorsedPath, tempFiles);
						if (!BaseUtil.isBlank(resolvedURLs))
						{
							for (URL nextUrl : resolvedURLs)
							{
								urls.add(nextUrl);
							}
						}
					}
					else if (nextEntry.startsWith("jar:"))
					{
						// we expect <location>!<path>. Only the path is used
						int indexOf = nextEntry.indexOf("!");
						// A '!' can only sit after "jar:", so any match is above 0, and -1 skips
						// the entry. "jar:x!/WEB-INF/lib/a.jar" uses "/WEB-INF/lib/a.jar".
						if (indexOf > 0)
						{
							URL resolvedURL = getUrlForJarInWar(nextEntry.substring(indexOf+1), tempFiles);
							if (!BaseUtil.isBlank(resolvedURL))
								urls.add(resolvedURL);
							
						}
					}
					else
					{
						// "file:/C:/lib/a.jar" becomes "C:/lib/a.jar". Paths that do not exist are
						// skipped without error.
						if (nextEntry.startsWith("file:/"))
						{
							nextEntry = nextEntry.substring("file:".length());
							if (nextEntry.length() > 2 && nextEntry.charAt(2) == ':')
								nextEntry = nextEntry.substring(1);
						}
						File theFile = new File (nextEntry);
						if (theFile.exists())
							urls.add(theFile.toURL());
					}
				}				
			}
			URL[] jarUrls = new URL[urls.size()];
			urls.toArray(jarUrls);
			
			ClassLoader parentCL = null;
			// With endorsed processing, the parent chain is this loader, then the endorsed loader,
			// then the web application loader.
			if (BaseData.booleanValue(env.getProcessesEndorsed()))
			{
				parentCL = getEndorsed();
				if (parentCL == null)
					parentCL = getWebAppCL();
			}
			else
			{
				parentCL = getWebAppCL();
			}
			Set<LoadOrder> orderedPatternSet = new TreeSet<LoadOrder>();
			if (!BaseUtil.isBlank(env.getLoadOrder()))
			{
				// Entries are separated by ',', '|', carriage return or newline; inside the character class '|' is
				// a literal. An entry must start with '^' (parent first) or '.' (this loader
				// first). Any other entry, including an empty one, is skipped.
				String[] patterns = env.getLoadOrder().split("[,|\r\n]");
				for (String nextPattern : patterns)
				{
					boolean lParentFirst;
					if (nextPattern.startsWith("^"))
						lParentFirst = true;
					else if (nextPattern.startsWith("."))
						lParentFirst = false;
					else
						continue; // could return an error...
					// The marker character is dropped and '/' becomes '.', so "^org/apache" and
					// "^org.apache" give the same pattern.
					String lResourcePattern = nextPattern.substring(1).replace('/', '.');
					orderedPatternSet.add(new LoadOrder(lResourcePattern, lParentFirst));
				}
			}
			DynamicClassLoader retClzLoader = new DynamicClassLoader(jarUrls, parentCL);
			retClzLoader.itsEnvironmentKeyID = env.getKeyID();
			boolean isParentFirst = BaseData.booleanValue(env.getDelegateToParentFirst());
			retClzLoader.itIsParentFirst = isParentFirst;
			retClzLoader.itsTempFiles = tempFiles;
			retClzLoader.itsLoadOrder = new LoadOrder[orderedPatternSet.size()];
			orderedPatternSet.toArray(retClzLoader.itsLoadOrder);
			retClzLoader.itsDebugOn = BaseData.booleanValue(env.getDebugOn());
			retClzLoader.itsDebugID = "environmentKeyID=" + env.getKeyID();
			if (classDebugOn())
				Log.debug(ClzloaderMessages.CATALOG, "Created endorsed class loader '", retClzLoader, " for environment: ", env.getKeyID());
			return retClzLoader;	
		}
		catch (APIException x)
		{
			// Every failure deletes the temp files written so far, including those added by
			// getUrlsForDirInWar. No partial set is left on disk.
			deleteFiles(tempFiles, null);
			throw x;
		}
		catch (FileNotFoundException e)
		{
			deleteFiles(tempFiles, null);
			throw new APIException(e, ApplicationMessages.FILE_NOT_FOUND_EX);
		}
		catch (IOException e)
		{
			deleteFiles(tempFiles, null);
			throw new APIIOException(e);
		}
		catch (Exception e)
		{
			deleteFiles(tempFiles, null);
			throw new APIException(e, ApplicationMessages.EXCEPTION);
		}
	}
		
	private static ClassLoader createEndorsed(String dir, ClassLoader parent) throws APIException
	{
		if (itsServletContext == null)
			throw new RuntimeException("init() must be called with the ServletContext of your application");
		if (BaseUtil.isBlank(dir))
			throw new RuntimeException("You have to a provide a directory that JARs will be loaded from.");
		List<File> tempFiles = new ArrayList<File>();
		URL[] jars = getUrlsForDirInWar(dir, tempFiles);
		// A missing or empty directory yields the parent itself, not a new loader.
		if (jars == null)
			return parent;
		DynamicClassLoader retClzLoader = new DynamicClassLoader(jars, parent); 
		retClzLoader.itsDebugID = "endorsed; dirName=" + dir;
		retClzLoader.itsTempFiles = tempFiles;
		if (classDebugOn())
			Log.debug(ClzloaderMessages.CATALOG, "Created endorsed class loader ", 
					  retClzLoader, " for path: ", dir);
		return retClzLoader;
	}
			
	private static void addKeyID(final Collection<String> retKeyIDs, 
							     BaseData jarDataBasedObj) 
			throws APIException
	{
		String keyID = jarDataBasedObj.getKeyID();
		if (keyID == null)
		{
			// The key must exist before it goes into the back-reference map.
			jarDataBasedObj.generateKey();
			keyID = jarDataBasedObj.getKeyID();
		}
		retKeyIDs.add(keyID);		
	}
	
	private static URL[] getUrlsForDirInWar(String dirName, List<File> tempFiles) throws APIException
	{
		// Every entry is copied as if it were a JAR, whatever its extension. The array holds
		// exactly one URL per entry.
		Set<?> dirEntries = itsServletContext.getResourcePaths(dirName);
		if (dirEntries == null || dirEntries.size() == 0)
			return null;
		URL[] retURLs = new URL[dirEntries.size()];
		int numUrls = 0;
		for (Iterator<?> iter = dirEntries.iterator(); iter.hasNext();)
		{
			String entry = (String) iter.next();
			retURLs[numUrls++] = getUrlForJarInWar(entry, tempFiles); 
		}
		return retURLs;
		
	}
	
	private static URL getUrlForJarInWar (String name, List<File> tempFiles) throws APIException
	{
            try
            {
				// The resource is copied to a temp file because URLClassLoader needs a URL. The
				// file is recorded so its owner can delete it.
				InputStream jarFileInput = itsServletContext.getResourceAsStream(name);
				if (jarFileInput == null)
					return null;
				File tempFile = OS.createTempFile("dcl",".jar");
				OS.deleteOnExit(tempFile);
				FileOutputStream jarFileOS = new FileOutputStream(tempFile);
				
				IOUtil.copy(jarFileInput, jarFileOS);
				
				jarFileInput.close();
				jarFileOS.close();
				tempFiles.add(tempFile);
				return tempFile.toURL(); 
			}
            catch (IOException e)
			{
				throw new APIIOException(e);
			}
	}
	
	/**
	 * Registers the callbacks that invalidate the cache when a DynamicClassLoaderEnvironment object, or a 
	 * JarContent or Blob object used to create a class loader, changes.
	 * @throws APIException
	 */
	public static void init()
		throws APIException
	{
		ICallback lCallback = new ICallback() {

			public void isNew(Object businessObject) throws APIException {} 

			public void isChanged(Object businessObject) throws APIException
			{
				// This callback is registered only for DynamicClassLoaderEnvironment, so the cast
				// holds.
				DynamicClassLoaderEnvironment lEnv = (DynamicClassLoaderEnvironment) businessObject;
				dropClassLoader(lEnv.getKeyID());
			}

			public void isDeleted(String strKeyID, Class<? extends BaseData> classArg) throws APIException
			{
				dropClassLoader(strKeyID);
			}
			
			public void dropClassLoader(final String strKeyID)
				throws APIException
			{
				synchronized (itsClassLoaderCache)
				{
					// Loaders already handed out keep working with their old JARs. Only later
					// create() calls build a new one.
					itsClassLoaderCache.remove(strKeyID);
					if (classDebugOn())
						Log.debug(ClzloaderMessages.CATALOG, "Dropping class loader for environment ", strKeyID);
				}
			}
			
		};
		CallbackDispatcher.getDefault().register(DynamicClassLoaderEnvironment.class, lCallback);
		
		/*
		 * similarly, we need to drop the class loader that are based on JarContent objects when these
		 * objects change. In order to figure out which *all* class loader have a depedency on the changing
		 * object, we need to maintain a Map<JarContent|Blob.KEY_ID, Set<ClassLoaderEnvironmentKey>> 
		 * as those objects are used to create class loaders.
		 */
		lCallback = new ICallback() {

			public void isNew(Object businessObject) throws APIException {} 

			public void isChanged(Object businessObject) throws APIException
			{
				BaseData lEnv = (BaseData) businessObject;
				dropClassLoader(lEnv.getKeyID());
			}

			public void isDeleted(String strKeyID, Class<? extends BaseData> classArg) throws APIException
			{
				dropClassLoader(strKeyID);
			}
			
			public void dropClassLoader(final String strKeyID)
				throws APIException
			{
				synchronized (itsClassLoaderCache)
				{
					// Removing the entry means the next build of a dependent environment registers
					// its dependencies again.
					Collection<String> lDependentEnvironmentKeys = itsClassLoaderBackRefs.remove(strKeyID);
					if (lDependentEnvironmentKeys == null)
						return;
					StringBuilder lToLog = null;
					if (classDebugOn())
					{
						lToLog = new StringBuilder();
						lToLog.append("Change to ").append(strKeyID);
						lToLog.append("\nDropping the following class loader environments:");
					}
					for (String nextEnvKey : lDependentEnvironmentKeys)
					{
						itsClassLoaderCache.remove(nextEnvKey);
						if (lToLog != null)
							lToLog.append("\n\t").append(nextEnvKey);
					}
					if (lToLog != null)
						Log.debug(ClzloaderMessages.CATALOG, lToLog);
				}
			}
			
		};
		CallbackDispatcher.getDefault().register(JarContent.class, lCallback);
		CallbackDispatcher.getDefault().register(Blob.class, lCallback);
		itHasRegisteredCallback = true;
	}
		
	/**
	 * deletes the files referenced in a collection. Optionally
	 * accepts a message buffer where it logs the action.
	 * @param theFiles
	 * @param auditMessage
	 */
	private static void deleteFiles(Collection<File> theFiles, StringBuffer auditMessage)
	{
		for (File theNextFile : theFiles)
		{
			theNextFile.delete();
			if (auditMessage != null)
			{
				auditMessage.append("\n\t").append(theNextFile.toString()).append(" --> ");
				if (theNextFile.exists())
					auditMessage.append("ERROR: could not delete");
				else
					auditMessage.append("OK");
			}
		}
	}

	/**
	 * Deletes the files associated with a finalized class loader and logs the optional message.
	 * It is scheduled as a task by {@link DynamicClassLoader#finalize()}.
	 * @see PeriodicTask
	 */
	private static class PostponedFileDelete extends Task
	{
		private final Collection<File> itsFilesToDelete;
		private final StringBuffer itsMessage;
		private PostponedFileDelete(Collection<File> filesToDelete,
									StringBuffer message)
		{
			itsFilesToDelete = filesToDelete;
			itsMessage = message;
		}
		protected void doRun()
		{
			try
			{
				deleteFiles(itsFilesToDelete, itsMessage);
			}
			finally
			{
				if (itsMessage != null)
					Log.debug(ClzloaderMessages.CATALOG, itsMessage);
			}
		}
		
	}
	
	/********************************************************************************************************
	 * 
	 * 
	 *
	 * T H E   R E A L   C L A S S   L O A D I N G   M E T H O D S                                      *
	 * 
	 * 
	 *********************************************************************************************************/
    
	@Override
	protected PermissionCollection getPermissions(final CodeSource codesource)
	{
		// Every class this loader defines gets the permissions of this class's own protection
		// domain, whatever its code source.
		return this.getClass().getProtectionDomain().getPermissions();
    }	
	
	protected synchronized Class<?> loadClass(String name, boolean resolve)
		throws ClassNotFoundException
	{
		Class<?> theClass = findLoadedClass(name);
		if (theClass != null)
			return theClass;
		if (DESERIALIZER_CLASSNAME.equals(name))
		{
			// Each DynamicClassLoader defines its own copy of Deserializer from bytes read at
			// class initialization, so that copy's defining loader is this one. ObjectInputStream
			// resolves classes through the latest user-defined loader on the call stack, so
			// objects read through it resolve against this loader's JARs. The findLoadedClass
			// check above is required, because defining the same name twice in one loader throws
			// LinkageError.
			theClass = defineClass(name, itsDeserializerClassByteCode, 0, itsDeserializerClassByteCode.length);
			if (resolve)
				resolveClass(theClass);
			return theClass;
		}
		boolean lParentFirst = mustLoadParentFirst(name);
		ClassLoader parent = getParent();
		// IDeserializer always comes from the parent, never from this loader. The cast in
		// readObject(ClassLoader, ObjectInputStream) then sees the same interface type on both
		// sides. A second copy defined here would make that cast throw ClassCastException.
		if (IDESERIALIZER_CLASSNAME.equals(name))
		{
			return parent.loadClass(name);
		}
		// In parent-first mode, a ClassNotFoundException from the parent falls through to this
		// loader.
		if (lParentFirst && parent != null)
		{
			try
			{
				theClass = parent.loadClass(name);
				if (classDebugOn() || debugOn())
					Log.debug(ClzloaderMessages.CATALOG, "Class '", name, "' loaded by '", parent.getClass().getName(), "' class loader (", this, " gave precedence to parent)");
				return theClass;
			}
			catch (ClassNotFoundException e)
			{
				// fall back to this class loader
			}
		}
    	try
    	{
    		theClass = findClass(name);
            if (resolve)
                resolveClass(theClass);
            if (classDebugOn() || debugOn())
            	Log.debug(ClzloaderMessages.CATALOG, "Class '", name, "' loaded by '", this.getClass().getName(), "' class loader (", this, ")");
	        return theClass;
    	}
    	catch (ClassNotFoundException e)
    	{
    		// In child-first mode, the parent is asked last, and its ClassNotFoundException
    		// propagates unchanged.
    		if (!lParentFirst && parent != null)
	    	{
	    		theClass = parent.loadClass(name);
	    		if (classDebugOn() || debugOn())
	    			Log.debug(ClzloaderMessages.CATALOG, "Class '", name, "' loaded by '", parent.getClass().getName(),
	    					  "' class loader (", this, " let the parent)");
	    		return theClass;
	    	}
	    	
    		if (classDebugOn() || debugOn())
    			Log.debug(ClzloaderMessages.CATALOG, "Failed to locate class '", name, "' using ", this.getClass().getName(), " class loader");
	        throw new ClassNotFoundException(name);
    	}
    }

	@Override
	public URL getResource(final String name)
	{
		boolean lParentFirst = mustLoadParentFirst(name.replace('/', '.'));
				
		ClassLoader parent = getParent();
		URL theResource = null;
		// Resources follow the same order as classes. The result is null only when no loader finds
		// the name.
		if (lParentFirst && parent != null)
		{
			theResource = parent.getResource(name);
			if (theResource != null)
				return theResource;
		}
		theResource = findResource(name);
		if (theResource != null)
			return theResource;
		if (!lParentFirst && parent != null)
		{
			theResource = parent.getResource(name);
			if (theResource != null)
				return theResource;
		}
		
		return null;
	}
	
	private boolean mustLoadParentFirst(final String name)
	{
		// The first match wins, and thanks to the descending sort that is the most specific
		// pattern. With no match, the environment-wide default applies. That default is false for
		// loaders built by createEndorsed, which never set it.
		for (LoadOrder nextOrder : itsLoadOrder)
		{
			Boolean lParentFirst = nextOrder.isParentFirst(name);
			if (lParentFirst != null)
			{
				return lParentFirst;
			}
		}
		return itIsParentFirst;
	}

	@Override
	public String toString()
	{
		return "[DynamicClassLoader: " + itsDebugID + "]";
	}
	
	private boolean debugOn()
	{
		return itsDebugOn && Log.debugOn();
	}
	
	private static class LoadOrder implements Comparable<LoadOrder>
	{
		private final String itsResourcePattern;
		private final Boolean itIsParentFirst;
		
		LoadOrder(final String pattern, boolean isParentFirst)
		{
			itsResourcePattern = pattern;
			itIsParentFirst = Boolean.valueOf(isParentFirst);
		}
		
		public Boolean isParentFirst(final String fullyQualifiedResourceName)
		{
			// This is a plain prefix test, so "com.foo" also matches "com.foobar.X". Null means
			// this entry has no opinion.
			if (fullyQualifiedResourceName.startsWith(itsResourcePattern))
			{
				return itIsParentFirst;
			}
			return null;
		}
		
		public int compareTo(final LoadOrder other)
		{
			// The operands are reversed, so the TreeSet sorts patterns in descending order. A
			// longer pattern comes before any shorter pattern it starts with. For
			// "^com.foo,.com.foo.bar" the order is [.com.foo.bar, ^com.foo]. "com.foo.bar.X" then
			// loads child-first and "com.foo.Y" parent-first. Two entries with the same pattern
			// compare equal, so only the first one is kept.
			return other.itsResourcePattern.compareTo(itsResourcePattern);
		}
		
		public String toString()
		{
			return (itIsParentFirst.booleanValue() ? '^' : '.') + itsResourcePattern; 
		}
	}
	
	public interface IDeserializer
	{
		Object readObject(ObjectInputStream is)
		throws IOException, ClassNotFoundException;
	}
	
	public static class Deserializer implements IDeserializer
	{
		/**
		 * Need to have a empty constructor
		 */
		public Deserializer()
		{
		}
		
		public Object readObject(ObjectInputStream is)
			throws IOException, ClassNotFoundException
		{
			return is.readObject();
		}
		
	}
	
	/**
	 * the byte code of the Deserializer class, defined by each DynamicClassLoader itself
	 */
	private final static byte[] itsDeserializerClassByteCode;
	
	private static boolean classDebugOn()
	{
		return itsClassDebugOn && Log.debugOn();
	}
	
	static
	{
		// The bytes come from this class's own loader so each DynamicClassLoader can define a
		// private copy in loadClass. A read failure fails class initialization.
		String deserializerClzName = Deserializer.class.getName().replace('.', '/').concat(".class");
		InputStream is = DynamicClassLoader.class.getClassLoader().getResourceAsStream(deserializerClzName);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		byte[] readBuffer = new byte[1024];
		synchronized (bos)
		{
			try
			{
				int readCount = is.read(readBuffer);
				while (readCount >= 0)
				{
					bos.write(readBuffer, 0, readCount);
					readCount = is.read(readBuffer);
				}
			}
			catch (IOException e)
			{
				// should never happen
				throw new RuntimeException(e);
			}
			
			itsDeserializerClassByteCode = bos.toByteArray();
		}
	}
	
	
}
