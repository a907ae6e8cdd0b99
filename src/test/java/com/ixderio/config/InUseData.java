package com.ixderio.config;

import com.ixderio.APIException;

/**
 * Test model: an object whose reference forbids deleting what it refers to.
 */
public class InUseData extends BaseData
{
	private BaseData itsTarget;

	static final FieldInfo itsTargetInfo = new FieldInfo(null, false, false, FieldInfo.kDeleteSelfAbort, FieldInfo.kGraphNone);

	public BaseData getTarget() throws APIException { get(); return itsTarget; }
	public void setTarget(BaseData theValue) throws APIException { preSet(); itsTarget = theValue; postSet(); }
}
