/*
 * Checks that IOUtil.copyFile and IOUtil.renameTo each throw APIException when the source file
 * does not exist, and that neither call touches the destination: no copy is created, and an
 * existing file keeps its content.
 */
package com.ixderio.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.ixderio.APIException;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copying and renaming files when the source is missing.
 */
public class IOUtilTest
{
	@Rule
	public TemporaryFolder itsDir = new TemporaryFolder();

	@Test
	public void aMissingSourceLeavesTheDestinationAsItWas() throws Exception
	{
		File aMissing = new File(itsDir.getRoot(), "missing");
		File aCopy = new File(itsDir.getRoot(), "copy");
		try
		{
			IOUtil.copyFile(aMissing.getPath(), aCopy.getPath(), false);
			fail();
		}
		catch (APIException expected)
		{
		}
		assertFalse(aCopy.exists());

		File aKept = itsDir.newFile("kept");
		Files.write(aKept.toPath(), "data".getBytes("UTF-8"));
		try
		{
			// The destination exists and holds "data"; after the failed rename it must still hold
			// exactly that.
			IOUtil.renameTo(aMissing, aKept, true);
			fail();
		}
		catch (APIException expected)
		{
		}
		assertEquals("data", new String(Files.readAllBytes(aKept.toPath()), "UTF-8"));
	}
}
