package com.ixderio.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Passes the input through and copies every byte read to a snoop output; toString returns the
 * snoop output's toString.
 */
public class SnoopInputStream extends FilterInputStream
{
	private final OutputStream itsSnoop;

	public SnoopInputStream(InputStream theInput, OutputStream theSnoop)
	{
		super(theInput);
		itsSnoop = theSnoop;
	}

	@Override
	public int read() throws IOException
	{
		int b = super.read();
		if (b >= 0)
			itsSnoop.write(b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		int n = super.read(b, off, len);
		if (n > 0)
			itsSnoop.write(b, off, n);
		return n;
	}

	@Override
	public String toString()
	{
		return itsSnoop.toString();
	}
}
