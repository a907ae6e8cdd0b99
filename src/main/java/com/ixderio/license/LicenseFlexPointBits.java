package com.ixderio.license;

/**
 * Defines the bits that are found in Flex Point keys
 *
 */
public class LicenseFlexPointBits
{

	/**
	 * Type hints are one character.
	 */
	public static final char TYPE_HINT = 'F';
		
	/**
	 * Start of the product-specific version bits.
	 */
	public static final int VERSION_BIT = 90;
	/**
	 * Number of bits used to encode the product-specific version.
	 */
	public static final int VERSION_SIZE = 8;
	/**
	 * Matches the common product-specific version field at bit 90. The features follow it: JMS at
	 * 98 through clustering at 103, all below the 150-bit total.
	 */
	public static final int VERSION = 1;

	/**
	 * Feature bit for JMS; the first feature bit after the version.
	 */
	public static final int JMS_BIT = VERSION_BIT + VERSION_SIZE;
	/**
	 * Feature bit for XSLT Transformation
	 */
	public static final int XSLT_TRANSFORM_BIT = JMS_BIT + 1;
	/**
	 * Feature bit for Content Routing
	 */
	public static final int CONTENT_ROUTING_BIT = XSLT_TRANSFORM_BIT + 1;
	/**
	 * Feature bit for Protocol Mediation
	 */
	public static final int PROTOCOL_MEDIATION_BIT = CONTENT_ROUTING_BIT + 1;
	/**
	 * Feature bit for Tiered Administration
	 */
	public static final int TIERED_ADMIN_BIT = PROTOCOL_MEDIATION_BIT + 1;
	/**
	 * Feature bit for Clustering
	 */
	public static final int CLUSTERING_BIT = TIERED_ADMIN_BIT + 1;

	/**
	 * The total size of the key in bits.
	 */
	public static final int KEY_TOTAL_SIZE = 150;

}
