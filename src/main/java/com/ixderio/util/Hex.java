package com.ixderio.util;

import java.io.UnsupportedEncodingException;

/**
 * Hexadecimal encoding and decoding.
 * <p>
 * Encoding is done as a string representation of two lowercase hexadecimal
 * digits per byte.
 * <p>
 * Decoding is done from a string representation of two upper or lowercase
 * hexadecimal digits per byte. Note that input with an odd number of digits
 * will cause an exception.
 * <p>
 * Strings are converted using the encoding named by {@link #ISO_8859_1},
 * which defaults to 8859-1 (latin-1), unless another encoding is given.
 * <p>
 * That default can be replaced through the system property called
 * <code>ISO_8859_1</code>.
 * 
 */
public class Hex {

	/**
	 * Decode a string as hexadecimal array of characters of unicode characters
	 * 0-255.
	 * 
	 * @param src
	 *            a lowercase or uppercase hexadecimal character string. Other
	 *            characters are invalid. Spaces and newlines are skipped to
	 *            allow formatting of long encoded strings.
	 * @return the corresponding byte array, of half the length of the string.
	 * @throws IllegalArgumentException
	 *             for invalid characters and for an odd number of hexadecimal
	 *             digits.
	 */
	public static byte[] decode(String src) throws IllegalArgumentException {
		// Sized for input without whitespace. Skipped characters leave it longer than needed, so
		// it is trimmed to j at the end.
		byte[] bytes = new byte[src.length() / 2];
		int j = 0;
		byte buffer = 0;
		boolean flipFlop = false;
		for (int i = 0; i < src.length(); i++) {
			char ch = src.charAt(i);
			// Skip whitespace
			if (ch == ' ' || ch == '\n') continue;

			// Only space and newline are skipped; tabs and carriage returns throw as illegal
			// characters.
			int digit;
			if ('0' <= ch && ch <= '9')
				digit = ch - '0';
			else if ('a' <= ch && ch <= 'f')
				digit = ch + 10 - 'a';
			else if ('A' <= ch && ch <= 'F')
				digit = ch + 10 - 'A';
			else
				throw new IllegalArgumentException("Illegal character:" + ch);

			if (flipFlop) {
				buffer |= digit;
				bytes[j++] = buffer;
				flipFlop = false;
			}
			else {
				// The high nibble comes first: "4f" gives 0x40, then 0x40 | 0xf = 0x4f.
				buffer = (byte) (digit << 4);
				flipFlop = true;
			}
		}
		// An odd count of digits throws. The reported length includes skipped whitespace.
		if (flipFlop) throw new IllegalArgumentException("Odd length source:" + src.length());

		byte[] bytes2 = new byte[j];
		System.arraycopy(bytes, 0, bytes2, 0, j);
		return bytes2;
	}

	/**
	 * Decode hex-encoded string data.
	 * <p>
	 * The encoding used is the one named by {@link #ISO_8859_1}, taken from
	 * the <code>ISO_8859_1</code> system property when set and otherwise the
	 * 8859-1 (latin-1) encoding.
	 * 
	 * @param src
	 *            the string.
	 * @return the decoded string.
	 * @throws IllegalArgumentException
	 *             for incorrect hex formatting.
	 * @throws UnsupportedEncodingException
	 *             for an unsupported encoding name in the system property.
	 */
	public static String decodeAsString(String src) throws IllegalArgumentException,
		UnsupportedEncodingException {
		return new String(decode(src), ISO_8859_1);
	}

	/**
	 * Encode a string value in hexadecimal using 8859-1 (latin-1) encoding.
	 * 
	 * @param src
	 *            the string to be encoded using 8859-1 (latin-1) encoding. Will
	 *            not handle any other encoding directly.
	 * @return the hexadecimal representation of the string.
	 * @throws UnsupportedEncodingException
	 *             if the encoding is not supported, which should be impossible
	 *             since 8859-1 is required to be supported by all J2SE
	 *             environments.
	 */
	public static String encode(String src) throws UnsupportedEncodingException {
		// Uses whatever encoding ISO_8859_1 names, which the system property or a later assignment
		// may change.
		return encode(src, null);
	}

	/**
	 * Encode a string value in hexadecimal using a given or default encoding.
	 * 
	 * @param src
	 *            the string to be encoded.
	 * @param enc
	 *            if defined, the encoding to use; otherwise the one named by
	 *            {@link #ISO_8859_1} is used.
	 * @return the hexadecimal representation of the string.
	 * @throws UnsupportedEncodingException
	 *             if the encoding is not supported.
	 */
	public static String encode(String src, String enc) throws UnsupportedEncodingException {
		byte[] bytes;
		if (enc == null)
			bytes = src.getBytes(ISO_8859_1);
		else
			bytes = src.getBytes(enc);
		return encode(bytes);
	}

	/**
	 * Encode an array value in hexadecimal.
	 * 
	 * @param src
	 *            the byte array.
	 * @return the hexadecimal representation of the array.
	 */
	public static String encode(byte[] src) {
		StringBuffer buffer = new StringBuffer(src.length * 2);
		synchronized (buffer) {
			for (int i = 0; i < src.length; i++) {
				// Masking before the shift drops sign extension. Byte -1 becomes 0xf0 >> 4 = 15,
				// giving 'f'; without the mask, -1 >> 4 stays -1 and indexes out of bounds.
				buffer.append(HEXDIGITS[(src[i] & 0xf0) >> 4]);
				buffer.append(HEXDIGITS[src[i] & 0x0f]);
			}
			return buffer.toString();
		}
	}

	private static final char[] HEXDIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
		'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * The name of the default encoding used by this utility class.
	 */
	public static String ISO_8859_1;

	static {
		// Take the encoding name from the system property, else the first
		// supported latin-1 name
		{
			// The property value is not checked here. An unsupported name only fails later, as
			// UnsupportedEncodingException from the methods using it.
			String env = System.getProperty("ISO_8859_1");
			if (env != null)
				ISO_8859_1 = env;
			else {
				try {
					// Probes whether the "ISO-8859-1" name is supported, falling back to the
					// "ISO8859_1" name otherwise.
					new String(new byte[]{20}, "ISO-8859-1");
					ISO_8859_1 = "ISO-8859-1";
				}
				catch (UnsupportedEncodingException e) {
					ISO_8859_1 = "ISO8859_1";
				}
			}
		}
	}
}
