/*
 * Public configuration manager. Each method passes its arguments unchanged to itsSingleton, a
 * member of the ConfigTask base class, and returns its result, so searching, counting, saving,
 * loading and callback registration are handled there.
 */
package com.ixderio.config;

import com.ixderio.APIException;

import java.util.List;

public class ConfigMgr extends ConfigTask implements IConfigMgr
{
	
	// -------------------------------------
	// Constructor
	// -------------------------------------
	public ConfigMgr() throws APIException
	{		
		// Any APIException from the base constructor passes straight to the caller.
		super();
	}

	// -------------------------------------
	// Services
	// -------------------------------------
	
	public <T extends BaseData> void find(T a_pattern, List<? super T> a_results) throws APIException
	{ 
		// Matches are added to the caller's list rather than returned; the list only needs to
		// accept T.
		itsSingleton.find(a_pattern, a_results);
	}
	
	public int findCount(BaseData a_pattern, int a_stopAfter) throws APIException
	{
		// a_stopAfter is passed on as given, so any limit on counting is applied by the callee.
		return itsSingleton.findCount(a_pattern, a_stopAfter);
	}
	
	public long lastChanged() throws APIException
	{
		return itsSingleton.lastChanged();
	}
	
	public void saveAs(String aFileName) throws APIException
	{
		itsSingleton.saveAs(aFileName);
	}
	
	public void save() throws APIException
	{ 
		itsSingleton.save();
	}
	
	public String saveDebug(String aLid) throws APIException
	{
		return itsSingleton.saveDebug(aLid);
	}
	
	public InitResult load() throws APIException
	{
		return itsSingleton.load();
	}
	
	public void synchronize() throws APIException
	{ 
		itsSingleton.synchronize();
	}
	
	public void register(String aKey, ICallback aCallback) throws APIException
	{
		itsSingleton.register(aKey, aCallback);
	}
	
	public void unregister(String aKey, ICallback aCallback) throws APIException
	{ 
		itsSingleton.unregister(aKey, aCallback);
	}
	
	public BaseData.VectorOf search(ConfigSearchQuery query) throws APIException
	{
		return itsSingleton.search(query);
	}
	
	public int getCount(String a_className) throws APIException
	{
		return itsSingleton.getCount(a_className);
	}

	public <T extends BaseData> void executeMatcher(IBaseDataMatcher a_matcher, List<? super T> a_results) throws APIException
	{
		// As with find, matcher results go into the caller's list.
		itsSingleton.executeMatcher(a_matcher, a_results);
	}
	
	public void setAutosave(int aSeconds) throws APIException
	{
		itsSingleton.setAutosave(aSeconds);
	}
}
