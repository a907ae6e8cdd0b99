package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Runtime message catalog; its texts are in RuntimeMessages.properties.
 */
public final class RuntimeMessages
{
	public static final Catalog CATALOG = new Catalog("Runtime", "RT", "com.ixderio.catalog.RuntimeMessages");


	private RuntimeMessages() {}
}
