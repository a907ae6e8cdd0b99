/*
 * Holds the API catalog and its messages as constants. Each Message's id is also its key in the
 * ApiMessages bundle, and its text falls back to that id when the key is missing.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The API message catalog; its texts are in ApiMessages.properties.
 */
public final class ApiMessages
{
	/**
	 * Declared before the messages because static fields initialize in textual order; above them,
	 * each Message would get a null catalog.
	 */
	public static final Catalog CATALOG = new Catalog("API", "API", "com.ixderio.catalog.ApiMessages");

	public static final Message CRYPTO_INVALID_ENCRYPTED_STRING = new Message(CATALOG, "CRYPTO_INVALID_ENCRYPTED_STRING", Log.ERROR);
	public static final Message MISSING_ACCESS_CONTROL_HANDLER = new Message(CATALOG, "MISSING_ACCESS_CONTROL_HANDLER", Log.ERROR);
	public static final Message UNDECLARED_THROWABLE = new Message(CATALOG, "UNDECLARED_THROWABLE", Log.ERROR);
	public static final Message UNKNOWN_PROTOCAL = new Message(CATALOG, "UNKNOWN_PROTOCAL", Log.ERROR);
	public static final Message VALIDATE_FAILED = new Message(CATALOG, "VALIDATE_FAILED", Log.ERROR);
	public static final Message VALIDATE_INDEX_ERROR = new Message(CATALOG, "VALIDATE_INDEX_ERROR", Log.ERROR);
	/**
	 * Ids are bundle keys as written, case included: this one qualifies as API-kAuthFailed.
	 */
	public static final Message kAuthFailed = new Message(CATALOG, "kAuthFailed", Log.ERROR);
	public static final Message kFactoryCreateFailed = new Message(CATALOG, "kFactoryCreateFailed", Log.ERROR);
	public static final Message kRMIFailed = new Message(CATALOG, "kRMIFailed", Log.ERROR);
	public static final Message kRMIStarted = new Message(CATALOG, "kRMIStarted", Log.INFO);

	private ApiMessages() {}
}
