package com.ixderio.license;

/**
 * Defines the bits that are commonly found between multiple types of Ixderio licenses.
 */
public class LicenseCommonBits
{

	/**
	 * Bit position where the "type hint" starts.
	 */
	public static final int TYPE_HINT_BIT = 0;
	/**
	 * Size of the type hint in bits.
	 */
	public static final int TYPE_HINT_SIZE = 5;

	/**
	 * Bit position where checksum starts.
	 */
	public static final int CHECKSUM_BIT = 5;
	/**
	 * Size of checksum in bits.
	 */
	public static final int CHECKSUM_SIZE = 20;
	/**
	 * Bit position for the start of the version bits
	 */
	public static final int VERSION_BIT = TYPE_HINT_BIT + TYPE_HINT_SIZE + CHECKSUM_SIZE;
	/**
	 * Number of bits used to encode version 
	 */
	public static final int VERSION_SIZE = 5;
	/**
	 * Version of the common bit layout.
	 */
	public static final int VERSION = 0;
	
	/**
	 * Bits that keep otherwise identical keys distinct.
	 */
	public static final int UNIQUENESS_TIEBREAKER_BIT = VERSION_BIT + VERSION_SIZE;
	public static final int UNIQUENESS_TIEBREAKER_SIZE = 20;
	/**
	 * Set for official licenses.
	 */
	public static final int OFFICIAL_LICENSE_BIT = UNIQUENESS_TIEBREAKER_BIT + UNIQUENESS_TIEBREAKER_SIZE;

	/**
	 * Resulting layout: type hint 0-4, checksum 5-24, version 25-29, tiebreaker 30-49, official
	 * 50, type 51-54, expiration 55-66, enterprise 67.
	 */
	public static final int LICENSE_TYPE_BIT = OFFICIAL_LICENSE_BIT + 1;
	public static final int LICENSE_TYPE_SIZE = 4;
	/**
	 * The 4-bit type field can hold 0 to 15. The parser rejects any value other than these three.
	 */
	public static final int LICENSE_TYPE_SERVER = 0;
	public static final int LICENSE_TYPE_OP_VIS_POINT = 1;
	public static final int LICENSE_TYPE_FLEX_POINT = 2;
	
	public static final int EVAL_EXPIRATION_DATE_BIT = LICENSE_TYPE_BIT + LICENSE_TYPE_SIZE;
	public static final int EVAL_EXPIRATION_DATE_SIZE = 12;

	public static final int ENTERPRISE_LICENSE_BIT = EVAL_EXPIRATION_DATE_BIT + EVAL_EXPIRATION_DATE_SIZE;

	/**
	 * Start of the product-specific section of the bits.
	 */
	public static final int PRODUCT_SPECIFIC_SECTION_BIT = 90;

	public static final int PRODUCT_SPECIFIC_VERSION_BIT = PRODUCT_SPECIFIC_SECTION_BIT;
	public static final int PRODUCT_SPECIFIC_VERSION_SIZE = 8;


	/**
	 * These positions count 6-bit digits, not bits. Data begins at digit 5, after the five
	 * scramble digits.
	 */
	public static final int CHECKSUM_DIGIT_POS = 1;
	public static final int CHECKSUM_DIGIT_SIZE = 4;

	public static final int SCRAMBLE_DIGITS_POS = 0;
	public static final int SCRAMBLE_DIGITS_SIZE = 5;
	
	/**
	 * Data is found starting at this position within the array of 6-bit bytes.
	 */
	public static final int SCRAMBLE_DIGITS_DATA_POS = SCRAMBLE_DIGITS_POS + SCRAMBLE_DIGITS_SIZE;


}
