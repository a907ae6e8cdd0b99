/*
 * Pairs a message origin with a member ID for log messages; toString gives the origin's text
 * followed by " (memberID=...)".
 */
package com.ixderio.config.cluster;

/**
 * Identify a node for this IClusterMessageCtx
 */
class ClusterNodeName {
	ClusterNodeName(Object origin, String memberID) {
		itsOrigin = origin;
		itsMemberID = memberID;
	}

	public String toString() {
		return itsOrigin.toString() + " (memberID=" + itsMemberID + ')';
	}

	private final Object itsOrigin;
	private final String itsMemberID;
}
