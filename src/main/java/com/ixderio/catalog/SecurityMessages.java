package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Security message catalog; its texts are in SecurityMessages.properties.
 */
public final class SecurityMessages
{
	public static final Catalog CATALOG = new Catalog("Security", "SEC", "com.ixderio.catalog.SecurityMessages");


	private SecurityMessages() {}
}
