package com.ixderio.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Collects bytes and shows them the way that suits them: toString gives them as UTF-8 text when
 * they hold no control characters but tab, CR and LF, else as a hex dump.
 */
public class AdaptativeOutput extends ByteArrayOutputStream
{
	@Override
	public synchronized String toString()
	{
		for (int i = 0; i < count; i++)
		{
			int b = buf[i] & 0xff;
			if ((b < 0x20 && b != '\t' && b != '\r' && b != '\n') || b == 0x7f)
			{
				HexadecimalOutput aHex = new HexadecimalOutput();
				aHex.write(buf, 0, count);
				return aHex.toString();
			}
		}
		return new String(buf, 0, count, StandardCharsets.UTF_8);
	}
}
