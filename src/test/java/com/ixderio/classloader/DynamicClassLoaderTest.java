/*
 * Each test works in a configuration directory inside a temporary folder: the class setup points
 * the product there, loads the design configuration and initialises DynamicClassLoader before any
 * test stores objects. The first test stores the bytes of the jar that holds the Derby embedded
 * driver as a JarContent, lists it in a DynamicClassLoaderEnvironment and attaches that to a
 * DBConfig. SqlConnectionPool.loadDriver must then return a driver whose class came from a
 * DynamicClassLoader, and that driver must answer a query. It must also reuse that loader until
 * the stored jar changes. The second test names the same jar by its file URL as a class path and
 * loads the driver class through DynamicClassLoader.create.
 */
package com.ixderio.classloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ixderio.APIFactory;
import com.ixderio.ProductInfo;
import com.ixderio.config.Blob;
import com.ixderio.config.IConfigMgr;
import com.ixderio.sql.DBConfig;
import com.ixderio.sql.DBFunctionalityType;
import com.ixderio.sql.SqlConnectionPool;
import com.ixderio.util.Shared;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.ResultSet;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A JDBC driver jar stored as a JarContent object serves the DBConfig whose class loader
 * environment names it.
 */
public class DynamicClassLoaderTest
{
	/**
	 * Created before start runs and removed after the last test; it is both the configuration
	 * directory and Derby's home.
	 */
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * This class name is resolved both on the test class path and through the dynamic loader, and
	 * the two copies are compared.
	 */
	private static final String DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

	@BeforeClass
	public static void start() throws Exception
	{
		// The configuration directory points at the temporary folder before anything is loaded.
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
		// Initialised once for the class, after the design configuration has loaded.
		DynamicClassLoader.init();
	}

	@Test
	public void aDriverJarStoredAsJarContentServesItsDBConfig() throws Exception
	{
		IConfigMgr aMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		// Reads the whole jar the driver class came from; forName with false finds the class
		// without running its static initialiser, and toURI turns the code source URL into a path.
		byte[] theJar = Files.readAllBytes(Paths.get(
			Class.forName(DRIVER, false, DynamicClassLoaderTest.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation().toURI()));
		JarContent aJar = new JarContent();
		aJar.setKeyID("DynamicClassLoaderTest-jar");
		aJar.setKeyName("derby.jar");
		aJar.setName("derby.jar");
		aJar.setData(new Blob(theJar));
		aMgr.set(aJar);
		DynamicClassLoaderEnvironment anEnv = new DynamicClassLoaderEnvironment();
		anEnv.setKeyID("DynamicClassLoaderTest-env");
		anEnv.setKeyName("derby");
		anEnv.setJars(new JarContent.VectorOf());
		// The environment lists the jar as fetched back from the manager by key, not the local
		// object that was stored.
		anEnv.getJars().add(aMgr.get("DynamicClassLoaderTest-jar"));
		aMgr.set(anEnv);
		DBConfig aConfig = new DBConfig();
		aConfig.setKeyID("DynamicClassLoaderTest-db");
		aConfig.setKeyName("derby");
		aConfig.setDBFunctionalityType(DBFunctionalityType.OTHER);
		aConfig.setUseDefault(Boolean.FALSE);
		aConfig.setJdbcDriverClass(DRIVER);
		aConfig.setConnectionUrl("jdbc:derby:memory:DynamicClassLoaderTest;create=true");
		// The environment is also fetched back from the manager before the DBConfig refers to it.
		aConfig.setClassLoaderEnv((DynamicClassLoaderEnvironment) aMgr.get("DynamicClassLoaderTest-env"));
		aMgr.set(aConfig);

		// Reloads the DBConfig, so loadDriver works from the stored object and its environment
		// reference.
		aConfig = aMgr.get("DynamicClassLoaderTest-db");
		// The second engine writes its log beside the test's configuration.
		System.setProperty("derby.system.home", itsDir.getRoot().getPath());
		Driver aDriver = SqlConnectionPool.loadDriver(aConfig);
		assertTrue(aDriver.getClass().getClassLoader() instanceof DynamicClassLoader);
		// Not the class-path copy: the dynamic loader defined its own class of the same name
		// instead of delegating to the test's loader.
		assertNotSame(Class.forName(DRIVER, false, DynamicClassLoaderTest.class.getClassLoader()), aDriver.getClass());
		Connection aConnection = aDriver.connect(aConfig.getConnectionUrl(), new Properties());
		try
		{
			// "values 27" is a query without a table that yields one row holding 27.
			ResultSet aResult = aConnection.createStatement().executeQuery("values 27");
			aResult.next();
			assertEquals(27, aResult.getInt(1));
		}
		finally
		{
			aConnection.close();
			// Cleared in finally, so later tests in this JVM don't inherit the Derby home.
			System.clearProperty("derby.system.home");
		}

		// The loader is kept for the environment until a jar it was built from changes.
		ClassLoader aLoader = aDriver.getClass().getClassLoader();
		// With nothing changed, a second lookup returns a driver from the same loader.
		assertSame(aLoader, SqlConnectionPool.loadDriver(aConfig).getClass().getClassLoader());
		aJar = aMgr.get("DynamicClassLoaderTest-jar");
		// Renaming the jar and storing it again is the change that must lead to a new loader.
		aJar.setName("derby-2.jar");
		aMgr.set(aJar);
		// The new loader doesn't appear at once: the loop polls every 100 ms for up to 20 seconds,
		// about 200 polls, and the assert below fails if the old loader is still in use then.
		long anEnd = System.currentTimeMillis() + 20000;
		while (SqlConnectionPool.loadDriver(aConfig).getClass().getClassLoader() == aLoader && System.currentTimeMillis() < anEnd)
			Thread.sleep(100);
		assertNotSame(aLoader, SqlConnectionPool.loadDriver(aConfig).getClass().getClassLoader());
	}

	@Test
	public void aDriverJarNamedByAFileUrlOnTheClassPathIsLoaded() throws Exception
	{
		IConfigMgr aMgr = (IConfigMgr) APIFactory.standardCreate(IConfigMgr.class);
		// The code source of a jar is a "file:/..." URL, an absolute path on Unix.
		String aJarUrl = Class.forName(DRIVER, false, DynamicClassLoaderTest.class.getClassLoader()).getProtectionDomain().getCodeSource().getLocation().toString();
		DynamicClassLoaderEnvironment anEnv = new DynamicClassLoaderEnvironment();
		anEnv.setKeyID("DynamicClassLoaderTest-file-env");
		anEnv.setKeyName("derby-file");
		// A class path string is used here instead of a list of stored jar objects.
		anEnv.setClassPath(aJarUrl);
		aMgr.set(anEnv);
		// The loader is built straight from the stored environment, without any DBConfig; the
		// class it returns must also have been defined by a DynamicClassLoader.
		ClassLoader aLoader = DynamicClassLoader.create((DynamicClassLoaderEnvironment) aMgr.get("DynamicClassLoaderTest-file-env"));
		assertTrue(Class.forName(DRIVER, false, aLoader).getClassLoader() instanceof DynamicClassLoader);
	}
}
