/*
 * Runs the sample data command-line program once per call, each time in a new JVM whose ConfigDir
 * is this test's temporary folder, so every run reads the configuration the previous run saved.
 * run builds the java command from the current JVM's home and class path, gives the child no
 * input, collects its combined output and checks its exit code. The single test adds, links, shows
 * and deletes in that order, and each step relies on the state the earlier runs left.
 */
package com.ixderio.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * The sample data CLI run as its README command lines run it, each run in its own JVM on the
 * configuration the run before saved.
 */
public class SampleDataCliTest
{
	/**
	 * A fresh folder for each test method, deleted afterwards; it becomes the configuration
	 * directory of every child JVM.
	 */
	@Rule
	public TemporaryFolder itsDir = new TemporaryFolder();

	/**
	 * Returns the child's stdout and stderr as one text and fails the test, showing that text,
	 * when the exit code differs from anExitCode.
	 */
	private String run(int anExitCode, String... theArgs) throws Exception
	{
		// Test.class is the same package's Test class, not JUnit's annotation, which is why the
		// test method spells out @org.junit.Test.
		List<String> aCommand = new ArrayList<String>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"--add-exports", "java.base/sun.net=ALL-UNNAMED",
			"--add-exports", "java.base/jdk.internal.loader=ALL-UNNAMED",
			"--add-opens", "java.base/java.lang=ALL-UNNAMED",
			"--add-opens", "java.base/java.util=ALL-UNNAMED",
			"-cp", System.getProperty("java.class.path"),
			"-Dcom.ixderio.ConfigDir=" + itsDir.getRoot().getPath(),
			Test.class.getName()));
		aCommand.addAll(Arrays.asList(theArgs));
		Process aProcess = new ProcessBuilder(aCommand).redirectErrorStream(true).start();
		// Closing stdin at once gives the child end of input if it reads any.
		aProcess.getOutputStream().close();
		// The output is read to its end before waitFor, so the child can't stall on a full pipe.
		String anOutput = new String(aProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(anOutput, anExitCode, aProcess.waitFor());
		return anOutput;
	}

	@org.junit.Test
	public void eachRunWorksOnWhatThePreviousRunSaved() throws Exception
	{
		run(0, "a", "k1", "first", "some text");
		run(0, "a", "k2", "second", "other");
		run(0, "c", "first", "0", "second");
		run(0, "l", "first", "second");
		assertTrue(new File(itsDir.getRoot(), "IxderioServer.xml").isFile());

		// The fields follow the header checked below (name - text; colors; friend; parents;
		// children; oneRef; manyRefs), so first has friend second and child second, and second has
		// friend first and parent first.
		String anOutput = run(0, "s");
		assertTrue(anOutput, anOutput.contains("first - some text; ; second; ; second, ; ; "));
		assertTrue(anOutput, anOutput.contains("second - other; ; first; first, ; ; ; "));

		anOutput = run(0, "d", "second");
		// The change stamp differs per run, so the expected tail copies it from the output: the
		// text between the last "Change Stamp: " (14 characters) and the next "\n---"; first
		// stays, with its links to second gone.
		assertTrue(anOutput, anOutput.endsWith("All Items\nChange Stamp: " + anOutput.substring(anOutput.lastIndexOf("Change Stamp: ") + 14, anOutput.lastIndexOf("\n---")) + "\n--------- name - text; colors; friend; parents; children; oneRef; manyRefs ---------\nfirst - some text; ; ; ; ; ; \n\n"));

		// A missing argument for a gives exit code 1 and the usage text.
		assertTrue(run(1, "a", "k3").contains("usage:"));
	}
}
