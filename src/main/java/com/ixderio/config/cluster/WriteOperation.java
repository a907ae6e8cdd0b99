package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.APITimeoutException;
import com.ixderio.AccessControlState;
import com.ixderio.CommonSettings;
import com.ixderio.IntClass;
import com.ixderio.Log;
import com.ixderio.ProductInfo;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.ClusterManager;
import com.ixderio.cluster.IClusterMessage;
import com.ixderio.cluster.IClusterMessageCtx;
import com.ixderio.config.IWriteOperations;
import com.ixderio.io.XmlSerializer;
import com.ixderio.util.ICache;
import com.ixderio.util.UBCache;
import com.ixderio.util.Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A write operation that is broadcast to the cluster and applied to the IWriteOperations of every member.
 <p>The originating member sends the operation via ClusterManager.send() and waits until its own copy has been
 processed, or until the commit timeout elapses. Errors raised while processing are returned to the caller. */
public abstract class WriteOperation implements IClusterMessage
{
private static final ClusterManager CLUSTER = ClusterManager.SINGLETON;

/**
 * Maps each pending operation to itself so a received copy can be resolved to the original by ID;
 * entries live only from just before send until broadcastExecute() returns.
 */
private static final Map<WriteOperation, WriteOperation> itsConcurrentOps =
    Collections.synchronizedMap(new HashMap<WriteOperation, WriteOperation>());
private static final ICache itsClusterMemberCommits = UBCache.create(false, 15, 4096);

private static final Object itsNextIDMonitor = new Object();
private static int itsNextID;	// a global within the JVM that ensures that every commit has an
										// ID that is unique within the JVM.

// instance specific fields. These are persisted, and dumped to logs for auditing.
	int itsID;			// Unique ID for this transaction.
	String itsUser;	// Who set this modification in motion.
	String itsRole;		// The role on the system that the user had.
	String itsGroup;	// The group of the user.
	final String itsMemberID;	// ID of the member that created this object. This is initialized when the object is constructed.

// transient fields -- not persisted.
		 transient boolean itNeedsToReplicate	= true;	// Do we need to send this operation to the cluster?
		 transient boolean itIsProcessed;							// Did we process this request?
		 transient Throwable itsException;				// Describes an error when processing - null == no error.
		 transient Object itsReturnValue;					// The value of the operation. This depends on the operation.
		
		
	WriteOperation() {
		itsMemberID	= ProductInfo.getMemberID();
	}
	
	public void execute (IClusterMessageCtx ctx) throws Exception
	{
		assert itsMemberID != null;	// verify that it was initialized
		final WriteOperation thiz;
		
		// track the last commit ID seen from each origin to detect missed messages
		synchronized (itsClusterMemberCommits) {
			final Object origin		= ctx.getOrigin();
			final IntClass ic	= (IntClass) itsClusterMemberCommits.get(origin);
			if (ic == null)
				itsClusterMemberCommits.put (origin, new IntClass(itsID+1));
			 else {
				final int increment = ic.increment();
			
				// On a gap the expected ID is reset to itsID+1, so one gap is logged once rather
				// than on every later message.
				if (itsID != increment) {
					if (CommonSettings.CLUSTERING_MISSED_MESSAGE.isTrue()) {
						final ClusterNodeName name	= new ClusterNodeName (origin, this.itsMemberID);
						Log.log (ClusteringMessages.MISSED_CLUSTER_MESSAGE, name, Integer.valueOf(increment), Integer.valueOf(itsID));
					}
					
					ic.set (itsID+1);
				}
			}
		}
		
		if (ctx.isMine()) {
			// The received copy is a different object from the sender's, but equals() and
			// hashCode() use only itsID, so this lookup finds the original that broadcastExecute()
			// is waiting on.
			thiz	= itsConcurrentOps.get (this);
			// No waiter means broadcastExecute() already returned, after a timeout or an
			// interrupt, and deregistered; the operation is still applied here.
			if (thiz == null) {
				if (Log.canLog (ApplicationMessages.WARNING_MESSAGE)) {
					String s = "Operation timed out for: " + this + '\n' + XmlSerializer.xmlSerializeToString (this);
					Log.log (ApplicationMessages.WARNING_MESSAGE, s);
				}
				doExecute (ctx, this);
			} else {
				// Errors are stored on the original rather than thrown, so the waiting caller gets
				// them and is still released below instead of waiting out the timeout.
				try {
					doExecute (ctx, thiz);
				} catch (Throwable e) {
					thiz.itsException	= e;	// on error, remember the error we got rather than the return value
				}
				
				// The flag is set under the same lock that broadcastExecute() holds while checking
				// it, so a notify that comes before the wait is not lost.
				synchronized (thiz) {
					thiz.itIsProcessed	= true;
					thiz.notifyAll();	// let broadcastExecute() know that it is able to continue.
				}
			}
		} else
			doExecute (ctx, this);
	}



	private void doExecute (IClusterMessageCtx ctx, final WriteOperation thiz)
		throws Exception
	{
		final IWriteOperations itsConfigMgr	= ClusterImpl.itsConfigMgr;
		// With no config manager the operation is skipped; the return value stays null and it
		// counts as processed without error.
		if (itsConfigMgr == null)
			return;
		else {
			Exception exception	= null;
			boolean success			= false;
			
			AccessControlState.startImpersonate (thiz.itsUser, thiz.itsRole, thiz.itsGroup);
			try {
				// The result goes onto thiz, so on the originating member it reaches the object
				// being waited on.
				thiz.itsReturnValue	= thiz.execute (itsConfigMgr);
				success	= true;
			} catch (Exception e) {
				exception	= e;
				throw e;
			} finally {
				// Impersonation always ends here, even when execute() throws.
				AccessControlState.endImpersonate();
				
				if (CommonSettings.CLUSTERING_AUDIT_CONFIG_MODS.isTrue()) {
					final StringBuilder buf	= new StringBuilder();
					final String cname		= getClass().getName();
					final int pIdx				= cname.lastIndexOf ('.');
					// For example class com.ixderio.config.cluster.Foo with ID 7 gives "[7] Foo
					// from myself succeeded.".
					buf.append ('[').append(itsID).append("] ").append (cname.substring (pIdx+1));
					if (ctx.isMine())
						buf.append (" from myself");
					 else
						buf.append (" from ").append (ctx.getOrigin());
					
					if (success)
						buf.append (" succeeded.\n");
					 else
						buf.append (" failed.\n");
					buf.append (XmlSerializer.xmlSerializeToString (this));
					
					if (exception != null) {
						buf.append ("\n\n").append (APIException.stackDump (exception));
					}
					
					Log.forceDebug (ClusteringMessages.CATALOG, buf);
				}
			}
		}
	}

	/** Broadcasts this object to the cluster and waits until it has been processed locally.
	 @throws APIException if the wait timed out or was interrupted, or if processing the operation failed. */
	Object broadcastExecute() throws APIException
	{
		final WriteOperation thiz	=	this;
		
		thiz.itsUser	= AccessControlState.getUserName();
		thiz.itsRole	= AccessControlState.getUserRoleName();
		thiz.itsGroup	= AccessControlState.getUserGroup();
		
		synchronized (itsNextIDMonitor) {
			// IDs are unique only within this JVM; receivers also key by origin to tell senders
			// apart.
			thiz.itsID	= itsNextID++;	// make sure that we get a unique sequence number before continuing
		}
		// Registered before sending so that, even if processing runs before the wait begins,
		// execute() still finds the original.
		itsConcurrentOps.put (thiz, thiz);
		
		try {
			CLUSTER.send (thiz);
		  	
			synchronized (thiz) {
				if (!thiz.itIsProcessed) {
					try {
						APITimeoutException.wait (thiz, CommonSettings.CLUSTERING_COMMIT_TIMEOUT._getValue());
					} catch (APITimeoutException e) {
						if (CommonSettings.CLUSTERING_THREAD_DUMP_ON_TIMEOUT.isTrue())
							Util.generateThreadDump();
						if (Log.canLog (ApplicationMessages.WARNING_MESSAGE)) {
							Log.log (ApplicationMessages.WARNING_MESSAGE, "Operation timed out for: " + thiz + '\n' + XmlSerializer.xmlSerializeToString (thiz));
						}
						throw e;
					} catch (InterruptedException e) {
						throw new APIException (e, ApplicationMessages.INTERRUPTED_EX);
					}
				}
			}
			
			final Throwable exception	= thiz.itsException;
			if (exception == null)
				return thiz.itsReturnValue;
			else if (exception instanceof APIException) {
				APIException t		= (APIException) exception;
				throw new APIException (exception, ApplicationMessages.ERROR_MESSAGE, t.getMessage());
			} else
				throw new APIException (exception, ApplicationMessages.EXCEPTION);
		} finally {
			// Always deregistered; if processing arrives later, execute() takes the no-waiter
			// path.
			itsConcurrentOps.remove (thiz);
		}
	}
	
	// *** Implementation Defined Methods ***
	
	abstract Object execute (IWriteOperations configMgr) throws Exception;
	
	
	/** Two operations are equal when their IDs match.
	@param o The object to compare.
	@return true if the two objects are equal. */
	public boolean equals (Object o)
	{
		// Equality uses only the ID, matching hashCode().
		final WriteOperation thw	= (WriteOperation) o;
		if (this.itsID == thw.itsID)
			return true;
		else
			return false;
	}
	
	/** @return A hashcode for use in hash maps. */
	public int hashCode()
		{ return itsID; }
	
	/** @return A unique ID for this operation. Unique within the JVM. */
	public int getID()
		{ return itsID; }
		
	/** @return The username of the person who started this operation. */
	public String getUser()
		{ return itsUser; }
	
	/** @return The role of the user. */
	public String getRole()
		{ return itsRole; }
	
	/** @return Identification of the group used to connect. */
	public String getGroup()
		{ return itsGroup; }
	
	/** @return the ID of the member that created this operation. */
	public String getMemberID()
	{
		return itsMemberID;
	}

} // End of WriteOperation
