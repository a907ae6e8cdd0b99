package com.ixderio.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.LicenseMessages;
import com.ixderio.catalog.Message;
import com.ixderio.eventlog.ILogSink;
import com.ixderio.util.Shared;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence task through an API session, unlicensed as the product is without a key;
 * then the key parsing rules, with keys that are invalid by construction.
 */
public class LicenseTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	/** Well formed (alphabet, length) but its checksum does not match. */
	private static final String BAD_CHECKSUM = "JKLMN-PQR23-45678-9STUV-WXYZA-BCDEF";

	private static final List<String> itsLogged = new ArrayList<String>();

	private static ILicenseTask itsTask;

	private static final ILogSink itsSink = new ILogSink()
	{
		public void log(ILogContext theContext)
		{
			synchronized (itsLogged)
			{
				itsLogged.add(theContext.getMessage());
			}
		}
	};

	@BeforeClass
	public static void start()
		throws Exception
	{
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
		Log.add(itsSink);
		LicenseManager.init(ServerLicenseInfo.class);
		itsTask = APIFactory.sessionCreate("standard://").create(ILicenseTask.class);
	}

	@AfterClass
	public static void stop()
	{
		Log.remove(itsSink);
	}

	private static void assertRefused(Message msg, String args, ThrowingCall call)
	{
		try
		{
			call.run();
			fail("expected " + msg);
		}
		catch (APIException e)
		{
			assertSame(e.toString(), msg, e.message());
			StringBuilder b = new StringBuilder();
			for (Object a : (e.messageArgs() == null) ? new Object[0] : e.messageArgs())
				b.append(b.length() == 0 ? "" : "|").append(a);
			assertEquals(args, b.toString());
		}
		catch (Exception e)
		{
			throw new AssertionError(e);
		}
	}

	private interface ThrowingCall
	{
		void run() throws Exception;
	}

	@Test
	public void withoutAKeyTheProductIsUnlicensed()
		throws Exception
	{
		// comments and blank lines alone give no keys
		assertEquals(0, itsTask.parseLicenseText("# licences\n\n   # none yet\n").size());
		assertRefused(LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE, "3|ABCDE-1",
			() -> itsTask.parseLicenseText("# licences\n\n  abc-de1  \n"));
		assertRefused(LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE, "2|" + BAD_CHECKSUM,
			() -> itsTask.parseLicenseText("#\n" + BAD_CHECKSUM.toLowerCase() + "\n"));
		assertRefused(LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE, "2|JKLMN PQRST",
			() -> itsTask.parseLicenseText("\nJKLMN PQRST\n"));

		assertRefused(LicenseMessages.INVALID_LICENSE_X, BAD_CHECKSUM,
			() -> itsTask.updateLicenseKey(BAD_CHECKSUM));
		assertNull(itsTask.getLicenseInfo(BAD_CHECKSUM));

		assertFalse(itsTask.hasLicense());
		assertFalse(itsTask.isLicensed());
		assertTrue(itsTask.expiredLicense());
		assertFalse(itsTask.hasEnterpriseLicense());
		assertEquals(0, itsTask.getLicenseKeys().size());
		assertNull(itsTask.getRegisteredLicenseInfo());
		assertRefused(LicenseMessages.INVALID_LICENSE, "", () -> LicenseManager.getLicenseManager().hasValidLicense());

		// the manager's not-licensed entry, logged at once by init
		String expected = ProductInfo.getDisplayProductName() + " is not licensed.";
		for (int i = 0; i < 100; i++)
		{
			synchronized (itsLogged)
			{
				if (itsLogged.toString().contains(expected))
					return;
			}
			Thread.sleep(50);
		}
		fail(itsLogged.toString());
	}

	@Test
	public void keyAlphabetAndChecksum()
		throws Exception
	{
		// keys are reformatted in groups of five, upper case
		assertEquals("ABCDE-FGH", LicenseUtil.reformatLicenseKey("abc de-fgh"));
		// 0, 1, I and O are not in the alphabet; nor is anything past 'z'
		for (String key : new String[] { "JKLMN-0QRST", "JKLMN-PQRSI", "JKLMN-PQRS{", "JKLMN-PQRS\u00e9", "JKLMN" })
		{
			assertRefused(LicenseMessages.INVALID_KEY_SYNTAX, key,
				() -> AbstractLicenseTextParser.validateLicenseKeyAndGetBitSet(key, ""));
		}
		assertRefused(LicenseMessages.INVALID_KEY_SYNTAX_AT_LINE, "7|" + BAD_CHECKSUM,
			() -> AbstractLicenseTextParser.validateLicenseKeyAndGetBitSet(BAD_CHECKSUM, "7"));
		try
		{
			LicenseUtil.parseLicenseKey(BAD_CHECKSUM);
			fail();
		}
		catch (LicenseUtil.InvalidLicenseException e)
		{
			// the checksum does not match
		}
	}

	/** Bits as a key would carry them: type, evaluation expiry (days), enterprise flag. */
	private static boolean[] bits(int type, long expiryDays, boolean enterprise)
	{
		boolean[] b = new boolean[LicenseServerBits.KEY_TOTAL_SIZE];
		LicenseUtil.storeNumber(type, b, LicenseCommonBits.LICENSE_TYPE_BIT, LicenseCommonBits.LICENSE_TYPE_SIZE);
		LicenseUtil.storeNumber(expiryDays, b, LicenseCommonBits.EVAL_EXPIRATION_DATE_BIT, LicenseCommonBits.EVAL_EXPIRATION_DATE_SIZE);
		LicenseUtil.storeBoolean(enterprise, b, LicenseCommonBits.ENTERPRISE_LICENSE_BIT);
		return b;
	}

	private static LicenseInfo info(boolean[] bits)
	{
		LicenseInfo li = new ServerLicenseInfo();
		assertTrue(li.decodeAndValidateLicenseProperties(bits));
		return li;
	}

	@Test
	public void expiryAndLicenseTypes()
		throws Exception
	{
		// an evaluation whose day is long past has expired; a permanent one never expires
		LicenseInfo old = info(bits(LicenseCommonBits.LICENSE_TYPE_SERVER, 10, false));
		assertTrue(old.isEvaluation());
		assertTrue(old.isExpired());
		assertRefused(LicenseMessages.EXPIRED_LICENSE_SHORT, "", () -> LicenseManager.isValidLicense(old));
		LicenseInfo permanent = info(bits(LicenseCommonBits.LICENSE_TYPE_SERVER, 0, false));
		assertFalse(permanent.isEvaluation());
		assertFalse(permanent.isExpired());
		assertRefused(LicenseMessages.INVALID_LICENSE, "", () -> LicenseManager.isValidLicense(null));

		// a later layout version is not read
		boolean[] v1 = bits(LicenseCommonBits.LICENSE_TYPE_SERVER, 0, false);
		LicenseUtil.storeNumber(1, v1, LicenseCommonBits.VERSION_BIT, LicenseCommonBits.VERSION_SIZE);
		assertFalse(new ServerLicenseInfo().decodeAndValidateLicenseProperties(v1));

		// keys match by type and enterprise flag only
		assertTrue(old.licenseMatch(permanent));
		assertFalse(permanent.licenseMatch(info(bits(LicenseCommonBits.LICENSE_TYPE_FLEX_POINT, 0, false))));
		assertFalse(permanent.licenseMatch(info(bits(LicenseCommonBits.LICENSE_TYPE_SERVER, 0, true))));

		// server keys and managed keys; any other type is neither
		assertTrue(AbstractLicenseTextParser.isServerTypeLicense(LicenseCommonBits.LICENSE_TYPE_SERVER));
		assertTrue(AbstractLicenseTextParser.isManagedTypeLicense(LicenseCommonBits.LICENSE_TYPE_OP_VIS_POINT));
		assertFalse(AbstractLicenseTextParser.isServerTypeLicense(3));
		assertFalse(AbstractLicenseTextParser.isManagedTypeLicense(3));

		// keys that do not decode never count as a mismatch
		List<String> keys = new ArrayList<String>();
		keys.add(BAD_CHECKSUM);
		keys.add("JKLMN-PQRST");
		assertTrue(LicenseManager.getLicenseManager().licenseKeysMatch(keys));
	}
}
