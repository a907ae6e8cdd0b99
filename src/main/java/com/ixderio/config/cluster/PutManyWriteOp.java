/*
 * Wraps a putMany call: the constructor checks the data and chooses whether to replicate, and
 * execute applies it to the given manager.
 */
package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.config.IWriteOperations;

/**
 * The put many write operation.
 */
public class PutManyWriteOp extends com.ixderio.config.cluster.WriteOperation {
	PutManyWriteOp(TypedVector baseDatas) throws APIException {
		// PrepareBDs throws when replicatable and IBdNoReplicate data are mixed, and generates
		// missing key IDs before any write.
		PrepareBDs prepare = new PrepareBDs();
		prepare.traverse(baseDatas);
		itNeedsToReplicate = prepare.mustReplicate();
		itsBaseDatas = baseDatas;
	}

	Object execute(IWriteOperations configMgr) throws Exception {
		configMgr.putMany(itsBaseDatas);
		return null;
	}

	public TypedVector getBaseDatas() {
		return itsBaseDatas;
	}

	private TypedVector itsBaseDatas;
}
