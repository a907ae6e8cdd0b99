package com.ixderio.config.encode;

/**
 * Constants shared by the <code>Encoder</code> and the <code>Decoder</code>.
 *
 * <P>Numbers are written as characters of a 64-character alphabet, each carrying 6 bits: the
 * continuation bit (0x20) and 5 bits of value. The first character of a number holds the sign
 * (0x08) and the low 3 bits; index 16 as a first character marks null.</P>
 */
public class EncodingConstants
{
	// the 64 digits of the encoding, by 6-bit value
	protected static final char[] CHAR_MAP =
		"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();

	// the digit written for zero
	protected static final char ZERO_INT = CHAR_MAP[0];

} // end of class EncodingConstants
