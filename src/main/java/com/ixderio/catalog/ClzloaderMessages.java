/*
 * Declares the ClassLoader catalog (id CLZ) and its two error messages, whose texts come from the
 * ClzloaderMessages bundle by id, falling back to the id when missing.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The ClassLoader message catalog; its texts are in ClzloaderMessages.properties.
 */
public final class ClzloaderMessages
{
	public static final Catalog CATALOG = new Catalog("ClassLoader", "CLZ", "com.ixderio.catalog.ClzloaderMessages");

	public static final Message CLASS_LOADER_FAILED_CREATE = new Message(CATALOG, "CLASS_LOADER_FAILED_CREATE", Log.ERROR);
	public static final Message CLASS_LOADER_FAILED_LOAD = new Message(CATALOG, "CLASS_LOADER_FAILED_LOAD", Log.ERROR);

	private ClzloaderMessages() {}
}
