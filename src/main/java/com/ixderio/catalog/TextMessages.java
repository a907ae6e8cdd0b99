/*
 * Declares the Text message catalog and its message constants. Each constant is bound to CATALOG,
 * uses a key spelled exactly like its field name, and logs at the INFO level.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Text message catalog; its texts are in TextMessages.properties.
 */
public final class TextMessages
{
	/**
	 * This must stay above the messages: static fields are initialized in textual order, so a
	 * message declared earlier would pass a still-null catalog to its constructor.
	 */
	public static final Catalog CATALOG = new Catalog("Text", "TXT", "com.ixderio.catalog.TextMessages");

	/**
	 * The key string must match the field name and an entry of the catalog's texts. A renamed
	 * field with an unchanged key, or the reverse, makes the lookup miss.
	 */
	public static final Message EVTLOG_ALL = new Message(CATALOG, "EVTLOG_ALL", Log.INFO);
	public static final Message EVTLOG_AP = new Message(CATALOG, "EVTLOG_AP", Log.INFO);
	public static final Message EVTLOG_APOP = new Message(CATALOG, "EVTLOG_APOP", Log.INFO);
	public static final Message EVTLOG_APPL = new Message(CATALOG, "EVTLOG_APPL", Log.INFO);
	public static final Message EVTLOG_AP_SEC_CONTRACT = new Message(CATALOG, "EVTLOG_AP_SEC_CONTRACT", Log.INFO);
	public static final Message EVTLOG_DATE = new Message(CATALOG, "EVTLOG_DATE", Log.INFO);
	public static final Message EVTLOG_EX = new Message(CATALOG, "EVTLOG_EX", Log.INFO);
	public static final Message EVTLOG_MESSAGE = new Message(CATALOG, "EVTLOG_MESSAGE", Log.INFO);
	public static final Message EVTLOG_MS = new Message(CATALOG, "EVTLOG_MS", Log.INFO);
	public static final Message EVTLOG_MSGID = new Message(CATALOG, "EVTLOG_MSGID", Log.INFO);
	public static final Message EVTLOG_MSOP = new Message(CATALOG, "EVTLOG_MSOP", Log.INFO);
	public static final Message EVTLOG_MS_SEC_CONTRACT = new Message(CATALOG, "EVTLOG_MS_SEC_CONTRACT", Log.INFO);
	public static final Message EVTLOG_REQID = new Message(CATALOG, "EVTLOG_REQID", Log.INFO);
	public static final Message EVTLOG_RUNID = new Message(CATALOG, "EVTLOG_RUNID", Log.INFO);
	public static final Message EVTLOG_SEVERITY = new Message(CATALOG, "EVTLOG_SEVERITY", Log.INFO);
	public static final Message EVTLOG_SG = new Message(CATALOG, "EVTLOG_SG", Log.INFO);
	public static final Message EVTLOG_SUBSYS = new Message(CATALOG, "EVTLOG_SUBSYS", Log.INFO);
	public static final Message EVTLOG_THREAD = new Message(CATALOG, "EVTLOG_THREAD", Log.INFO);
	public static final Message EVTLOG_USER = new Message(CATALOG, "EVTLOG_USER", Log.INFO);
	public static final Message EVTLOG_WSRM_SEQ_ID = new Message(CATALOG, "EVTLOG_WSRM_SEQ_ID", Log.INFO);
	public static final Message NESTED_EXCEPTION = new Message(CATALOG, "NESTED_EXCEPTION", Log.INFO);
	public static final Message NEXT_EXCEPTION = new Message(CATALOG, "NEXT_EXCEPTION", Log.INFO);
	public static final Message NTH_NESTED_EXCEPTION = new Message(CATALOG, "NTH_NESTED_EXCEPTION", Log.INFO);

	/**
	 * Only constants live here, so instances are never created.
	 */
	private TextMessages() {}
}
