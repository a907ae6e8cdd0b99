/*
 * Intercepts calls made on a configuration manager and answers reads from a per-proxy intern map
 * of BaseData. invoke sends get, findByKey, find, executeMatcher and findManyByKey to cache-aware
 * paths. These look keys up in the map and fetch misses through ConfigMgrImp. Every other call,
 * and a get or findByKey miss, goes to the delegate, whose BaseData results are replaced by
 * interned copies. The map is created lazily and dropped on a deletion, or on a change to an
 * object not marked IRuntimeCacheNoDrop, so the next access starts with an empty one.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APISessionHandler;
import com.ixderio.BaseUtil;
import com.ixderio.VectorOfString;

import java.util.List;
import java.util.Map;

class ConfigMgrCacheProxy
	implements APISessionHandler, ICallback
{
	ConfigMgrCacheProxy(Object a_delegate) throws APIException
	{
		itsDelegate = a_delegate;
			
		LocalCallbackReceiver localCB = new LocalCallbackReceiver(this);
		ConfigMgrImp lConfigMgrImp = ConfigTask.getConfigMgrImp();
		lConfigMgrImp.register(null, localCB);
	}
	

	public Object invoke(Context a_context) throws Throwable
	{
		// The super-user check comes before every path, cached or not.
		BDAccessControl.mustBeSuperUser();
		IInternMap 	lIntern = _getInternMap();
		
		String methodName = a_context.getMethodName();

		// look for special case
		if(	"get".equals(methodName) ||
			"findByKey".equals(methodName))
		{
			// Check cache first!
			BaseData lBD = lIntern.read((String)a_context.getArgs()[0]);
			// A leaf entry or a miss falls through to the delegate call below, whose result is
			// then interned.
			if (lBD != null && !lBD._getIsLeaf())
			{
				return lBD;
			}
		}
		else if (isFindWithOneArg(a_context))
		{
			// The keys of all matches come from ConfigMgrImp and are resolved through the cache
			// into a new list.
			return processFindWithOneArg(a_context);
		}
		else if (isFindWithOutArg(a_context))
		{
			// The second argument is the caller's output list; it is filled and also returned.
			return processFindWithOutArg(a_context);
		}
		else if (isExecuteMatcher(a_context))
		{
			processExecuteMatcher(a_context);
			// Results are already in the caller's list, so nothing is returned.
			return null;
		}
		else if (a_context.getMethodName().equals("findManyByKey"))
		{
			return processFindManyByKeys(a_context);
		}

		// otherwise
		Object 	lResult = a_context.invokeNext(itsDelegate);
		// A change made by the call has dropped the map read above, so the current one is used.
		return _processObject(a_context, lResult, _getInternMap());
	}
	
	private boolean isFindWithOneArg(Context a_context)
	{
		return  a_context.getMethodName().equals("find") &&
				(a_context.getArgs().length == 1);
	}
	
	private List<BaseData> processFindWithOneArg(Context a_context) throws Throwable
	{
		ConfigMgrImp lConfigMgrImp = ConfigTask.getConfigMgrImp();
		VectorOfString lK = lConfigMgrImp.findAllKeys((BaseData)a_context.getArgs()[0]);

		return extractBDFromKeys(lK, a_context, null);
	}
	
	private boolean isFindWithOutArg(Context a_context)
	{
		return  a_context.getMethodName().equals("find") &&
				(a_context.getArgs().length == 2);
	}
	
	@SuppressWarnings("unchecked")
	private List<BaseData> processFindWithOutArg(Context a_context) throws Throwable
	{
		ConfigMgrImp lConfigMgrImp = ConfigTask.getConfigMgrImp();
		VectorOfString lK = lConfigMgrImp.findAllKeys((BaseData)a_context.getArgs()[0]);
		return extractBDFromKeys(lK, a_context, (List<BaseData>)a_context.getArgs()[1]);
	}
	
	private boolean isExecuteMatcher(Context a_context)
	{
		if (!a_context.getMethodName().equals("executeMatcher")) return false;
		
		assert a_context.getArgs().length == 2;
		
		// With no output list, executeMatcher takes the general delegate path instead.
		if (a_context.getArgs()[1] == null) return false;
		
		return true;
	}

	@SuppressWarnings("unchecked")
	private void processExecuteMatcher(Context a_context) throws Throwable
	
	{
		IBaseDataMatcher lMatcher = (IBaseDataMatcher)a_context.getArgs()[0];
		ExtractKeyIDsBaseDataMatcher lKeyMatcher = new ExtractKeyIDsBaseDataMatcher(lMatcher);
		List<String> 	lK;
		List<BaseData> 	lOut = (List<BaseData>)a_context.getArgs()[1];
		ConfigMgrImp 	lConfigMgrImp = ConfigTask.getConfigMgrImp();

		// The wrapping matcher only collects matching keys, so no result list is passed; the
		// objects are built from those keys below.
		lConfigMgrImp.executeMatcher(lKeyMatcher, null);
		
		lK = lKeyMatcher.getMatchingKeys();
		extractBDFromKeys(lK, a_context, lOut);
	}
		
	private List<BaseData> processFindManyByKeys(Context a_context) throws Throwable
	{
		return extractBDFromKeys((VectorOfString)a_context.getArgs()[0], a_context, null);
	}
	
	private List<BaseData> extractBDFromKeys(List<String> a_keys, 
												Context a_context,
												List<BaseData> a_results) throws APIException
	{
		// The caller's list must arrive empty, because its positions are matched one to one with
		// the keys.
		assert BaseUtil.isBlank(a_results);
		
		// With no keys, calls without an output list get a new empty VectorOf, and otherwise the
		// caller's list is returned untouched.
		if (BaseUtil.isBlank(a_keys))
		{
			if (a_results == null)
				return new BaseData.VectorOf();
			
			return a_results;
		}

		if (a_results == null)
		{
			a_results = new BaseData.VectorOf(a_keys.size());
		}
		
		IInternMap lIntern = _getInternMap();
		ConfigMgrImp lConfigMgrImp = ConfigTask.getConfigMgrImp();

		// After this call, position i of a_results is read as the cached entry for key i, with
		// null for a miss.
		lIntern.readMany(a_keys, a_results);

		for (int i = 0, n = a_keys.size(); i < n; i++)
		{
			BaseData lOther = a_results.get(i);
			
			if (lOther == null)
			{
				// Each miss is fetched from ConfigMgrImp and interned, then stored at the same
				// position, so the result order follows a_keys.
				lOther = lConfigMgrImp.get(a_keys.get(i));
				lOther = _processBD(a_context, lOther, lIntern);
				a_results.set(i, lOther);
			}
		}
		
		return a_results;
	}
	
	private Object _processObject(Context a_context, Object aRet, IInternMap aIntern) throws APIException
	{
		if(aRet instanceof BaseData)
		{
			BaseData lBD = (BaseData)aRet;
			return _processBD(a_context, lBD, aIntern);
		}
		else if (aRet instanceof List<?>)
		{
			@SuppressWarnings("unchecked")
			List<Object> vect = (List<Object>)aRet;
			int vectSize = vect.size();

			// Elements are replaced in place in the returned list; elements that are not BaseData
			// are kept as they are.
			for(int i = 0; i<vectSize; i++)
			{
				Object obj = vect.get(i);
				if(obj instanceof BaseData)
				{
					BaseData bdObj = (BaseData)obj;
					vect.set(i, _processBD(a_context, bdObj, aIntern));
				}
			}
			
			return vect;
		}
		
		return aRet;
	}

	private BaseData _processBD(Context a_context, BaseData aData,
							   IInternMap  aIntern) throws APIException
	{
		// An existing non-leaf entry wins over the new object. A leaf entry or a miss causes aData
		// to be written, and the stored copy gets the facade as its config manager.
		BaseData	lBD = aIntern.read(aData.getKeyID());

		if(lBD != null && !lBD._getIsLeaf())
		{
			return lBD;
		}
		
		lBD = aIntern.write(aData);
		lBD._setConfigMgr((IConfigMgr)a_context.getFacade());
		
		return lBD;
	}


	private synchronized void _dumpCache()
	{
		if (itsInternMap != null)
		{
			// Only the reference is dropped, so a call already holding the old map keeps using it;
			// the next _getInternMap builds a new one.
			itsInternMap = null;
		}
	}
	
	private synchronized IInternMap _getInternMap()
	{
		if(itsInternMap == null)
		{
			itsInternMap = new InternMap(false);
			((InternMap)itsInternMap).setNoDirectAccess(true);
		}
		
		return itsInternMap;
	}
	
	// --------------------------------------------------------------------
	
	public void isChanged(Object aWhat) throws APIException
	{
		@SuppressWarnings("unchecked")
		Map<?, CallbackRecord> lMap = (Map<?, CallbackRecord>)aWhat;
		for (CallbackRecord lCR : lMap.values())
		{
			BaseData lChanged = (BaseData) lCR.cbObject;

			// One changed object without IRuntimeCacheNoDrop is enough to drop the whole map; if
			// every changed object carries it, the map stays.
			if (!(lChanged instanceof IRuntimeCacheNoDrop))
			{
				_dumpCache();
				break;
			}
		}
	}
	public void isNew(Object a_BDOBject) throws APIException
	{
		//nothing to do here
	}

	public void isDeleted(String a_key, Class<? extends BaseData> a_class) throws APIException
	{
		// Any deletion drops the map, whatever the key or class.
		_dumpCache();
	}
	
	// --------------------------------------------------------------------
	
	private Object			itsDelegate;
	private IInternMap 	itsInternMap;
}
