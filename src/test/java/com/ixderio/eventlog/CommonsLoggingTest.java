/*
 * Sends messages to commons-logging loggers and collects what reaches a sink added to Log. The
 * sink is added before the messages are logged and removed in a finally block. Three messages are
 * sent, and only the warning and the error arrive, so the trace message is dropped. The warning
 * arrives at Log.WARNING level under ApplicationMessages.WARNING_MESSAGE. The error from a logger
 * under org.jgroups arrives under ClusteringMessages.ERROR_MESSAGE.
 */
package com.ixderio.eventlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * A library logging through commons-logging reaches the Log sinks, as commons-logging.properties
 * tells commons-logging to use CommonsLoggingFactory.
 */
public class CommonsLoggingTest {
	@Test
	public void libraryLoggingReachesTheLogSinks() {
		final List<ILogSink.ILogContext> contexts = new ArrayList<ILogSink.ILogContext>();
		ILogSink sink = new ILogSink() {
			public void log(ILogContext theContext) {
				contexts.add(theContext);
			}
		};
		Log.add(sink);
		try {
			LogFactory.getLog("org.example.Library").warn("cache is cold");
			LogFactory.getLog("org.jgroups.protocols.UDP").error("no route to host");
			// This trace message must not reach the sink, so the count below is 2 and not 3.
			LogFactory.getLog("org.example.Library").trace("dropped");
		} finally {
			Log.remove(sink);
		}
		assertEquals(2, contexts.size());
		assertEquals(Log.WARNING, contexts.get(0).getLevel());
		assertEquals(ApplicationMessages.WARNING_MESSAGE.getQualifiedId(), contexts.get(0).getMessageID());
		assertTrue(contexts.get(0).getMessage(), contexts.get(0).getMessage().contains("cache is cold"));
		// the cluster library's messages go to the clustering catalog
		assertEquals(ClusteringMessages.ERROR_MESSAGE.getQualifiedId(), contexts.get(1).getMessageID());
	}
}
