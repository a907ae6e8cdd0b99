/*
 * Write operation that deletes a list of key IDs on whichever configuration manager it is given
 * and returns null.
 */
package com.ixderio.config.cluster;

import com.ixderio.VectorOfString;
import com.ixderio.config.IWriteOperations;

/**
 * The delete many write operation.
 */
public class DeleteManyWriteOp extends WriteOperation {
	DeleteManyWriteOp(VectorOfString keyIDs) {
		itsKeyIDs = keyIDs;
	}

	/**
	 * No PrepareBDs check runs here, so itNeedsToReplicate stays as WriteOperation sets it.
	 */
	Object execute(IWriteOperations configMgr) throws Exception {
		configMgr.deleteMany(itsKeyIDs);
		return null;
	}

	public VectorOfString getKeyIDs() {
		return itsKeyIDs;
	}

	private VectorOfString itsKeyIDs;
}
