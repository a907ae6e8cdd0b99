/*
 * Replays writes from another cluster member by their ids and counts the missed-message log
 * entries that result. The receive helper runs a DeleteManyWriteOp with a chosen id, in a context
 * that is not this member's own and that has a fixed origin. With ids 0, 1, 3, 4, the jump from 1
 * to 3 logs one MISSED_CLUSTER_MESSAGE. The 4 after the 3 logs no more. The sink is removed and
 * the setting turned back off in the finally block.
 */
package com.ixderio.config.cluster;

import static org.junit.Assert.assertEquals;

import com.ixderio.CommonSettings;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.eventlog.ILogSink;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The writes of one member carry consecutive ids; the others tell a missed one by the gap.
 */
public class WriteOperationTest
{
	@BeforeClass
	public static void start()
	{
		ProductInfo.setProductName(ProductInfo.PRODUCT_NAME_LGS);
		// This member id is set as a system property before any write operation is made.
		System.setProperty("com.ixderio.memberid.lgs", "WriteOperationTest");
	}

	/** Receives, from another member, its write with the given id. */
	private static void receive(final Object anOrigin, int anId) throws Exception
	{
		// An empty vector is used because only the id and the origin count here. The id is set by
		// hand to play back the numbering of another member.
		DeleteManyWriteOp anOp = new DeleteManyWriteOp(new VectorOfString());
		anOp.itsID = anId;
		anOp.execute(new IClusterMessageCtx()
		{
			public boolean isMine()
			{
				return false;
			}

			public Object getOrigin()
			{
				return anOrigin;
			}
		});
	}

	@Test
	public void aMissedMessageIsDetected() throws Exception
	{
		// The list is synchronized because log sinks may be called from other threads.
		final List<String> theIds = Collections.synchronizedList(new ArrayList<String>());
		ILogSink aSink = new ILogSink()
		{
			public void log(ILogContext theContext)
			{
				if (ClusteringMessages.MISSED_CLUSTER_MESSAGE.getQualifiedId().equals(theContext.getMessageID()))
					theIds.add(theContext.getMessageID());
			}
		};
		// Missed-message detection is switched on only for this test. The finally block turns it
		// back off.
		CommonSettings.CLUSTERING_MISSED_MESSAGE.setValue(true);
		Log.add(aSink);
		try
		{
			Object anOrigin = "member-with-a-gap";
			receive(anOrigin, 0);
			receive(anOrigin, 1);
			assertEquals(0, theIds.size());
			// The id after 1 is 3, so 2 is missing, and exactly one entry is logged.
			receive(anOrigin, 3);
			assertEquals(1, theIds.size());
			// counted again from the one after the gap
			receive(anOrigin, 4);
			assertEquals(1, theIds.size());
		}
		finally
		{
			Log.remove(aSink);
			CommonSettings.CLUSTERING_MISSED_MESSAGE.setValue(false);
		}
	}
}
