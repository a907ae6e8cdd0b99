package com.ixderio.config;

import com.ixderio.APIException;

/**
 * This class is used to set the associated configuration manager into existing {@link BaseData}.
 */
public class SetConfigMgrTraversal extends BaseDataTraversal {

	private IConfigTask itsConfigTask;

	public SetConfigMgrTraversal(IConfigTask aConfigTask) {
		itsConfigTask = aConfigTask;
	}

	protected void processBaseData(BaseData aBaseData) throws APIException {
		// The manager is set on each object before the base traversal continues from it.
		aBaseData._setConfigMgr(itsConfigTask);
		super.processBaseData(aBaseData);
	}

}
