package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.NVPair;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.classloader.JarContent;
import com.ixderio.config.Blob;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Utilities for working with MD5 values.
 * 
 */
public class DigestUtils {

	/**
	 * Create an MD5 message digest.
	 * <p>
	 * This method wraps the standard {@link MessageDigest#getInstance(String)}
	 * check exception.
	 * 
	 * @return the new MD5 digest.
	 * @throws APIException
	 *             if MD5 is not a supported algorithm.
	 */
	public static MessageDigest newMD5() throws APIException {
		try {
			return MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e) {
			throw new APIException(e, ApplicationMessages.NO_SUCH_ALGORITHM_EX);
		}
	}

	/**
	 * Update the digest with a string.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param string
	 *            the string value to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, String string)
		throws UnsupportedEncodingException {
		// A null string adds no bytes, so it digests the same as an empty string.
		if (string != null)
			digest.update(string.getBytes("UTF-8"));
	}

	/**
	 * Update the digest with name/value pairs.
	 * <p>
	 * Each name and value is added in order.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param nvpairs
	 *            the name/value pair values to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, NVPair.VectorOf nvpairs)
		throws UnsupportedEncodingException {
		int length = BaseUtil.size(nvpairs);
		for (int i = 0; i < length; i++) {
			NVPair nvpair = nvpairs.get(i);
			update(digest, nvpair.getName());
			update(digest, nvpair.getValue());
		}
	}

	/**
	 * Update the digest with the name and content of a list of content.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param contents
	 *            the content values added in order.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 * @throws APIException
	 *             if there was a problem reading the content.
	 */
	public static void update(MessageDigest digest, JarContent.VectorOf contents)
		throws UnsupportedEncodingException, APIException {
		int length = BaseUtil.size(contents);
		for (int i = 0; i < length; i++) {
			JarContent content = contents.get(i);
			update(digest, content.getName());
			Blob blob = content.getData();
			// Entries without data contribute only their name.
			if (blob == null || blob.getBytes() == null) continue;
			digest.update(blob.getBytes());
		}
	}

	/**
	 * Update the digest with a list with each object added in order.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param values
	 *            the values to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, List<?> values)
		throws UnsupportedEncodingException {
		int length = BaseUtil.size(values);
		for (int i = 0; i < length; i++)
			update(digest, values.get(i));
	}

	/**
	 * Update the digest with an array where each object added in order.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param values
	 *            the values to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, Object[] values)
		throws UnsupportedEncodingException {
		int length = BaseUtil.size(values);
		for (int i = 0; i < length; i++)
			update(digest, values[i]);
	}

	/**
	 * Update the digest with a boolean object.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param value
	 *            the value to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, Boolean value)
		throws UnsupportedEncodingException {
		if (value == null) return;
		// The 'B' tag is followed by 1 for true and 0 for false.
		digest.update((byte) 'B');
		digest.update(value.booleanValue() ? (byte) 1 : (byte) 0);
	}

	/**
	 * Update the digest according to the runtime type of the value.
	 * 
	 * @param digest
	 *            the message digest to be updated.
	 * @param value
	 *            the value to be added to the digest.
	 * @throws UnsupportedEncodingException
	 *             if the JVM's environment does not support UTF-8, which has
	 *             been part of the J2SE spec since the beginning.
	 */
	public static void update(MessageDigest digest, Object value)
		throws UnsupportedEncodingException {
		// Null adds nothing, so a null element and an absent one leave the digest the same.
		if (value == null) return;

		// Numbers carry a type tag, so Integer 5, Short 5 and Long 5 give different digests, while
		// strings and byte arrays are added untagged. Float and Double go in by bit pattern: every
		// NaN maps to one value, and 0.0 and -0.0 differ.
		if (value instanceof String)
			update(digest, (String) value);
		else if (value instanceof Integer)
			update(digest, 'I', ((Integer) value).longValue());
		else if (value instanceof Boolean)
			update(digest, (Boolean) value);
		else if (value instanceof List)
			update(digest, (List) value);
		else if (value instanceof byte[])
			digest.update((byte[]) value);
		else if (value instanceof Object[])
			update(digest, (Object[]) value);
		else if (value instanceof Short)
			update(digest, 'S', ((Short) value).longValue());
		else if (value instanceof Long)
			update(digest, 'L', ((Long) value).longValue());
		else if (value instanceof Float)
			update(digest, 'F', Float.floatToIntBits(((Float) value).floatValue()));
		else if (value instanceof Double)
			update(digest, 'D', Double.doubleToLongBits(((Double) value).doubleValue()));
		else
			update(digest, value.toString());
	}

	/**
	 * Update the digest with a type tag followed by a variable-length
	 * encoding of a number.
	 * 
	 * @param digest
	 *            the message digest getting updated.
	 * @param sign
	 *            the type tag character written before the value.
	 * @param value
	 *            the value.
	 */
	private static void update(MessageDigest digest, char sign, long value) {
		// Writes the tag byte, then the magnitude in little-endian groups. The first byte carries
		// the sign bit and the low 3 bits, each later byte carries 5 more bits, and every byte but
		// the last has the continuation bit set. For 10 this gives tag, 34 (2 plus continuation),
		// 1; for -3 it gives tag, 11 (sign 8 plus 3).
		digest.update((byte) sign);
		// Zero is the only value written as a lone 0 byte after the tag; any other value sets a
		// bit in its first or a later byte.
		if (value == 0) {
			digest.update((byte) 0);
			return;
		}

		int current;
		if (value < 0) {
			current = NEG_BIT;
			value = -value;
		}
		else
			current = 0;
		current |= value & FIRST_MASK;
		value >>= FIRST_SHIFT;
		while (value > 0) {
			digest.update((byte) (current | MORE_BIT));
			current = (int) (value & MORE_MASK);
			value >>= MORE_SHIFT;
		}
		digest.update((byte) current);
	}

	/**
	 * First byte layout: bits 0-2 value, bit 3 sign, bit 5 continuation. Later bytes use bits 0-4
	 * for the value and the same continuation bit.
	 */
	private static final int FIRST_MASK = 7;

	private static final int FIRST_SHIFT = 3;

	private static final int MORE_MASK = 31;

	private static final int MORE_SHIFT = 5;

	private static final int NEG_BIT = 8;

	private static final int MORE_BIT = 32;

}
