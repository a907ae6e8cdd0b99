/*
 * Stores SMTP settings through ISmtpServerTask and sends test mails to an in-process GreenMail
 * server listening on dynamic plain and SSL ports, then checks the settings' validation rules.
 * start() loads a config manager in a temporary directory, points the JVM trust store at
 * GreenMail's certificate store, and starts the server before it opens the API session. The tests
 * share one stored SMTP configuration, and smtpSettingsRules deletes it at the end, so each test
 * stores its own configuration before it reads one.
 */
package com.ixderio.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixderio.APIException;
import com.ixderio.APIFactory;
import com.ixderio.APIInvalidParamException;
import com.ixderio.APIValidateException;
import com.ixderio.ProductInfo;
import com.ixderio.alert.plugin.IEmailMessage;
import com.ixderio.catalog.MailMessages;
import com.ixderio.util.Shared;

import java.io.File;
import java.nio.file.Files;

import jakarta.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The SMTP settings through an API session, and a test mail to an SMTP server on this
 * machine; then the SMTP settings rules.
 */
public class SmtpTest
{
	@ClassRule
	public static TemporaryFolder itsDir = new TemporaryFolder();

	private static GreenMail itsServer;

	private static ISmtpServerTask itsTask;

	@BeforeClass
	public static void start()
		throws Exception
	{
		System.setProperty("com.ixderio.ConfigDir", itsDir.getRoot().getPath());
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		Shared.designConfigMgr().load();
		// the SSL server's certificate, from GreenMail's key store, is trusted
		File trustStore = new File(itsDir.getRoot(), "greenmail.p12");
		// The store is copied from the library's class path resource to a file, because the trust
		// store property takes a file path.
		Files.copy(GreenMail.class.getResourceAsStream("/greenmail.p12"), trustStore.toPath());
		// These properties are JVM-wide and are set before the SSL send, so the handshake accepts
		// GreenMail's certificate.
		System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		// Dynamic ports avoid clashes with the standard ones; the tests read the actual ports back
		// through getSmtp and getSmtps.
		itsServer = new GreenMail(new ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.SMTPS.dynamicPort() });
		itsServer.start();
		itsTask = APIFactory.sessionCreate("standard://").create(ISmtpServerTask.class);
	}

	@AfterClass
	public static void stop()
	{
		itsServer.stop();
	}

	private static SmtpServer server(String host, Integer port)
		throws APIException
	{
		SmtpServer s = new SmtpServer();
		// Every server built here carries the one fixed key ID, the only one the task accepts.
		s.setKeyID(SmtpServer.KEY_ID);
		s.setHostName(host);
		s.setPort(port);
		s.setSenderEmail("product@example.com");
		return s;
	}

	/**
	 * msg is either an exception class, compared with the thrown class, or a catalog message,
	 * compared by identity with e.message(); any non-API exception becomes an AssertionError.
	 */
	private static void assertRefused(Object msg, ThrowingCall call)
	{
		try
		{
			call.run();
			fail("expected " + msg);
		}
		catch (APIException e)
		{
			if (msg instanceof Class)
				assertSame(e.toString(), msg, e.getClass());
			else
				assertSame(e.toString(), msg, e.message());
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
	public void settingsRoundTripAndATestMailIsDelivered()
		throws Exception
	{
		// Port 0 is stored as the default SMTP port, as the lines below read back.
		itsTask.updateSmtpConfiguration(server("localhost", Integer.valueOf(0)));
		SmtpServer stored = itsTask.getSmtpConfiguration();
		assertEquals("localhost", stored.getHostName());
		assertEquals(Integer.valueOf(SmtpServer.DEFAULT_SMTP_PORT), stored.getPort());
		assertEquals("product@example.com", stored.getSenderEmail());

		SmtpServer s = server("localhost", Integer.valueOf(itsServer.getSmtp().getPort()));
		// Two recipients separated by a semicolon give two deliveries, so the wait is for 2
		// messages.
		itsTask.testSmtpConfiguration(s, "admin@localhost; ops@localhost", "Test mail", "It works.");
		assertTrue(itsServer.waitForIncomingEmail(10000, 2));
		MimeMessage m = itsServer.getReceivedMessages()[0];
		assertEquals("Test mail", m.getSubject());
		assertEquals("product@example.com", m.getFrom()[0].toString());
		assertEquals("It works.", GreenMailUtil.getBody(m).trim());

		// and over SSL
		SmtpServer ssl = server("localhost", Integer.valueOf(itsServer.getSmtps().getPort()));
		ssl.setRequiresSSL(Boolean.TRUE);
		itsTask.testSmtpConfiguration(ssl, "admin@localhost", "Test mail", "Over SSL.");
		// GreenMail counts every message it has received, so 3 means the two plain deliveries plus
		// this one.
		assertTrue(itsServer.waitForIncomingEmail(10000, 3));
	}

	@Test
	public void smtpSettingsRules()
		throws Exception
	{
		// without a port, SSL picks 465
		SmtpServer ssl = server("localhost", null);
		ssl.setRequiresSSL(Boolean.TRUE);
		itsTask.updateSmtpConfiguration(ssl);
		// With SSL on and no port given, the default SSL port is stored.
		assertEquals(Integer.valueOf(SmtpServer.DEFAULT_SMTP_SSL_PORT), itsTask.getSmtpConfiguration().getPort());
		// a port given is kept
		itsTask.updateSmtpConfiguration(server("localhost", Integer.valueOf(2525)));
		assertEquals(Integer.valueOf(2525), itsTask.getSmtpConfiguration().getPort());

		// only the one SMTP server object
		SmtpServer other = server("localhost", Integer.valueOf(25));
		// Any key ID other than SmtpServer.KEY_ID is refused with APIInvalidParamException.
		other.setKeyID("Config.Other");
		assertRefused(APIInvalidParamException.class, () -> itsTask.updateSmtpConfiguration(other));

		// the test mail needs a recipient, an enabled and valid server
		int port = itsServer.getSmtp().getPort();
		// An empty recipient list is refused before any mail is sent.
		assertRefused(MailMessages.NO_SMTP_RECIPIENT,
			() -> itsTask.testSmtpConfiguration(server("localhost", Integer.valueOf(port)), "", "s", "t"));
		SmtpServer off = server("localhost", Integer.valueOf(port));
		off.setIsDisabled(Boolean.TRUE);
		assertRefused(MailMessages.SMTP_SERVER_DISABLED, () -> itsTask.testSmtpConfiguration(off, "a@localhost", "s", "t"));
		// An empty host name, and below it a sender that is not an address, both fail validation.
		assertRefused(APIValidateException.class,
			() -> itsTask.testSmtpConfiguration(server("", Integer.valueOf(port)), "a@localhost", "s", "t"));
		SmtpServer noSender = server("localhost", Integer.valueOf(port));
		noSender.setSenderEmail("not an address");
		assertRefused(APIValidateException.class, () -> itsTask.testSmtpConfiguration(noSender, "a@localhost", "s", "t"));

		// a message sent through the product's own server needs one to be configured
		Shared.designConfigMgr().delete(SmtpServer.KEY_ID);
		assertNull(itsTask.getSmtpConfiguration());
		IEmailMessage mail = MailService.newEmailMessage();
		mail.setTo("a@localhost");
		assertRefused(MailMessages.NO_SMTP_SERVER, () -> mail.send());
	}
}
