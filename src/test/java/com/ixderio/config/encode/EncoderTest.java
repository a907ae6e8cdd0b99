/*
 * Checks that objects written by Encoder come back the same through Decoder. The roundTrip helper
 * writes an object into an Encoder with a size of 256, takes its text with toString, and reads
 * that text back through a Decoder on a StringReader. Sample has one public field of each kind
 * Encoder writes. The edge values include Long.MIN_VALUE, negative zero, escape characters in
 * text, nulls inside arrays and lists, a time zone, and a field that points back to its own
 * object. The tests compare the decoded objects field by field. They check that shared and cyclic
 * references decode to the same instance, with and without setDetectRefs. They also check that
 * Encoder.main prints its Test1 object.
 */
package com.ixderio.config.encode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ixderio.VectorOfString;
import com.ixderio.config.EncryptedString;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The Encoder's round trip through the Decoder.
 */
public class EncoderTest
{
	/** Fields of every kind the Encoder writes. */
	public static class Sample
	{
		public boolean itsBoolean = true;
		public char itsChar = '\n';
		public byte itsByte = -7;
		public short itsShort = 1234;
		public int itsInt = -123456789;
		public long itsLong = Long.MIN_VALUE;
		public float itsFloat = -1.5f;
		/**
		 * The sign of -0.0 only shows in its bits, so the test compares this value with
		 * doubleToLongBits.
		 */
		public double itsDouble = -0.0;
		public Boolean itsBooleanW = Boolean.FALSE;
		public Character itsCharW = Character.valueOf('~');
		public Byte itsByteW = Byte.valueOf((byte)127);
		public Short itsShortW = Short.valueOf((short)-32768);
		public Integer itsIntW = Integer.valueOf(Integer.MAX_VALUE);
		public Long itsLongW = Long.valueOf(Long.MAX_VALUE);
		public Float itsFloatW = Float.valueOf(3.25f);
		public Double itsDoubleW = Double.valueOf(Math.PI);
		public Integer itsNull;
		/**
		 * Both escape characters appear in this text, twice in a row as well, to exercise
		 * Encoder's text escaping.
		 */
		public String itsString = "a~n\nb\r~~c";
		public EncryptedString itsSecret;
		public Date itsDate = new Date(1234567890123L);
		public Calendar itsCalendar;
		public int[] itsInts = { 0, -1, 65 };
		public char[] itsChars = { 'x', '~', '\r' };
		public double[] itsDoubles = { 1.0e300, -2.5 };
		public String[] itsStrings = { "one", null, "" };
		public List<Object> itsList = new ArrayList<Object>();
		public VectorOfString itsTyped = VectorOfString.create(new String[] { "p", "q" });
		public Map<Object, Object> itsMap = new HashMap<Object, Object>();
		public Object itsAny = new long[] { 5L };
		/**
		 * This field lets one Sample point to itself or to another Sample, so cycles can be built.
		 */
		public Sample itsSelf;
	}

	private static Object roundTrip(Object o)
		throws Exception
	{
		Encoder e = new Encoder(256);
		e.writeObject(o);
		return new Decoder(new StringReader(e.toString())).readObject();
	}

	@Test
	public void mainPrintsItsTestObjectBack()
		throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// System.out is replaced so that what main prints can be captured. The old stream is put
		// back in the finally block even if main throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			Encoder.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		assertEquals(new Encoder.Test1().toString(), out.toString().trim());
	}

	@Test
	public void everyTypeIdRoundTrips()
		throws Exception
	{
		Sample s = new Sample();
		s.itsSecret = new EncryptedString("secret");
		// A zone other than the default is used, so the checks show that the zone ID itself is
		// written and read, not just the instant.
		s.itsCalendar = new GregorianCalendar(TimeZone.getTimeZone("America/New_York"));
		s.itsCalendar.setTimeInMillis(987654321000L);
		s.itsList.add("x");
		s.itsList.add(Integer.valueOf(-3));
		s.itsList.add(null);
		s.itsMap.put("k", Double.valueOf(2.0));
		// A Long key with an int[] value checks that map keys and values keep their own types, not
		// only strings.
		s.itsMap.put(Long.valueOf(9), new int[] { 1, 2 });

		Sample d = (Sample)roundTrip(s);

		assertEquals(s.itsBoolean, d.itsBoolean);
		assertEquals(s.itsChar, d.itsChar);
		assertEquals(s.itsByte, d.itsByte);
		assertEquals(s.itsShort, d.itsShort);
		assertEquals(s.itsInt, d.itsInt);
		assertEquals(s.itsLong, d.itsLong);
		assertEquals(Float.floatToIntBits(s.itsFloat), Float.floatToIntBits(d.itsFloat));
		assertEquals(Double.doubleToLongBits(s.itsDouble), Double.doubleToLongBits(d.itsDouble));
		assertEquals(s.itsBooleanW, d.itsBooleanW);
		assertEquals(s.itsCharW, d.itsCharW);
		assertEquals(s.itsByteW, d.itsByteW);
		assertEquals(s.itsShortW, d.itsShortW);
		assertEquals(s.itsIntW, d.itsIntW);
		assertEquals(s.itsLongW, d.itsLongW);
		assertEquals(s.itsFloatW, d.itsFloatW);
		assertEquals(s.itsDoubleW, d.itsDoubleW);
		assertNull(d.itsNull);
		assertEquals(s.itsString, d.itsString);
		assertEquals("secret", d.itsSecret._getClearValue());
		assertEquals(s.itsDate, d.itsDate);
		assertEquals(s.itsCalendar.getTimeZone().getID(), d.itsCalendar.getTimeZone().getID());
		assertEquals(s.itsCalendar.getTimeInMillis(), d.itsCalendar.getTimeInMillis());
		assertArrayEquals(s.itsInts, d.itsInts);
		assertArrayEquals(s.itsChars, d.itsChars);
		assertArrayEquals(s.itsDoubles, d.itsDoubles, 0.0);
		assertArrayEquals(s.itsStrings, d.itsStrings);
		// The concrete classes are compared as well as the contents. A decoded list that was equal
		// but of another type would fail here.
		assertEquals(ArrayList.class, d.itsList.getClass());
		assertEquals(s.itsList, d.itsList);
		assertEquals(VectorOfString.class, d.itsTyped.getClass());
		assertEquals(s.itsTyped, d.itsTyped);
		assertEquals(Double.valueOf(2.0), d.itsMap.get("k"));
		assertArrayEquals(new int[] { 1, 2 }, (int[])d.itsMap.get(Long.valueOf(9)));
		assertArrayEquals((long[])s.itsAny, (long[])d.itsAny);
	}

	@Test
	public void backReferencesKeepIdentityAndCycles()
		throws Exception
	{
		Sample a = new Sample();
		Sample b = new Sample();
		// a points to itself, b points back to a, and b appears three times: twice in the list and
		// once in the map.
		a.itsSelf = a;
		a.itsList.add(b);
		a.itsList.add(b);
		a.itsMap.put("b", b);
		b.itsSelf = a;

		Sample d = (Sample)roundTrip(a);

		// Identity is kept without setDetectRefs being called, as assertSame shows, and the cycle
		// closes back on the decoded root.
		assertSame(d, d.itsSelf);
		Sample db = (Sample)d.itsList.get(0);
		assertSame(db, d.itsList.get(1));
		assertSame(db, d.itsMap.get("b"));
		assertSame(d, db.itsSelf);
	}

	@Test
	public void detectRefsSetOnKeepsSharedObjects()
		throws Exception
	{
		Sample a = new Sample();
		Sample b = new Sample();
		a.itsList.add(b);
		a.itsList.add(b);
		Encoder e = new Encoder(256);
		// With setDetectRefs(true), b, which appears twice in the list, must still decode to a
		// single instance.
		e.setDetectRefs(true);
		e.writeObject(a);

		Sample d = (Sample)new Decoder(new StringReader(e.toString())).readObject();

		assertSame(d.itsList.get(0), d.itsList.get(1));
	}

	@Test
	public void escapesAndNullsRoundTrip()
		throws Exception
	{
		// These texts include the empty string, a lone escape character, escaped-looking
		// sequences, and line breaks.
		String[] texts = { "", "~", "~~n", "\n\r", "~n", "a\r\nb~" };
		for (String t : texts)
			assertEquals(t, roundTrip(t));
		assertNull(roundTrip(null));
		Object[] values = { Long.valueOf(0), Long.valueOf(-1), Long.valueOf(Long.MIN_VALUE), Integer.valueOf(-8) };
		for (Object v : values)
			assertEquals(v, roundTrip(v));
	}
}
