package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The UI message catalog; its texts are in UiMessages.properties.
 */
public final class UiMessages
{
	public static final Catalog CATALOG = new Catalog("UI", "UI", "com.ixderio.catalog.UiMessages");


	private UiMessages() {}
}
