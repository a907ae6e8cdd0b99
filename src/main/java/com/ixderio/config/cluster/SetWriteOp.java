/*
 * Wraps a single set: the constructor checks the data and chooses whether to replicate, and
 * execute applies it.
 */
package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.IWriteOperations;

/**
 * The set write operation.
 */
public class SetWriteOp extends WriteOperation {

	SetWriteOp(BaseData baseData) throws APIException {
		PrepareBDs prepare = new PrepareBDs();
		prepare.traverse(baseData);
		itNeedsToReplicate = prepare.mustReplicate();
		itsBaseData = baseData;
	}

	Object execute(IWriteOperations configMgr) throws Exception {
		// Returns the manager's set result, which ClusterImpl.set casts back to BaseData.
		return configMgr.set(itsBaseData);
	}

	public BaseData getBaseData() {
		return itsBaseData;
	}

	private BaseData itsBaseData;
}
