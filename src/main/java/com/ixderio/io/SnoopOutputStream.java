package com.ixderio.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes the output through and copies every byte written to a snoop output; toString returns the
 * snoop output's toString.
 */
public class SnoopOutputStream extends FilterOutputStream
{
	private final OutputStream itsSnoop;

	public SnoopOutputStream(OutputStream theOutput, OutputStream theSnoop)
	{
		super(theOutput);
		itsSnoop = theSnoop;
	}

	@Override
	public void write(int b) throws IOException
	{
		out.write(b);
		itsSnoop.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		out.write(b, off, len);
		itsSnoop.write(b, off, len);
	}

	@Override
	public String toString()
	{
		return itsSnoop.toString();
	}
}
