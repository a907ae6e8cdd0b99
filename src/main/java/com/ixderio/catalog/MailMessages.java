/*
 * Declares the Mail catalog, whose id MAIL prefixes the qualified ids, as in MAIL-NO_SMTP_SERVER,
 * and five error messages. Their texts come from the MailMessages bundle, falling back to the id
 * when the key is missing.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Mail message catalog; its texts are in MailMessages.properties.
 */
public final class MailMessages
{
	public static final Catalog CATALOG = new Catalog("Mail", "MAIL", "com.ixderio.catalog.MailMessages");

	public static final Message FAILED_TO_SEND_EMAIL = new Message(CATALOG, "FAILED_TO_SEND_EMAIL", Log.ERROR);
	public static final Message NO_SMTP_RECIPIENT = new Message(CATALOG, "NO_SMTP_RECIPIENT", Log.ERROR);
	public static final Message NO_SMTP_SERVER = new Message(CATALOG, "NO_SMTP_SERVER", Log.ERROR);
	public static final Message NO_SMTP_USER = new Message(CATALOG, "NO_SMTP_USER", Log.ERROR);
	public static final Message SMTP_SERVER_DISABLED = new Message(CATALOG, "SMTP_SERVER_DISABLED", Log.ERROR);

	private MailMessages() {}
}
