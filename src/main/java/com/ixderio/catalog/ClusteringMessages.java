/*
 * Declares the Clustering catalog (id CLU) and its messages as constants, each with a fixed Log
 * severity. Texts come from the ClusteringMessages bundle, keyed by the id.
 */
package com.ixderio.catalog;

import com.ixderio.Log;

/**
 * The Clustering message catalog; its texts are in ClusteringMessages.properties.
 */
public final class ClusteringMessages
{
	/**
	 * Stays above the messages, since static fields initialize in textual order.
	 */
	public static final Catalog CATALOG = new Catalog("Clustering", "CLU", "com.ixderio.catalog.ClusteringMessages");

	public static final Message CANNOT_MIX_REPLICATABLE_WITH_NON_REPLICATABLE = new Message(CATALOG, "CANNOT_MIX_REPLICATABLE_WITH_NON_REPLICATABLE", Log.ERROR);
	/**
	 * DEBUG_MESSAGE, ERROR_MESSAGE, INFO_MESSAGE and WARNING_MESSAGE differ only in id and
	 * severity, one for each of the four Log levels used here.
	 */
	public static final Message DEBUG_MESSAGE = new Message(CATALOG, "DEBUG_MESSAGE", Log.DEBUG);
	public static final Message ERROR_MESSAGE = new Message(CATALOG, "ERROR_MESSAGE", Log.ERROR);
	public static final Message INFO_MESSAGE = new Message(CATALOG, "INFO_MESSAGE", Log.INFO);
	public static final Message INSUFFICIENT_LICENSES_MEMBER_DISABLED = new Message(CATALOG, "INSUFFICIENT_LICENSES_MEMBER_DISABLED", Log.ERROR);
	/**
	 * Same subject as the line above but WARNING instead of ERROR; the severity is stored in the
	 * Message itself.
	 */
	public static final Message INSUFFICIENT_LICENSES_MEMBER_ENABLED = new Message(CATALOG, "INSUFFICIENT_LICENSES_MEMBER_ENABLED", Log.WARNING);
	public static final Message INVALID_HOSTNAME = new Message(CATALOG, "INVALID_HOSTNAME", Log.ERROR);
	public static final Message IN_SYNC_WITH_NODE = new Message(CATALOG, "IN_SYNC_WITH_NODE", Log.INFO);
	public static final Message MISSED_CLUSTER_MESSAGE = new Message(CATALOG, "MISSED_CLUSTER_MESSAGE", Log.WARNING);
	public static final Message OUT_OF_SYNC_WITH_NODE = new Message(CATALOG, "OUT_OF_SYNC_WITH_NODE", Log.WARNING);
	public static final Message WARNING_MESSAGE = new Message(CATALOG, "WARNING_MESSAGE", Log.WARNING);

	private ClusteringMessages() {}
}
