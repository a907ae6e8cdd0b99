package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The SOAP message catalog; its texts are in SoapMessages.properties.
 */
public final class SoapMessages
{
	public static final Catalog CATALOG = new Catalog("SOAP", "SOAP", "com.ixderio.catalog.SoapMessages");

	public static final Message UNABLE_TO_CONNECT_TO_URL = new Message(CATALOG, "UNABLE_TO_CONNECT_TO_URL", Log.ERROR);

	private SoapMessages() {}
}
