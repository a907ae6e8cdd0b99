package com.ixderio.io;

import java.io.ByteArrayOutputStream;

/**
 * In-memory byte output whose content can be handed over without a copy when the buffer is
 * exactly full.
 */
public class ChunkByteArrayOutputStream extends ByteArrayOutputStream
{
	public ChunkByteArrayOutputStream()
	{
		super();
	}

	public ChunkByteArrayOutputStream(int theInitialSize)
	{
		super(theInitialSize);
	}

	/**
	 * Returns the content and empties this stream; the returned array is no longer shared with it.
	 */
	public synchronized byte[] tranferContent()
	{
		byte[] aContent = count == buf.length ? buf : toByteArray();
		buf = new byte[0];
		count = 0;
		return aContent;
	}
}
