package com.ixderio.io;

import java.io.OutputStream;

/**
 * Collects the bytes written as a hex dump: per line of 16 bytes, the offset, the bytes in hex and
 * the printable ASCII characters ('.' for the others). toString returns the dump, each line ending
 * with a newline.
 */
public class HexadecimalOutput extends OutputStream
{
	private static final int BYTES_PER_LINE = 16;
	private static final char HEX[] = "0123456789abcdef".toCharArray();

	private final StringBuilder itsDump = new StringBuilder();
	private final byte itsLine[] = new byte[BYTES_PER_LINE];
	private int itsLineCount;
	private long itsOffset;

	@Override
	public void write(int b)
	{
		itsLine[itsLineCount++] = (byte) b;
		if (itsLineCount == BYTES_PER_LINE)
			appendLine(itsDump);
	}

	@Override
	public void write(byte[] b, int off, int len)
	{
		for (int i = off; i < off + len; i++)
			write(b[i]);
	}

	@Override
	public String toString()
	{
		if (itsLineCount == 0)
			return itsDump.toString();
		StringBuilder aDump = new StringBuilder(itsDump);
		appendLine(aDump);
		return aDump.toString();
	}

	/**
	 * Appends the pending bytes as one line. A partial line is appended to a copy and stays pending.
	 */
	private void appendLine(StringBuilder theDump)
	{
		String aOffset = Long.toHexString(itsOffset);
		for (int i = aOffset.length(); i < 8; i++)
			theDump.append('0');
		theDump.append(aOffset).append(' ');
		for (int i = 0; i < BYTES_PER_LINE; i++)
		{
			if (i < itsLineCount)
				theDump.append(' ').append(HEX[(itsLine[i] >> 4) & 0xf]).append(HEX[itsLine[i] & 0xf]);
			else
				theDump.append("   ");
		}
		theDump.append("  |");
		for (int i = 0; i < itsLineCount; i++)
			theDump.append(itsLine[i] >= 0x20 && itsLine[i] < 0x7f ? (char) itsLine[i] : '.');
		theDump.append("|\n");
		if (theDump == itsDump)
		{
			itsOffset += itsLineCount;
			itsLineCount = 0;
		}
	}
}
