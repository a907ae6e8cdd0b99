package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The LGServer message catalog; its texts are in LgserverMessages.properties.
 */
public final class LgserverMessages
{
	public static final Catalog CATALOG = new Catalog("LGServer", "LGS", "com.ixderio.catalog.LgserverMessages");

	public static final Message PROBLEM_READING_LICENSE_FILE = new Message(CATALOG, "PROBLEM_READING_LICENSE_FILE", Log.ERROR);

	private LgserverMessages() {}
}
