package com.ixderio.io;

import java.io.StringWriter;

/**
 * Character output collected in memory; toString returns what was written.
 */
public class ChunkStringWriter extends StringWriter
{
	public ChunkStringWriter(int theInitialSize)
	{
		super(theInitialSize);
	}
}
