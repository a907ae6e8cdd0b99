/*
 * Each test runs one of the tools BaseDataSchema, BaseDataValidator or ConfigAnalysis through run.
 * run starts a new JVM with the test's class path and a fixed set of module flags, stores the
 * combined stdout and stderr in itsOut, and returns the exit code. write creates the input files
 * in the test's temporary folder. The tests check exit code 0, 254 when the validator's report
 * counts errors, and 255 for an unknown class or a switch without its value, together with the
 * text the tool printed or wrote.
 */
package com.ixderio.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The model tools run as their README command lines run them, in their own JVM.
 */
public class ConfigToolsTest
{
	/**
	 * A Rule rather than a ClassRule, so every test method gets a fresh folder.
	 */
	@Rule
	public TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * Set by run to the output of the most recent tool run.
	 */
	private String itsOut;

	/** Runs a main class in a new JVM; returns its exit code, its output in itsOut. */
	private int run(String stdin, String mainClass, String... args)
		throws Exception
	{
		// Every run gets the same exports and opens flags, then the class path, the main class and
		// finally the tool's own arguments.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.net=ALL-UNNAMED",
			"--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang=ALL-UNNAMED",
			"--add-opens", "java.base/java.util=ALL-UNNAMED",
			"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		// stderr is merged into stdout, so one stream holds all output; it is read to its end
		// before waitFor.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		// With a file, stdin comes from it; with none, stdin is closed at once, so the tool sees
		// end of input.
		if (stdin != null)
			pb.redirectInput(new File(stdin));
		Process p = pb.start();
		if (stdin == null)
			p.getOutputStream().close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		in.transferTo(out);
		// The output is decoded as UTF-8.
		itsOut = out.toString(StandardCharsets.UTF_8.name());
		return p.waitFor();
	}

	private File write(String name, String text)
		throws Exception
	{
		File f = new File(itsDir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void schemaGeneratorWritesTheSchemaOfTheListedClasses()
		throws Exception
	{
		// The class list names one class per line.
		File list = write("classes.txt", "com.ixderio.test.TestData\ncom.ixderio.mail.SmtpServer\n");
		File xml = new File(itsDir.getRoot(), "schema.xml");
		assertEquals(itsOut, 0, run(null, "com.ixderio.config.BaseDataSchema", list.getPath(), xml.getPath()));
		assertTrue(itsOut, itsOut.contains("Searching for com.ixderio.test.TestData..."));
		assertTrue(itsOut, itsOut.contains("com.ixderio.test.TestData extends com.ixderio.config.BaseData"));
		String schema = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
		assertTrue(schema, schema.startsWith("<schema>"));
		assertTrue(schema, schema.contains("com.ixderio.mail.SmtpServer"));
	}

	@Test
	public void schemaGeneratorRejectsAnUnknownClass()
		throws Exception
	{
		File list = write("classes.txt", "com.ixderio.test.NoSuchData\n");
		File xml = new File(itsDir.getRoot(), "schema.xml");
		// An unknown class gives exit code 255, and the output names the class and holds no
		// schema.
		assertEquals(itsOut, 255, run(null, "com.ixderio.config.BaseDataSchema", list.getPath(), xml.getPath()));
		assertTrue(itsOut, itsOut.contains("com.ixderio.test.NoSuchData"));
		assertFalse(itsOut, itsOut.contains("<schema>"));
	}

	@Test
	public void validatorReportsTheSampleModel()
		throws Exception
	{
		// The list includes a blank line, and a further class is named on the command line after
		// the -in list.
		File list = write("classes.txt", "com.ixderio.test.TestData\n\ncom.ixderio.test.TestDataSub1\n");
		int rc = run(null, "com.ixderio.config.BaseDataValidator", "-in", list.getPath(), "com.ixderio.test.TestDataSub2");
		assertTrue(itsOut, itsOut.contains("Validate complete -- "));
		boolean errors = !itsOut.contains("Validate complete -- 0 errors");
		// The exit code follows the report: 254 if the error count is not zero, otherwise 0.
		assertEquals(itsOut, errors ? 254 : 0, rc);
	}

	@Test
	public void validatorSwitchesAndTheirErrors()
		throws Exception
	{
		// a switch without its value
		assertEquals(255, run(null, "com.ixderio.config.BaseDataValidator", "com.ixderio.test.TestData", "-level"));
		// A switch given without its value gives exit code 255 and this message.
		assertTrue(itsOut, itsOut.contains("Missing filename argument to switch -level"));

		// -out takes the report; -issues saves the errors, which -knownIssues then filters out
		File out = new File(itsDir.getRoot(), "report.txt");
		File issues = new File(itsDir.getRoot(), "issues.xml");
		// With -out, the report goes to the file instead of stdout, as the two assertions below
		// check.
		int rc = run(null, "com.ixderio.config.BaseDataValidator", "-level", "2", "-out", out.getPath(),
			"-issues", issues.getPath(), "com.ixderio.test.TestData", "com.ixderio.mail.SmtpServer");
		String report = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue(report, report.contains("Validate complete -- "));
		assertFalse(itsOut, itsOut.contains("Validate complete -- "));
		// If errors were found, the issues file must exist, and a rerun that filters them out with
		// -knownIssues must exit 0 and report no errors.
		if (rc == 254)
		{
			assertTrue(issues.exists());
			assertEquals(itsOut, 0, run(null, "com.ixderio.config.BaseDataValidator", "-knownIssues", issues.getPath(),
				"com.ixderio.test.TestData", "com.ixderio.mail.SmtpServer"));
			assertTrue(itsOut, itsOut.contains("Validate complete -- 0 errors"));
		}
		else
		{
			assertEquals(report, 0, rc);
		}
	}

	@Test
	public void configAnalysisCountsTheSavedObjects()
		throws Exception
	{
		// as the configuration manager saves it
		File cfg = write("config.xml", "<?xml version='1.0' encoding='UTF-8' ?>\n<ConfigMgr ProductName='IxderioServer'>\n"
			+ "<com.ixderio.test.TestData key=\"a\" name=\"red\" direct='true'><text>x</text>"
			+ "<children><item keyID='b'/><item keyID='c'/></children></com.ixderio.test.TestData>\n"
			+ "<com.ixderio.test.TestData key=\"b\" name=\"blue\" direct='true'><text>y</text></com.ixderio.test.TestData>\n"
			+ "<com.ixderio.mail.SmtpServer key=\"Config.SmtpServer\" direct='true'><port>25</port></com.ixderio.mail.SmtpServer>\n"
			+ "</ConfigMgr>\n");
		// The configuration file is fed to the tool as stdin, with no arguments.
		assertEquals(itsOut, 0, run(cfg.getPath(), "com.ixderio.config.ConfigAnalysis"));
		assertTrue(itsOut, itsOut.contains("(0) Nodes"));
		assertTrue(itsOut, itsOut.contains("(2) com.ixderio.test.TestData"));
		assertTrue(itsOut, itsOut.contains("(1) com.ixderio.mail.SmtpServer"));
		// The output gives a count per class, and TestData, with two objects, is listed before
		// SmtpServer, with one.
		assertTrue(itsOut, itsOut.indexOf("(2) com.ixderio.test.TestData") < itsOut.indexOf("(1) com.ixderio.mail.SmtpServer"));
	}
}
