/*
 * Declares the License catalog (id LIC) and its messages, all ERROR. Texts come from the
 * LicenseMessages bundle by id, or the id itself when the key is missing.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The License message catalog; its texts are in LicenseMessages.properties.
 */
public final class LicenseMessages
{
	/**
	 * Must precede the messages, which capture it as they are built in textual order.
	 */
	public static final Catalog CATALOG = new Catalog("License", "LIC", "com.ixderio.catalog.LicenseMessages");

	public static final Message DISABLE_DUE_TO_LICENSE_MISMATCH = new Message(CATALOG, "DISABLE_DUE_TO_LICENSE_MISMATCH", Log.ERROR);
	public static final Message EXPIRED_LICENSE_SHORT = new Message(CATALOG, "EXPIRED_LICENSE_SHORT", Log.ERROR);
	public static final Message INVALID_KEY_SYNTAX = new Message(CATALOG, "INVALID_KEY_SYNTAX", Log.ERROR);
	/**
	 * The _AT_LINE ids are separate keys from their plain forms, so each has its own bundle text.
	 * formatText fills whatever {n} placeholders that text holds from the argument array by index.
	 */
	public static final Message INVALID_KEY_SYNTAX_AT_LINE = new Message(CATALOG, "INVALID_KEY_SYNTAX_AT_LINE", Log.ERROR);
	public static final Message INVALID_LICENSE = new Message(CATALOG, "INVALID_LICENSE", Log.ERROR);
	public static final Message INVALID_LICENSE_TYPE_AT_LINE = new Message(CATALOG, "INVALID_LICENSE_TYPE_AT_LINE", Log.ERROR);
	public static final Message INVALID_LICENSE_X = new Message(CATALOG, "INVALID_LICENSE_X", Log.ERROR);
	public static final Message LICENSES_DO_NOT_MATCH = new Message(CATALOG, "LICENSES_DO_NOT_MATCH", Log.ERROR);
	public static final Message LICENSE_KEY_EXPIRED = new Message(CATALOG, "LICENSE_KEY_EXPIRED", Log.ERROR);
	public static final Message LICENSE_KEY_EXPIRED_AT_LINE = new Message(CATALOG, "LICENSE_KEY_EXPIRED_AT_LINE", Log.ERROR);
	public static final Message NOT_LICENSED = new Message(CATALOG, "NOT_LICENSED", Log.ERROR);
	public static final Message PROBLEM_READING_INPUT = new Message(CATALOG, "PROBLEM_READING_INPUT", Log.ERROR);
	public static final Message PROBLEM_READING_INPUT_AT_LINE = new Message(CATALOG, "PROBLEM_READING_INPUT_AT_LINE", Log.ERROR);

	private LicenseMessages() {}
}
