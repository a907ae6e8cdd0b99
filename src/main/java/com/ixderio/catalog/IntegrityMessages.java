/*
 * Declares the Integrity catalog (id INT) and three error messages as constants.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Integrity message catalog; its texts are in IntegrityMessages.properties.
 */
public final class IntegrityMessages
{
	/**
	 * Placed first because static fields initialize in order; any later position would leave the
	 * messages with a null catalog.
	 */
	public static final Catalog CATALOG = new Catalog("Integrity", "INT", "com.ixderio.catalog.IntegrityMessages");

	public static final Message ERROR_ON_FIELD = new Message(CATALOG, "ERROR_ON_FIELD", Log.ERROR);
	public static final Message LICENSE_KEYID = new Message(CATALOG, "LICENSE_KEYID", Log.ERROR);
	public static final Message UNEXPECTED_EXCEPTION_DURING_VALIDATE = new Message(CATALOG, "UNEXPECTED_EXCEPTION_DURING_VALIDATE", Log.ERROR);

	private IntegrityMessages() {}
}
