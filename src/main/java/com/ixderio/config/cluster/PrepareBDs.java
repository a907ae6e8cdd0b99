package com.ixderio.config.cluster;

import com.ixderio.APIException;
import com.ixderio.catalog.ClusteringMessages;
import com.ixderio.cluster.IBdNoReplicate;
import com.ixderio.config.BaseData;
import com.ixderio.config.BaseDataTraversal;
import com.ixderio.config.Util;

/**
 * Verifies that the BaseData being written can be replicated. When mixing
 * IBdNoReplicate objects with replicatable ones, an exception is thrown.
 */
class PrepareBDs extends BaseDataTraversal {
	PrepareBDs() {
	}

	boolean mustReplicate() {
		if (itMustReplicate == null) {
			return true; // This includes the case where we never saw a BaseData
		}
		return itMustReplicate.booleanValue();
	}

	/* override */ protected void processBaseData(BaseData baseData) throws APIException {
		if (baseData instanceof IBdNoReplicate) {
			if (itMustReplicate == null)
				itMustReplicate = Boolean.FALSE;
			else if (itMustReplicate)
				throw new APIException(ClusteringMessages.CANNOT_MIX_REPLICATABLE_WITH_NON_REPLICATABLE);
		} else if (!baseData._getIsLeaf()) {
			if (itMustReplicate == null)
				itMustReplicate = Boolean.TRUE;
			else if (!itMustReplicate)
				throw new APIException(ClusteringMessages.CANNOT_MIX_REPLICATABLE_WITH_NON_REPLICATABLE);
		}

		// All BaseData must have a Key ID
		if (Util.isBlank(baseData.getKeyID())) {
			baseData.generateKey();
		}

		super.processBaseData(baseData);
	}

	private Boolean itMustReplicate; // Initially null
}
