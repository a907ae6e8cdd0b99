/*
 * Creates the product info task through a standard session, with the configuration in a temporary
 * folder, then checks the version, the details texts and the host names against this machine. The
 * summary details must leave out the hardware information that the full details include.
 */
package com.ixderio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ixderio.util.Shared;

import java.io.File;
import java.net.InetAddress;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The product info task through an API session reports this machine's facts.
 */
public class ProductInfoTaskTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	@Test
	public void versionDetailsAndHostNames()
		throws Exception
	{
		// The config directory and the product name are set before the load and the session,
		// because the version name and the Config line are checked against them.
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
		IProductInfoTask task = APIFactory.sessionCreate("standard://").create(IProductInfoTask.class);

		ProductVersion v = task.getVersion();
		assertEquals(ProductInfo.PRODUCT_NAME_LGS, v.Name);
		assertEquals(ProductInfo.getProductVersion(), v.Version);
		assertNotNull(v.MemberID);
		// A second call returns the same member ID, so the ID stays fixed from one call to the
		// next.
		assertEquals(v.MemberID, task.getVersion().MemberID);

		String details = task.getDetails();
		assertTrue(details, details.contains("General Information"));
		assertTrue(details, details.contains("Config: " + ProductInfo.getConfigDir()));
		assertTrue(details, details.contains("Current directory: " + new File(".").getCanonicalPath()));
		assertFalse(details, details.contains("Hardware information"));
		String full = task.getFullDetails(true);
		assertTrue(full, full.contains("IP Settings"));
		assertTrue(full, full.contains("Hardware information"));

		VectorOfString names = task.getAllHostNames();
		// The local host name must be among the names returned; any other entries in the list are
		// not checked.
		assertTrue(names.toString(), names.contains(InetAddress.getLocalHost().getHostName()));
	}
}
