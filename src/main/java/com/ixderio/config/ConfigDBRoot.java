/*
 * Holds the shared root state of a configuration database: a map from names to sets of data
 * references, a callback manager and a global intern map. clear() resets the field info, the
 * partition and the intern map together.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.IRWLock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//
// Handles the root state of a Config DB...
//

class ConfigDBRoot
{
	Map<String, Set<IBaseDataRef>> rootPartition = new HashMap<String, Set<IBaseDataRef>>();
	CallbackManager itsCallbackMgr = new CallbackManager();
	transient IInternMap globIntern;

	
	ConfigDBRoot(IInternMapCallback a_callback, IRWLock a_lock)
	{
		globIntern = new InternMap(a_callback, a_lock); 
		
		InternMap lGlobIntern = (InternMap) globIntern;
		lGlobIntern.setNoDirectAccess(true);
		lGlobIntern.setInDebug(ConfigMgrImp.getInDebug());
	}
	
	public void clear() throws APIException
	{
		FieldInfo.clearAll();
		rootPartition.clear();
		globIntern.clear();
	}
}
