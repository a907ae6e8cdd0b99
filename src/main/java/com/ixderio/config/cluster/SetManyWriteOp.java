/*
 * Wraps a setMany call: the constructor checks the data and chooses whether to replicate, and
 * execute applies it to the given manager.
 */
package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.config.BaseData;
import com.ixderio.config.IWriteOperations;

/**
 * The set many write operation.
 */
public class SetManyWriteOp extends WriteOperation {
	SetManyWriteOp(BaseData.VectorOf baseDatas) throws APIException {
		PrepareBDs prepare = new PrepareBDs();
		prepare.traverse(baseDatas);
		itNeedsToReplicate = prepare.mustReplicate();
		itsBaseDatas = baseDatas;
	}

	Object execute(IWriteOperations configMgr) throws Exception {
		// Returns the manager's setMany result, which ClusterImpl.setMany casts back to
		// BaseData.VectorOf.
		return configMgr.setMany(itsBaseDatas);
	}

	public TypedVector getBaseDatas() {
		return itsBaseDatas;
	}

	private BaseData.VectorOf itsBaseDatas;
}
