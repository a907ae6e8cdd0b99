package com.ixderio.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixderio.ami.StreamHelper;
import com.ixderio.util.B64Code;
import com.ixderio.util.UBCacheJDK14;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * Rules of the small io/util pieces that the remote API (J14), the encrypted strings and the SQL
 * statement and record set caches rest on.
 */
public class StreamAndCodecTest
{
	@Test
	public void base64EncodesBasicCredentialsAndRoundTripsEveryByte()
	{
		assertEquals("QWxhZGRpbjpvcGVuIHNlc2FtZQ==", B64Code.encode("Aladdin:open sesame"));
		byte[] aAll = new byte[256];
		for (int i = 0; i < aAll.length; i++)
			aAll[i] = (byte) i;
		assertArrayEquals(aAll, B64Code.decode(B64Code.encode(aAll)));
	}

	@Test
	public void streamHelperReadsBackWhatItWrote() throws Exception
	{
		ByteArrayOutputStream aOut = new ByteArrayOutputStream();
		StreamHelper.writeObject(aOut, new Object[] { "task", "op", new byte[] { 1, 2 } });
		Object[] aRead = (Object[]) StreamHelper.readObject(new ByteArrayInputStream(aOut.toByteArray()));
		assertEquals(Arrays.asList("task", "op"), Arrays.asList(aRead[0], aRead[1]));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) aRead[2]);
	}

	@Test
	public void boundedCacheEvictsLeastRecentlyUsedThroughHook()
	{
		final StringBuilder aEvicted = new StringBuilder();
		UBCacheJDK14 aCache = new UBCacheJDK14(2, 2)
		{
			@Override
			protected void removeEntry(Map.Entry eldest)
			{
				aEvicted.append(eldest.getKey());
			}
		};
		aCache.put("a", "1");
		aCache.put("b", "2");
		aCache.get("a");
		aCache.put("c", "3");
		assertEquals("b", aEvicted.toString());
		assertEquals(2, aCache.size());
	}
}
