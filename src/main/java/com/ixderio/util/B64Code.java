package com.ixderio.util;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

/**
 * Base64 encoding and decoding (RFC 2045 alphabet, padded, no line breaks).
 */
public class B64Code
{
	public static final String US_ASCII = "US-ASCII";
	public static final String ISO_8859_1 = "ISO-8859-1";

	/**
	 * @return the base64 characters of the bytes.
	 */
	public static char[] encode(byte[] theBytes)
	{
		return Base64.getEncoder().encodeToString(theBytes).toCharArray();
	}

	/**
	 * Encodes the ISO-8859-1 bytes of the string, as HTTP basic credentials are.
	 */
	public static String encode(String theString)
	{
		try
		{
			return new String(encode(theString.getBytes(ISO_8859_1)));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @throws IllegalArgumentException when the characters are not valid base64.
	 */
	public static byte[] decode(char[] theChars)
	{
		return Base64.getDecoder().decode(new String(theChars));
	}
}
