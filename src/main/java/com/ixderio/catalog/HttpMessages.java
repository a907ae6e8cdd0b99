/*
 * Declares the HTTP catalog, whose name and id are both HTTP, and three error messages. Each
 * qualified id reads like HTTP-INVALID_CREDENTIALS, and texts come from the HttpMessages bundle.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The HTTP message catalog; its texts are in HttpMessages.properties.
 */
public final class HttpMessages
{
	public static final Catalog CATALOG = new Catalog("HTTP", "HTTP", "com.ixderio.catalog.HttpMessages");

	public static final Message AMI_ACCESS_FORBIDDEN = new Message(CATALOG, "AMI_ACCESS_FORBIDDEN", Log.ERROR);
	public static final Message ERROR_ON_RESOURCE = new Message(CATALOG, "ERROR_ON_RESOURCE", Log.ERROR);
	public static final Message INVALID_CREDENTIALS = new Message(CATALOG, "INVALID_CREDENTIALS", Log.ERROR);

	private HttpMessages() {}
}
