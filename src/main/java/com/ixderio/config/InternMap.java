package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIValidateException;
import com.ixderio.AccessControlState;
import com.ixderio.AuditChanges;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.CommonSettings;
import com.ixderio.ConfigChangeRecordFilter;
import com.ixderio.IRWLock;
import com.ixderio.IndexedVector;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.ProductSettings;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApiMessages;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.catalog.Message;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class InternMap implements IInternMap
{
	private static ClockProfile UPDATE_PROFILER = new ClockProfile("InternMap.update");
	private static ClockProfile UPDATE_PROFILER_GC = new ClockProfile("InternMap.updateGC");
	private static ClockProfile DELETE_PROFILER = new ClockProfile("InternMap.delete");
	private static ClockProfile DELETE_PROFILER_GC = new ClockProfile("InternMap.deleteGC");
	private static ClockProfile ADD_ROLLBACK_PROFILER = new ClockProfile("InternMap.prepareRollback");

	static final char kOpTypeAdd = 'A';
	static final char kOpTypeChange = 'C';
	static final char kOpTypeRemove = 'R';

	static final char kOpTypeDelete = 'D';
	static final char kOpTypeRead = 'r';
	static final char kOpTypeCreate = 'c';
	static final Map<Character,Message> kOpTypeText;
	static {
		kOpTypeText = new HashMap<Character,Message>();
		kOpTypeText.put(new Character(kOpTypeAdd), CfgmgrMessages.ADD_OPERATION);
		kOpTypeText.put(new Character(kOpTypeChange), CfgmgrMessages.CHANGE_OPERATION);
		kOpTypeText.put(new Character(kOpTypeRemove), CfgmgrMessages.REMOVE_OPERATION);
		kOpTypeText.put(new Character(kOpTypeDelete), CfgmgrMessages.DELETE_OPERATION);
		kOpTypeText.put(new Character(kOpTypeRead), CfgmgrMessages.READ_OPERATION);
		kOpTypeText.put(new Character(kOpTypeCreate), CfgmgrMessages.CREATE_OPERATION);
	}

	static final char kFieldTypeVector = 'V';
	static final char kFieldTypeBaseData = 'B';
	static final char kUnknown = 'U';

	/**
	 * Null when the lookup failed; _getConfigChangeRecordFilter then skips the rollback snapshot.
	 */
	private final static Field FIELD_ConfigChangeRecordFilter;
	static {
	    Field field;
        try {
            field = Util.getField(ProductSettings.class, "itsConfigChangeRecordFilter");
        } catch (APIException ex) {
            Log.log(ApplicationMessages.EXCEPTION, ex);
            field = null;
        }
        FIELD_ConfigChangeRecordFilter = field;
	}
	
	/**
	 * These are bit flags combined with |. kDFAll sets all 16 low bits, so any change is dirty and
	 * notifies unless kDFCallback is masked out.
	 */
	private static final int kDFClean     = 0; // clean
	private static final int kDFDirty      = 1; // dirty
	private static final int kDFCallback   = 2; // temporary field to determine if we need to notify of changes
	private static final int kDFAll        = 0xFFFF;
	
	private static Field	ourFieldKeyID;
	private static Field	ourFieldKeyName;
	private static Field	ourFieldCode;
	static {
		try {
			ourFieldKeyID = Util.getField(BaseData.class, "itsKeyID");
			ourFieldKeyName = Util.getField(BaseData.class, "itsKeyName");
			ourFieldCode = Util.getField(BaseData.class, "itsCode");
		} catch (APIException exc) {
			exc.printStackTrace();
			ourFieldKeyID = null;
			ourFieldKeyName = null;
			ourFieldCode = null;
		}
	}
	
	protected static final Object NULL_VALUE = new Object();

	public static final String LEAF_BASEDATAS_ERROR = "Leaf BaseDatas are not allowed in the design time InternMap.";

	private IRWLock				itsRWLock;
	private IInternMapCallback	itsCallback;
	private long				itsLastChangeTS; // timestamp of last change, 0 while a change is being prepared

	private Map<String,IBaseDataRef>			itsMap;
	private boolean				itsEnforceValidation;	// enforce field constraints in map
	private boolean				itsTrackVersions;		// automatically increment version for every map Change
	private final boolean		itsForceGCAfterDelete; 	// -Dcom.ixderio.DeleteGC VM argument used to force GC after each delete call
	private final boolean		itsEnableAccessControl; // enforce permissions in map
	private boolean				itsNoDirectAccess;
	private boolean				itsInDebug;
	private final boolean		itsStoreRecordSets; 	// allow storing cachable RecordSets
	private Map<String,RollbackEntry> itsRollback; // holds contents of BaseData objects for rollback function
	private long				itsRollbackLastChangeTS;

	private Set<BaseData>  			itsLeafBDs; // Tracks any leaf BaseDatas that may have been added to the InternMap.
	private Map<Object,Object> 		itsSourceData; // Temp lookup table used when combining source and target BaseData objects.
	private Map<String,String>		itsDSAs; // Maps keyIDs of referencing objects to keyIDs of deleted objects they point to with a delete-self-abort field.
	private final boolean itsInDesignConfigMgr;

	public InternMap(boolean forDesignTime)
	{
		this(null, forDesignTime, null);
	}

	public InternMap(IInternMapCallback callback, IRWLock rwLock)
	{
		this(callback,true,rwLock);
	}

    /**
     * itsLeafBDs exists only in design time, so all leaf tracking is guarded by
     * itsEnforceValidation.
     */
    public InternMap(IInternMapCallback callback, boolean forDesignTime, IRWLock rwLock)
	{
		itsCallback = callback;
		itsMap = new HashMap<String,IBaseDataRef>();
		itsRollback = new LinkedHashMap<String,RollbackEntry>();
		itsEnforceValidation = forDesignTime;
		itsTrackVersions = forDesignTime;
		itsInDesignConfigMgr = forDesignTime;
		if (forDesignTime)
			itsLeafBDs = new HashSet<BaseData>();

		itsEnableAccessControl =  forDesignTime;

		itsStoreRecordSets     =  forDesignTime;

		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		itsForceGCAfterDelete = Boolean.getBoolean("com.ixderio.DeleteGC");

		if (rwLock != null)
			itsRWLock = rwLock;
		else
			itsRWLock = IRWLock.create();

		// Identity-based, so distinct but equal source objects get separate entries.
		itsSourceData = new IdentityHashMap<Object,Object>();
		itsDSAs = new HashMap<String,String>();

		itsLastChangeTS = System.currentTimeMillis();
	}

    public void setNoDirectAccess(boolean target)
    {
        itsNoDirectAccess = target;
    }

    public boolean getNoDirectAccess()
    {
        return itsNoDirectAccess;
    }

    public void  setInDebug(boolean value)
    {
        itsInDebug = value;
    }

    public boolean getInDesignConfigMgr()
    {
        return itsInDesignConfigMgr;
    }

	/**
	 * Replaces the whole map. A blank list returns without touching it. Every failure, including
	 * constraint violations, is rethrown as INTERN_FAILED, and entries stored before the failure
	 * remain.
	 */
	@Override
	public void init(List<BaseData> entries) throws APIException
	{
		if (BaseUtil.isBlank(entries))
            return;

		itsRWLock.forWriting();
		try {
			//i.e. for 75 entries we want 112 buckets
			int hashSize = (int)((BaseUtil.size(entries))*1.5); //0.75 load-factor (i.e. 2/3)
			itsMap = new HashMap<String,IBaseDataRef>(hashSize);

			itsLastChangeTS = System.currentTimeMillis();
			int length = entries.size();
			for (int i=0; i<length; ++i)
			{
				BaseData bd;
				// Entries that are not BaseDatas are skipped.
				try {
					bd = entries.get(i);
				} catch (ClassCastException exc) {
					continue;
				}
				if (bd == null)
					continue;

				// Initialize the field attributes before UniRefs are bound; an error
				// message is returned if the field constraints are violated.
				String err = null;
				if (itsEnforceValidation)
					err = bd.setAttrs();
				if (err != null)
					throw new APIException(CfgmgrMessages.FIELD_CONSTRAINTS_VIOLATION,err);

				bd._setIsMapped(true);
				bd._setInternMap(this); // do this first so _updateUniRefs can get to the InternMap
				bd._updateUniRefs();
				IBaseDataRef ref;
				// Unpublished objects in design time are held weakly so they can be collected; all
				// others strongly.
				if (itsEnforceValidation && !bd._getIsPublished())
					ref = bd.fetchWeakRef(itsMap);
				else
					ref = bd.fetchStrongRef();
				storeRefID(ref);
				notifyNew(bd);
				bd.clean();

				// Give every RecordSet field a RecordSetID built from the field name and the BD,
				// keeping the populate information of a previous ID.
				initRecordSets(bd);
			} // for
		} catch (Throwable exc) {
			throw new APIException(exc, CfgmgrMessages.INTERN_FAILED);
		} finally {
			itsRWLock.release();
		}
	} // init

	/*
	 * This initializes the given BaseData's RecordSetIDs if any exist.
	 */
	protected static void initRecordSets(BaseData bd) throws APIException
	{
		List<Field> fields = Util.getAllRecordSetFields(bd.getClass());
		int length = BaseUtil.size(fields);
		for (int i=0; i<length; i++)
		{
    		Field f = fields.get(i);
    		RecordSet rs  = (RecordSet) Reflection.getField(f,bd);
    		if (rs != null)
    		{
    			RecordSetID oldID = rs.getID();
    			RecordSetID newID = RecordSetID.create(bd, f.getName(), rs.getEntityClass(), null);
    			rs.setID(newID); // Save the ID object early so anything can use it immediately
    			if (oldID != null)
    			{
    				oldID.initFromCacheInfoIfNeeded(); //Always initialize populate information before copying it over.
    	    		newID.populateFrom(oldID);
    			}
    		}
		}
	}


	/**
	 * Returns a copy taken under the read lock. Collected weak refs are skipped, and no permission
	 * filter applies, unlike read.
	 */
	@Override
	public Collection<BaseData> getValues() throws APIException
	{

		itsRWLock.forReading();
		try {
			Collection<IBaseDataRef> list = itsMap.values();
			Collection<BaseData> rvals = new ArrayList<BaseData>(list.size());

			for (IBaseDataRef ibd : list)
			{
				if (  ibd != null )
					{
					BaseData bd = ibd.fetchBaseData();
					if (bd != null)
						rvals.add(bd);
				}
			}

			return rvals;
		} catch (Throwable e) {
			throw new APIException(e, CfgmgrMessages.INTERN_FAILED);
		} finally {
			itsRWLock.release();
		}
	} // getValues

	/**
	 * Also false when the caller lacks read permission.
	 */
	public boolean exists(String keyID) throws APIException
	{
		if (read(keyID) != null)
			return true;
		else
			return false;
	}

	public BaseData read(String keyID) throws APIException
	{
		return read(keyID,false);
	}

	public BaseData readWithThrow(String keyID) throws APIException
	{
		return read(keyID,true);
	}

	/**
	 * If an item is not in the InternMap, it will be added to the results list as null.
	 */
	@Override
	public void readMany(List<String> keyIDs, List<BaseData> results) throws APIException
	{
		itsRWLock.forReading();
		try {
			int length = BaseUtil.size(keyIDs);
			for (int i=0;i<length;i++)
			{
				BaseData rhs = doRead(keyIDs.get(i),false);
				results.add(rhs);
			}
		} catch (APIException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new APIException(exc, CfgmgrMessages.INTERN_FAILED);
		} finally {
			itsRWLock.release();
		}
	}

	/**
	 * If mustExist = true, null should never be returned.  Instead an exception is thrown.
	 */
	private BaseData read(String keyID, boolean mustExist) throws APIException
	{
		itsRWLock.forReading();
		try {
			return doRead(keyID,mustExist);
		} catch (APIException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new APIException(exc, CfgmgrMessages.INTERN_FAILED);
		} finally {
			itsRWLock.release();
		}
	} // read

	private BaseData doRead(String keyID, boolean mustExist) throws APIException
	{
		BaseData rval;
		IBaseDataRef ref = retrieveRefID(keyID);
		if (ref != null)
		{
			rval = ref.fetchBaseData();
			if (rval != null)
			{
				if (mustExist)
				{
					_checkPermissions(rval, kOpTypeRead);
					return rval;
				}
				else
				{
					if (hasPermission(rval, kOpTypeRead))
						return rval;
					else
						return null;
				}
			}
		}
		if (!mustExist)
			return null;
		else
			throw new APIException(CfgmgrMessages.KEYID_NOT_FOUND, keyID);
	} // doRead

	public BaseData write(BaseData	bd) throws APIException
	{
		List<BaseData>list = new ArrayList<BaseData>(1);
		list.add(bd);
		return writeMany( list ).typedGet(0);
	}

	// Writes the objects without incrementing their versions.
	public BaseData.VectorOf storeMany(List<? extends BaseData> newObjs) throws APIException
	{
		boolean oldTrackVersions = itsTrackVersions;
		itsTrackVersions = false;
		try {
			return writeMany(newObjs);
	    } finally {
	        itsTrackVersions = oldTrackVersions;
	    }
	}

	/**
	 * Returns null for a null list. The whole batch is one transaction: any failure rolls back
	 * every object. Results follow input order and hold interned copies.
	 */
	@Override
	public BaseData.VectorOf writeMany(List<? extends BaseData> newObjs) throws APIException
	{
		if (newObjs == null)
			return null;

		boolean rethrow = true;
		int length = newObjs.size();
		BaseData.VectorOf rvalv = new BaseData.VectorOf(length);
		// For the lifetime of this call, maps each source BaseData to its interned copy.
		IdentityHashMap<BaseData,BaseData> map = new IdentityHashMap<BaseData,BaseData>();
		itsRWLock.forWriting();
		try {
			UPDATE_PROFILER.start();
			// Must precede every doWrite so all changes are recorded for this transaction.
			_prepareRollback();
			for (int i=0; i<length; ++i)
			{
				// - if the keyID is blank, a new one will be assigned
				// - if two entries have the same keyID, the second overwrites any differing field values of the first
				rvalv.add( doWrite( newObjs.get(i), map, null ) );
			}

			// Remove any BaseDatas that are no longer referenced by the other BaseDatas.  This
			// code must come after the full doWrite() loop is executed so that the system can check
			// all of the referencing BaseDatas before it decides to delete the target.
			Object dataForGC = null;
			UPDATE_PROFILER_GC.start();
			try {
				checkForDeletes();
			} finally {
				UPDATE_PROFILER_GC.stop();
			}

			// A validation failure throws with rethrow still true, so the finally block rolls
			// back.
			commitChangesWithThrow(false);

			rethrow = false;
			return rvalv;
		} catch (APIException exc) {
			throw exc;
		} catch (Throwable exc) {
			throw new APIException(exc, CfgmgrMessages.INTERN_FAILED);
		} finally {
			// Rollback runs before the lock is released, so other threads never see a half-applied
			// batch.
			try {
				try {
					if (rethrow)
						_performRollback();
				} finally {
					UPDATE_PROFILER.stop();
				}
			} finally {
				itsRWLock.release();
			}
		}
	} // writeMany

	/**
	 * Returns null when the key was not found.
	 */
	@Override
	public BaseData delete(String keyID) throws APIException
	{
		VectorOfString keys = new VectorOfString(1);
		keys.add(keyID);
		BaseData.VectorOf rvalv = deleteMany(keys);
		if (! rvalv.isEmpty() )
			return rvalv.typedGet(0);
		return null;
	}

	/**
	 * A null list gives an empty transaction. Keys not found are skipped and absent from the
	 * result. Objects removed by cascade or by the unreferenced-object pass are not returned.
	 */
	@Override
	public BaseData.VectorOf deleteMany(VectorOfString keyIDs) throws APIException
	{
		boolean rethrow = true;
		int length = BaseUtil.size(keyIDs);
		BaseData.VectorOf rvalv = new BaseData.VectorOf(length);

		itsRWLock.forWriting();
		try {

			DELETE_PROFILER.start();

			_prepareRollback();
			for (int i=0; i<length; ++i)
			{
				try {
					rvalv.add( _delete(keyIDs.typedGet(i), true, true, false) );
				} catch (APIException exc) {
					// An object that is already gone is ignored.
					if (!CfgmgrMessages.KEYID_NOT_FOUND.equals(exc.message()))
						throw exc;
				}
			}

			// Remove any BaseDatas that are no longer referenced.
			DELETE_PROFILER_GC.start();
			try {
				checkForDeletes();
			} finally {
				DELETE_PROFILER_GC.stop();
			}

			commitChangesWithThrow(false);

			rethrow = false;
			return rvalv;
		} catch (APIException exc) {
			throw exc;
		} finally {
			try {
				try {
					if (rethrow)
						_performRollback();
				} finally {
					DELETE_PROFILER.stop();
				}
			} finally {
				itsRWLock.release();
			}
		}
	} // deleteMany

	@Override
	public long lastChanged() throws APIException
	{
		itsRWLock.forReading();
		try {
			return itsLastChangeTS;
		} finally {
			itsRWLock.release();
		}
	}

	/**
	 * Entries remain in the map. Only the callback and validation are switched off and the
	 * timestamp is renewed.
	 */
	@Override
	public void clear() throws APIException
	{
		itsRWLock.forWriting();
		try {
			itsCallback = null;
			itsEnforceValidation = false;
			itsLastChangeTS = System.currentTimeMillis();
		} finally {
			itsRWLock.release();
		}
	}

	Map<String, IBaseDataRef> _getMap()	{	return itsMap; }

	/**
	 * Only a missing owner or group is filled in. A different existing value throws unless the
	 * role is "Superuser". No role means no control.
	 */
	private void _assignOwner(BaseData bd) throws APIException
	{
		if (!itsEnableAccessControl)
			return;
		String role = BDAccessControl.getCurrentRole();
        if (role == null)                       // no access control enforced
            return;
        boolean superuser = "Superuser".equals(role);
		String curOwner = null;
		String newOwner = BDAccessControl.getCurrentUser();
		if (newOwner != null) {
			curOwner = bd.getBaseOwner();
			if (curOwner == null)
				bd.setBaseOwner(newOwner);
			else if (!superuser && !BaseUtil.equals(curOwner,newOwner))
				throwInvalidOwnerOrGroupAssignment(CfgmgrMessages.DENY_OWNER_MOD, curOwner, newOwner, bd);
		}

		String curGroup = null;
		String newGroup = BDAccessControl.getCurrentGroup();
		if (newGroup != null) {
			curGroup = bd.getBaseGroup();
			if (curGroup == null)
				bd.setBaseGroup(newGroup);
			else if (!superuser && !BaseUtil.equals(curGroup,newGroup))
				throwInvalidOwnerOrGroupAssignment(CfgmgrMessages.DENY_GROUP_MOD, curGroup, newGroup, bd);
		}
	} // _assignOwner

	/*
	 * Returns the access bits in the BD.  If these have not been set, they are calculated
	 * from the server defaults.
	 */
	private Integer getAccessBits(BaseData bd) throws APIException
	{
		String role = BDAccessControl.getCurrentRole();
        if (role == null)                       // no access control enforced
            return null;
        Integer accessBits = bd.getAccessBits();
        if (accessBits == null) {
        	accessBits = BDAccessControl.getAccessTable().getBits(bd.getClass(),role,kOpTypeChange);
        	if (accessBits == null) {
        		accessBits = BDAccessControl.kDefaultBDBits;
        	}
        }
		return accessBits;
    }

    private void throwInvalidOwnerOrGroupAssignment(Message message, String current, String assigned, BaseData bd) throws APIException
    {
        throw new APIException(message, current, assigned, bd.getClass().getName(), bd.getKeyID());
    }

    // when perm fails, throws
    protected void _checkPermissions(Object bd, char opType) throws APIException
    {
        if (itsEnableAccessControl)
            BDAccessControl.hasPermissionWithThrow(bd, null, -1, opType);
    }

    // when perm fails, returns false
    protected boolean hasPermission(BaseData bd, char opType) throws APIException
    {
    	if (!itsEnableAccessControl)
    		return true;
        return BDAccessControl.hasPermission(bd, null, -1, opType);
    }

    // when perm fails, throws
    protected void _checkPermissions(Object bd, Field field, char opType) throws APIException
    {
        if (!itsEnableAccessControl)
        	return;
    	BDAccessControl.hasPermissionWithThrow(bd, field, -1, opType);
    }

    /*
     * Returns true if a change of the specified field requires a change notification.
     */
    private boolean _fieldShouldNotify(BaseData bd, Field f, boolean changed)
    {
    	int code = _fieldDirtyCode(bd,f,changed);
    	if ((code & kDFCallback) == 0)
    		return false;
    	else
    		return true;
    }
	
    /**
     * Returns a bit vector describing the what needs to happen with a given field in an intern call
     * to bring the field to the desired state. If changed is false a value of 0 is returned. Otherwise
     * a value with some of the bits set to 1 is returned.
     */
    private int _fieldDirtyCode(BaseData bd, Field f, boolean changed)
    {
    	if (!changed)
    		return kDFClean;

    	int rval = kDFAll;

    	FieldInfo fi = Util.getFieldInfo(f,bd);
    	if (fi != null && (fi.getAccessCode() & FieldInfo.kAccessNoCallback) != 0) {
    		rval &= ~kDFCallback;
    	}
    	return rval;
    }
    
    /**
     * Returns the interned copy of newBD, or null for null input. A blank keyID is generated on
     * the caller's object itself.
     */
    private BaseData doWrite(BaseData newBD, Map<BaseData,BaseData> map, BaseData owner) throws Exception
    {
    	if (newBD == null)
    		return doWriteValidation(null);
    	if (newBD._getIsNull())
    		return doWriteValidation(newBD);

    	// If no ID is provided with the new object, then a new ID must be provided
    	String keyID = newBD.getKeyID();
    	if (BaseUtil.isBlank(keyID))
    	{
    		newBD.generateKey();
    		keyID = newBD.getKeyID();
    	}

    	// The same source object seen earlier in this call reuses its interned copy.
    	BaseData pirate = map.get(newBD);
    	if(pirate != null)
    		return doWriteValidation(pirate);
		// The null placeholder is always replaced below, at 679 or 758, before any nested object
		// is interned.
		map.put(newBD,null);
		
    	IBaseDataRef persistent = retrieveRefID(keyID);
    	BaseData persistentBD = null;
    	boolean addIt = false;
    	if(persistent == null ) {
    		addIt = true;
    	} else {
    		persistentBD = persistent.fetchBaseData();
    		if( persistentBD != null ) {
    			// Recorded before _decompose so that a reference cycle leading back to newBD finds
    			// this copy and does not recurse again.
    			map.put(newBD,persistentBD);
    			// Interning the stored object itself throws in debug mode; otherwise it is a
    			// no-op.
    			if( persistentBD == newBD)  {
    				if( itsInDebug) {
    					throw new Exception ( "Attempting to Intern a BaseData that is already stored in this InternMap.\nKey: " + newBD.getKeyID() + "\nClass: " + newBD.getClass().getName() );
					} else {
						return doWriteValidation(persistentBD);
					}
				} else {
					// Leaf objects are only identified by key, so their fields are not copied onto
					// an existing object.
					if( !newBD._getIsLeaf() ) { 
						_decompose(newBD,map,owner);
						_assignByValue(persistentBD,newBD,false);
					}
				}
    		} else
    		{ // entry is a null ref, add the new object.(shouldn't happen very often).
    			// The weak ref was collected, so the stale entry is dropped and the object is
    			// added fresh.
    			deleteRefID(keyID);
    			addIt = true;
    			if( Log.debugOn() )
    			{
    				Log.debug(CfgmgrMessages.CATALOG, "A warning occurred while attempting to intern a data type" ,
    						  "NULL reference in InternMap; " , "aggressive garbage collection? object added " , "instead of updated.");
    			}
    		}
    	}

    	if (addIt)
    	{
     		// Nested objects under an owner-flagged field are checked against that owner's create
     		// permission.
     		if(owner == null ) {
     			_checkPermissions(newBD,kOpTypeCreate);
     		} else {
     			_checkPermissions(owner,kOpTypeCreate);
     		}
			// Requires an accessible no-argument constructor. Only the key, owner, group and flags
			// are set here; field values follow through _assignByValue.
			BaseData newCopy = newBD.getClass().newInstance();
    		newCopy.setKeyID(newBD.getKeyID());
    		newCopy.setKeyName(BaseUtil.InternString(newBD.getKeyName()));
    		newCopy.setBaseOwner(BaseUtil.InternString(newBD.getBaseOwner()));
    		newCopy.setBaseGroup(BaseUtil.InternString(newBD.getBaseGroup()));
    		newCopy._setIsMapped(true);
    		newCopy._setInternMap(this);

    		newCopy._setIsCopy(false); // normally not a copy

    		newCopy._setCodeBool(newBD._getIsLeaf(),4); // leaf bit

    		// Keep the incoming version when versions are not tracked.
    		if( !itsTrackVersions )
    			newCopy.setVersion(newBD.getVersion());

    		// A nested object with no access bits of its own inherits its owner's bits.
    		if (owner != null && newBD.getAccessBits() == null) {
        		newCopy.setAccessBits(getAccessBits(owner));
            }
    		else {
        		newCopy.setAccessBits(getAccessBits(newBD));
            }

    		_assignOwner(newCopy);

    		if (itsEnforceValidation)
    		{
    			// In design time, a leaf marked create-if-leaf becomes a full object, and bit
    			// 524288 is cleared.
    			if( newBD._getIsLeaf() && newBD._getCreateIfLeaf() )
    				newCopy._setCodeBool(false,4);
    			newCopy._setCodeBool(false,524288);
    		}

    		newCopy._setSetBits(true);
    		newCopy.clean();
    		// Recorded as an add first, so rollback removes the object instead of restoring it.
    		_addRollbackBD(newCopy,kOpTypeAdd);
    		_addRollbackField(newCopy,ourFieldKeyID,kOpTypeChange);
    		_addRollbackField(newCopy,ourFieldKeyName,kOpTypeChange);
    		_addRollbackField(newCopy,ourFieldCode,kOpTypeChange);
    		IBaseDataRef ref;
    		if (itsEnforceValidation && !newBD._getIsPublished())
    			ref = newCopy.fetchWeakRef(itsMap);
    		else
    			ref = newCopy.fetchStrongRef();
    		assert(keyID.equals(newBD.getKeyID())):
    	"KeyID Missmatch: "+ keyID + " ==> " +newBD.getKeyID();
    		storeRefID(ref);

    		// Stored before _decompose for the same reason: nested objects that point back to
    		// newBD must resolve to newCopy.
    		map.put(newBD,newCopy);

    		notifyNew(newCopy);

    		//	Pull over data from the new object's composition tree (i.e. copy data)
    		_decompose(newBD,map,owner);
    		_assignByValue(newCopy,newBD, true);

    		persistentBD = newCopy;
    	} //it wasn't there so add it
    	return doWriteValidation(persistentBD);
    }

    /**
     * Tracks leaf objects written in design time. A later non-leaf write of the same object
     * removes it, and commitChanges rejects any that remain.
     */
    private BaseData doWriteValidation(BaseData bd)
    {
    	if (itsEnforceValidation && bd != null && !bd._getIsNull()) {
    		if (bd._getIsLeaf()) {
    			itsLeafBDs.add(bd);
    		} else {
    			itsLeafBDs.remove(bd);
    		}
    	}
    	return bd;
    }

    /**
     * Interns nested BaseDatas and vectors of them. Each source-to-copy mapping goes into
     * itsSourceData so _assignByValue can substitute the copies. RecordSets are skipped while
     * RecordSets are stored.
     */
    private void _decompose(BaseData bdv, Map<BaseData,BaseData> map, BaseData owner) throws Exception
    { // Need to "intern" any internal elements of the newly added BaseData.
    	if(bdv._getIsNull() )
    		return;
    	if(bdv._getIsLeaf() )
    		return;

    	Field[] fields = Util.getAllFields(bdv.getClass());
    	for(int i=0; i < fields.length; i++)
    	{
    		Object rhsObj = Reflection.getField(fields[i], bdv);
    		if (itsStoreRecordSets && rhsObj instanceof RecordSet) {
    			continue; // RecordSets are assigned by _assignRecSet.
    		}

    		if (Util.vecIsBaseData(rhsObj)) { // Intern the sub data
    			Vector rhsVec = (Vector)rhsObj;
				Vector newObjVec = (Vector)rhsVec.getClass().newInstance();
    			enableVecIndex(newObjVec);
    			newObjVec.ensureCapacity(rhsVec.size());

    			for( int j=0; j < rhsVec.size(); j++)
    			{
    				// null entries are kept, e.g. A.nodes = {B, null}
    				if(rhsVec.get(j) == null)
    				{
    					newObjVec.add(null);
    				} else
    				{
    					newObjVec.add(doWrite((BaseData)rhsVec.get(j), map, owner));
    				}
    			}
    			itsSourceData.put(rhsVec,newObjVec);
    		} else if (rhsObj instanceof BaseData) { // intern the sub data
    			BaseData rhsBd = (BaseData) rhsObj;

    			// A field flagged in its graph code makes this object the owner used for the
    			// create permission checks of the sub data.
    			FieldInfo fi;
    			// Once set, owner also applies to the remaining fields of bdv and to everything
    			// nested under them.
    			if (	owner == null
						&& (fi = Util.getFieldInfo(fields[i],bdv.getClass())) != null
    					&& (fi.getGraphCode() & FieldInfo.kGraphChild) != 0
    					)
    				owner = bdv;

    			BaseData newBD = doWrite(rhsBd, map, owner);
    			itsSourceData.put(rhsObj,newBD); // save the mapping from the source data to the new BD
    		} // if vector of BaseDatas
    	}//for	
    } // _decompose

    /**
     * Copies incoming field values from rhObj onto the persistent lhObj. The local lhs holds
     * rhObj's class, so lhObj must be an instance of the incoming class, or a subclass of it.
     */
    private void _assignByValue(BaseData lhObj, BaseData rhObj, boolean forceBits ) throws Exception
	{

    	Class<? extends BaseData> lhs = rhObj.getClass();
    	Class<? extends BaseData> rhs = lhObj.getClass();

    	if (!lhs.isInstance(lhObj))
			throw new APIException(CfgmgrMessages.CLASS_MISMATCH, rhs.getName(), lhs.getName());

    	// A null-marked or leaf source copies nothing, not even code bits.
    	if(rhObj._getIsNull() )
			return;
    	if(rhObj._getIsLeaf() )
    		return;

    	int dirty = kDFClean;
    	Field[] fields = Util.getAllFields(lhs);
    	for(int i=0; i < fields.length; i++)
    	{
    		Field f = fields[i];
    		Object lhField = Reflection.getField(f, lhObj); // existing value in the persistent object.
    		Object rhField = Reflection.getField(f, rhObj); // potential new field value
    		// Nested source objects are swapped for the copies interned by _decompose.
    		if (rhField != null && itsSourceData.containsKey(rhField))
    			rhField = itsSourceData.get(rhField); // use the already interned copy of the source data

    		// An incoming null leaves the field unchanged, unless the source carries the
    		// explicit-null flag.
    		boolean isBlank = false;
    		// Blank values are not assigned onto fields that are currently null.
    		if( lhField == null)
    		{
				if (rhField instanceof RecordSet) {
					isBlank = ((RecordSet)rhField)._isBlank();
				} else {
    				isBlank = BaseUtil.isBlank(rhField);
    			}
    		}
    		if( isBlank ) {
    			continue;
    		} else if( rhField == null)
    		{
    			// explicit nulls work when the field is set to null... no actual class is needed.
    			if( rhObj._getExplicitNull() )
    			{
					int accessBits = BDAccessControl.getFieldAccessBits(rhs, fields[i]);
					// Fields whose access bits include 8 keep their value even under an explicit
					// null.
					if ((accessBits & 8) == 0) {
    					Class<?> declaredClass = f.getType();
						if (itsStoreRecordSets && RecordSet.class.isAssignableFrom(declaredClass)) {
							continue; // RecordSets cannot be explicitly set to null.
						} else if (Vector.class.isAssignableFrom(declaredClass)) {
							// An explicit null on a vector syncs against an empty vector of the
							// declared type. This removes every item and unlinks each mirror.
							dirty |=  _assignVector(lhObj, (Vector<Object>)lhField, (Vector<Object>)declaredClass.newInstance(), f, kOpTypeChange, rhObj.getCode(), false, true);
							continue;
						} else if (BaseData.class.isAssignableFrom(declaredClass)) {
    						// A null-marked placeholder lets _assignBaseData unlink the mirror
    						// before the field becomes null.
    						BaseData newData = (BaseData)declaredClass.newInstance();
    						newData._setIsNull(true);
    						dirty |= _assignBaseData(lhObj, newData, f, kOpTypeChange,true, true);
    						continue;
    					} else {
    	    				dirty |= _assignField(lhObj, null, f);
    	    			continue;
    					}
					}
    			}
    		} else
    		{ // At this point, the field existing in the new object is not null
    			if (itsStoreRecordSets && rhField instanceof RecordSet) {
				     dirty |= _assignRecSet(lhObj, (RecordSet)rhField, f, rhObj);
    			} else if( rhField instanceof Vector ) {
    			Vector<Object> baseVector = (Vector<Object>)rhField;
    			Vector<Object> curVector = (Vector<Object>)lhField;
    			if (curVector == null) {
    				 // Recorded while the field is still null, so rollback restores null.
    				 _addRollbackField(lhObj, f, kOpTypeChange);
                     
    				 if (!itsStoreRecordSets && (rhField instanceof RecordSet))
                          curVector = (Vector<Object>) ((RecordSet) rhField).cloneID(); // clones the RecordSetID into the new RecordSet
                      else {
                           curVector = (Vector<Object>)baseVector.getClass().newInstance();
				           enableVecIndex(curVector);
                      }
				         Reflection.setField(f, lhObj, curVector);
                }
				     dirty |= _assignVector(lhObj, curVector,baseVector,f,kOpTypeChange,rhObj.getCode(),false,true);
			} else if( rhField instanceof BaseData)
			{
				dirty |=  _assignBaseData(lhObj,(BaseData)rhField, f, kOpTypeChange, true, true);
			} else
			{
				dirty |=  _assignField(lhObj, rhField, f);
			}
			}
    	} // for each field.
    	// Code bits are compared only for new copies (forceBits), or when the source asks for it.
    	if (forceBits || rhObj._getSetBits())
    	{ // Compare the bit-fields in the code bitvector.  Copy values which do not match.
    		// A change to the published bit swaps between a weak and a strong ref, so the ref is
    		// stored again.
    		if (  _processCodeBit(rhObj,lhObj,2) != 0 ) // published bit
    		{
    			dirty = kDFDirty | kDFCallback;
    			IBaseDataRef ref;
    			if (itsEnforceValidation && !lhObj._getIsPublished())
    				ref = lhObj.fetchWeakRef(itsMap);
    			else
    				ref = lhObj.fetchStrongRef();
    			storeRefID(ref);
    		}
    		dirty = dirty | _processCodeBit(rhObj,lhObj,32768);
    	}

    	// Only leaf to non-leaf is copied; a stored object never becomes a leaf here.
    	if( lhObj._getIsLeaf() && !rhObj._getIsLeaf()) {
    		dirty = kDFDirty | kDFCallback;
    		_processCodeBit(rhObj,lhObj,4); // leaf bit
    	}

    	// In design time, bit 16384 is always cleared; otherwise it is copied from the source.
    	if (itsEnforceValidation)
    	{
    		lhObj._setCodeBool(false,16384);
    	} else {
    		dirty |= _processCodeBit(rhObj,lhObj,16384);
    	}

    	if (dirty != kDFClean && (dirty & kDFCallback) != 0)
    		notifyChanged(lhObj);
    } // _assignByValue

    /**
     * If the bit in newBD is different than the bit set in pBD, sets the bit in pBD and returns
     * kDFDirty | kDFCallback. Otherwise, _processCodeBit updates nothing and returns kDFClean.
     */
    protected int _processCodeBit(BaseData newBD, BaseData pBD, int field) throws Exception
    {
    	boolean newValue = newBD._getCodeBool(field);
    	if (pBD._getCodeBool(field) == newValue)
    		return kDFClean;

    	_checkPermissions(pBD, kOpTypeChange);
    	_addRollbackField(pBD,ourFieldCode,kOpTypeChange);
    	pBD._setCodeBool(newValue,field);
    	return kDFDirty | kDFCallback;
    }

    /**
     * An equal value returns clean without a permission check. Strings, Booleans and Integers go
     * through BaseUtil pooling; a null Boolean stays null.
     */
    private int _assignField(BaseData bd, Object value, Field f) throws Exception
{
    	Object sourceValue = Reflection.getField(f,bd);
    	if (BaseUtil.equals(sourceValue,value))
    		return kDFClean; // No change

    	_checkPermissions(bd,f,kOpTypeChange);
    	_addRollbackField(bd,f,kOpTypeChange);
    	if (itsEnforceValidation)
    		bd.deleteAttrs(f);
    	if(String.class == f.getType())
    		value = BaseUtil.InternString((String)value);
    	else if (Boolean.class == f.getType()) {
    		if (value != null)
    			value = BaseUtil.BooleanValue(((Boolean)value).booleanValue());
    	} else if (Integer.class == f.getType()) {
    		value = BaseUtil.IntegerValue((Integer)value);
    	} else if (InternedBytes.class == f.getType()) {
    		if (value != null) {
    			// re-intern the bytes to make sure they are pooled.
    			InternedBytes bs = (InternedBytes)value;
    			value = InternedBytes.intern(bs.getBytes(), bs.hashCode());
    		}
    	}
    	Reflection.setField(f,bd,value);
    	return _fieldDirtyCode(bd,f,true);
    }

	/**
	 * Identical IDs with an empty source are clean. Any other case is checked, recorded and
	 * reported as changed, even when matching IDs mean nothing is repopulated.
	 */
	private int _assignRecSet(BaseData lh, RecordSet<? extends RDBBase> sourceRS, Field f, BaseData newObj) throws Exception
	{
		// Each RecordSet is defined by a RecordSetID.  The persistent RecordSet is only
		// repopulated when the RecordSetIDs differ or the persistent one has no ID yet.

		// Get current values of RecordSetID
		RecordSet persistentRS = (RecordSet) Reflection.getField(f, lh);
		RecordSetID persistentID = null;
		if (persistentRS != null)
			persistentID = persistentRS.getID();
		RecordSetID sourceID = sourceRS.getID();
		
		if (sourceID != null)
			sourceID.initFromCacheInfoIfNeeded(); // Make sure the populate information has been set up for the source object.

		boolean eqIDs = RecordSetID.idsMatch(persistentID,sourceID);

		if(eqIDs && sourceRS.isEmpty() )
			return kDFClean;

		_checkPermissions(lh,f,kOpTypeChange);
		_addRollbackField(lh,f,kOpTypeChange);
		if (!eqIDs || persistentID==null)
		{

			if (persistentRS == null) { // There is no persistent RecordSet on the bd
				persistentRS = BaseUtil.newInstance(sourceRS.getClass());
				Reflection.setField(f, lh, persistentRS);
			}

			if (persistentID == null)
			{
				persistentID = RecordSetID.create(lh, f.getName(), persistentRS.getEntityClass(), null);
				persistentRS.setID(persistentID);
			}
			persistentID.populateFrom(sourceID);
		}

		return _fieldDirtyCode(lh,f,true);
}

	/*  This routine is used to change the assignment of a single object.  It validates the permissions and
	 * 		adds a rollback entry
	 */
    private int _assignBaseData(BaseData bd, BaseData newBD, Field field, char op, boolean callIntern, boolean checkPermissions) throws APIException
	{
		int dirty = kDFClean;

		BaseData current = (BaseData) Reflection.getField(field, bd);

		if (BaseUtil.equals(current, newBD))
			return kDFClean;

		char refOp = kOpTypeChange;
		if (checkPermissions) {
			_checkPermissions(bd,field,op);
			if(!BaseUtil.isBlank( current ) )
				_checkPermissions(current,kOpTypeRead);
		}

		if (op == kOpTypeDelete) {
			refOp = kOpTypeDelete;
		}
		_addRollbackField(bd,field,op);

		if (itsEnforceValidation && bd instanceof BaseData)
			bd.deleteAttrs(field);

		Reflection.setField(field, bd, newBD);
		if (callIntern)
			_dualRefUpdate(bd, field, current, newBD, refOp, checkPermissions);

		if(BaseUtil.isBlank(newBD)) // may be a null ref at this point.
			Reflection.setField(field, bd, null);
		dirty = _fieldDirtyCode(bd,field,true);
		return dirty;
	} // _assignBaseData

    /**
     * This method assigns the rhs objects in a vector (i.e. a list of pointers in a relation)
     * to the current elements in the lhs object, updating the mirror references.
     */
     private int _assignVector(BaseData lhObj,
                               Vector<Object> lhVector,
                               Vector<Object> rhVector,
                               Field field,
                               char op,
                               int rhCode, // code bits of the rhObj
                               boolean keepAll,    // if true, the rhVector items are removed from the lhVector
                               boolean checkPermissions)
                               throws APIException
     {
    	 boolean changed;
    	 if (Util.vecIsPrimitive(lhVector) && Util.vecIsPrimitive(rhVector))
    	 { // Special handling for Vectors of primitive data
    		 changed = !lhVector.equals(rhVector);
    		 if (changed)
    		 {
    			 _addRollbackField(lhObj,field,op);
    			 if (BaseUtil.isBlank(rhVector))
    				 Reflection.setField(field, lhObj, null);
    			 else
    				 Reflection.setField(field, lhObj, rhVector.clone());
    		 }
    		 return _fieldDirtyCode(lhObj,field,changed);
    	 }
 		// Vectors are not assigned when this code bit is set
 		if((rhCode & BaseData.kCodeVectorIgnore) != 0)
    		return 0;

 		boolean doAdd = false;
 		boolean doRemove = false;

 		doAdd = (rhCode & BaseData.kCodeVectorAdd) != 0;
 		doRemove = keepAll || (rhCode & BaseData.kCodeVectorRemove) != 0;

 		changed = false;
		synchronized(lhVector) {
		synchronized(rhVector)
		{
			if( doRemove && !doAdd )
			{
				// remove the rhs items from the persistent list (i.e. match uses Object.equals).
				changed = doAssignVectorRemove(lhObj, rhVector, lhVector, checkPermissions,field,op);
			} else if (doAdd && !doRemove)
			{
				// merge the vectors
				changed = doAssignVectorAdd(lhObj, rhVector, lhVector, checkPermissions, field, op);
			} else if (doRemove && doAdd)
			{
				throw new APIException(CfgmgrMessages.VECTOR_ADD_AND_REMOVE); // code error
			} else
			{
				changed = doAssignVectorSync(lhObj,rhVector,lhVector,checkPermissions,field,op);
			}
			// This check runs after lhVector changed. A failure throws, and the transaction
			// rollback restores the field.
			if (changed && checkPermissions)
				_checkPermissions(lhObj,field,op);
			return _fieldDirtyCode(lhObj,field,changed);
		}
		}
    } // _assignVector

     /**
      * Removes the items from lhs that are present in rhs.  Returns true if the lhs vector has changed.
      */
     private boolean doAssignVectorRemove(BaseData lhObj,
    		                              Vector<?> rhVector,
    		                              Vector<Object> lhVector,
    		                              boolean checkPermissions,
    		                              Field field,
    		                              char op)
                                          throws APIException
{
 	boolean rvalue = false;
	boolean isBDVec = Util.vecIsBaseData(lhVector.getClass()); 

	for(Object rhObj : rhVector)
	{
		// Matching uses equals. Only the first occurrence is removed for each rhs item.
		int occN = lhVector.indexOf(rhObj);
		if( occN == -1)
			continue; // item is not found in this list.

		Object lhObj_tmp = lhVector.get(occN);

		if( checkPermissions ) {
			_checkPermissions(lhObj_tmp,kOpTypeRead);
		}
		_addRollbackField(lhObj,field,op);
		lhVector.remove(occN);
		rvalue = true;

		if ( !(isBDVec || lhObj_tmp instanceof BaseData) )
			continue;

		// unlink the mirror reference of the removed object.
		int unbound = op == kOpTypeDelete ? kOpTypeDelete : kOpTypeRemove;
		_dualRefUpdate(lhObj, field, null, (BaseData) lhObj_tmp, (char) unbound, checkPermissions);
	}
	return rvalue;

} // doAssignVectorRemove

private boolean doAssignVectorAdd(BaseData lhObj,
								     Vector<?> rhVector,
									 Vector<Object> lhVector,
									 boolean checkPermissions,
									 Field f,
									 char op)
									 throws APIException
{
	boolean rvalue = false;
	boolean isBDVec = Util.vecIsBaseData(rhVector.getClass());
	// run through rhv and check existence in lhv, if not then add as is.

	lhVector.ensureCapacity(Math.max(lhVector.size(),rhVector.size()));

	for(int i=0,length = rhVector.size(); i < length; i++) {
		Object obj = rhVector.get(i);
		if( lhVector.contains(obj) )
			continue;

		_addRollbackField(lhObj,f,op);
		lhVector.add(obj);
		rvalue = true;

		if( !isBDVec && !(obj instanceof BaseData))
			continue;

		_dualRefUpdate(lhObj, f, null, (BaseData) obj, kOpTypeAdd, checkPermissions);
	}//end for loop

	return rvalue;
    } // doAssignVectorAdd

     /**
      * Synchronizes lhs with rhs: removes items which aren't in rhs, adds the missing ones and
      * fixes the order.  Returns true if the lhs vector has changed.
      */
	private boolean doAssignVectorSync (BaseData lhObj,
			                            Vector<Object> rhv,
			                            Vector<Object> lhv,
			                            boolean checkPermissions,
			                            Field field,
			                            char op)
			                            throws APIException
{
	boolean changed = false;
	boolean isBDVec = Util.vecIsBaseData(lhv.getClass());
	// run through lhv and if not found in rhv then remove it.
	for(int i = BaseUtil.size(lhv)-1; i >= 0; i--)
	{
		Object rhObj = lhv.get(i);
		// Entries the caller cannot read are kept even when rhv lacks them.
		if( (isBDVec || rhObj instanceof BaseData) && hasPermission( (BaseData) rhObj, kOpTypeRead) == false)
				continue;// don't remove items that we don't have permission to!

		if( !rhv.contains(rhObj) )
		{
			_addRollbackField(lhObj,field,op);
			lhv.remove(i);
			changed = true;
			if (isBDVec || rhObj instanceof BaseData)
			{
				int unbound = op == kOpTypeDelete ? kOpTypeDelete : kOpTypeRemove;
				_dualRefUpdate(lhObj, field, null, (BaseData) rhObj, (char) unbound, checkPermissions);
			}
		}
	}

	// if the rhVector is blank, then can nil out field and exit.
	boolean nilOut = false;
	// When RecordSets are stored, any blank rhv nils the field. Otherwise only a blank RecordSet
	// does.
	if (BaseUtil.isBlank(rhv))
	{
		if (itsStoreRecordSets) {
			nilOut = true;
		} else {
			if (rhv instanceof RecordSet) {
				RecordSet rs = (RecordSet)rhv;
				if (rs._isBlank()) {
					nilOut = true;
				}
			}
		}
	}

	if (nilOut) {
		_addRollbackField(lhObj,field,op);
		Reflection.setField(field, lhObj, null);
		return true;
	}

	// At this point, have removed any items that are not in the other list,
	// so add any items that are in the new list, but not in the old list.
	changed = doAssignVectorAdd(lhObj,rhv,lhv,checkPermissions,field,op) || changed;

	// finally, investigate if the order in the Vectors is the same, if not then fix.
	if(!(lhv instanceof TypedVector.Unsorted)) {
		int minIdx = 0;
		boolean enabledIndex = false; // true once the index has been disabled for resequencing
		for(int i=0; i < rhv.size(); i++) {
			//get the object from the new list
			Object rhObj = rhv.get(i);
			// look it up in the persistent list
			int curIdx = lhv.indexOf(rhObj);
			if( curIdx == -1)
				continue;

			if (curIdx < minIdx)
			{ // Current list is NOT in identical sequence to new list
				if (! enabledIndex )
				{
					disableVecIndex(lhv);
					enabledIndex = true;
				}
	    		_addRollbackField(lhObj,field,op);
				Object tmpObj = lhv.remove(curIdx);

				// minIdx can exceed the shrunk size right after the remove. In that case the item
				// is appended.
				if( minIdx > lhv.size() )
					lhv.add(tmpObj);
				else
					lhv.add(minIdx, tmpObj);
				changed = true;
			} else
			{
				minIdx = curIdx;
			}
		}

		if( enabledIndex )
		{ // If previous code turned off index, turn it on.
			enableVecIndex(lhv);
		}
	}

	return changed;
} // _doAssignVectorSync

   /**
    * For adds and changes, the old value is mir and the new value is item. For removals from a
    * vector and plain removes, they swap, so item is unlinked. A delete on a single field keeps
    * the add order.
    */
   protected void _unirefUpdate(BaseData lhObj, Field field, BaseData mir, BaseData item, char op) throws APIException
   {
  	BaseData old, newV;
	if( op != kOpTypeRemove && op != kOpTypeDelete)
	{
		old = mir;
		newV = item;
	} else if( Vector.class.isAssignableFrom(field.getType()) )
	{
		old = item;
		newV = mir;
	} else if( op == kOpTypeRemove)
	{
		old = item;
		newV = mir;
	} else
	{ // kOpTypeDelete
		old = mir;
		newV = item;
	}
	
	if( BaseUtil.isBlank(newV))
		newV = null;

	// Both ends get rollback entries before the uni-ref is moved, so rollback can restore them.
	if( old != null )
		_addRollbackBD(old, kOpTypeChange);
	if( newV != null )
		_addRollbackBD(newV, kOpTypeChange);

	lhObj._updateUniRef(field,old,newV,true);
   }

  /**
	* Updates the reference back from the referenced object (the mirror field) after the field of lhObj
	* has been changed, or performs the delete action defined for the field.  Fields without a mirror
	* are handled as UniRefs.
	*/
   private void _dualRefUpdate( BaseData lhObj,
		   						Field field,
		   						BaseData mirVal,
		   						BaseData newBD,
		   						char op,
		   						boolean callIntern)
		   						throws APIException
	{

	   FieldInfo fi = Util.getFieldInfo(field,lhObj);

		boolean uniRef = false; // true if the field has no mirror field
		String fref = null;
		if( fi == null)
			uniRef = true;
		else
			fref = fi.getMirrorName();

		if( BaseUtil.isBlank(fref) )
			uniRef = true;

		char fDir = _getFieldType(field);

		// Delete flags. Ignore leaves the mirror as is. Cascade deletes the target: the removed
		// item for a vector field, the previous value for a single field. CascadeWeak deletes only
		// an unpublished target; a published one falls through to the normal unlink below.
		if( op == kOpTypeDelete )
		{
			FieldInfo.DeleteFlag deleteFlag;
			if( fi != null )
			{
				deleteFlag = fi.getDeleteFlag();
				// Access code bit 0x100 turns off permission checks for the cascaded delete.
				if ((fi.getAccessCode() & FieldInfo.kAccessGrantDelete) != 0)
					callIntern = false;
			} else
				deleteFlag = FieldInfo.kDeleteDefault;

			if( deleteFlag == FieldInfo.kDeleteIgnore )
				return;

			if( deleteFlag == FieldInfo.kDeleteCascade )
			{ // delete the referenced object as well
				Object target;
				if( fDir == kFieldTypeVector )
					target = newBD;
				else if( fDir == kFieldTypeBaseData )
					target = mirVal;
				else
					return;
				if( !BaseUtil.isBlank(target) )
					_delete(((BaseData)target).getKeyID(), true, callIntern, false);
				return;
			}

			if( deleteFlag == FieldInfo.kDeleteCascadeWeak )
			{ // delete the referenced object only if it is not published
				Object target;
				if( fDir == kFieldTypeVector )
					target = newBD;
				else if( fDir == kFieldTypeBaseData )
					target = mirVal;
				else
					return;
				if( BaseUtil.isBlank(target) )
					return;
				if( !((BaseData)target)._getIsPublished() )
				{
					_delete(((BaseData)target).getKeyID(), true, callIntern, false);
					return;
				}
			}
		}

		if( uniRef )
		{
			_unirefUpdate(lhObj,field,mirVal,newBD,op);
			return;
		}

		// newBD must not be null here. Single fields are cleared with a null-marked placeholder
		// instance, not null.
		Field fmir = Util.getField(newBD.getClass(), fref);
		char rDir = _getFieldType(fmir);

		boolean checkMirPermissions = true;
		if( op == kOpTypeDelete )
		{
			FieldInfo rfinfo = Util.getFieldInfo(fmir,newBD.getClass());
			// Bit 0x200 on the mirror field turns off permission checks on the mirror side during
			// a delete.
			if (rfinfo != null && (rfinfo.getAccessCode() & FieldInfo.kAccessGrantChangeOnDelete) != 0)
				checkMirPermissions = false;
		}

		if( fDir == kFieldTypeBaseData && rDir == kFieldTypeBaseData )
			_dualRef_1_1(lhObj, fmir, field, mirVal, newBD, callIntern, checkMirPermissions);
		else if( fDir == kFieldTypeBaseData && rDir == kFieldTypeVector )
			_dualRef_1_M(lhObj, fmir, mirVal, newBD, checkMirPermissions);
		else if( fDir == kFieldTypeVector && rDir == kFieldTypeBaseData )
			_dualRef_M_1(lhObj, fmir, field, newBD, op, checkMirPermissions);
		else if( fDir == kFieldTypeVector && rDir == kFieldTypeVector )
			_dualRef_M_M(lhObj, fmir, newBD, op, checkMirPermissions);
		else
			throw new InternalErrorException("Failed to update bidirectional reference because did not recognize type. lhsType: " + fDir + " rhsType: " + rDir);
}

	private char _getFieldType(Field f) {
		int value;
		Class<?> cls = f.getType();
		if( BaseData.class.isAssignableFrom(cls) ) {
			value = kFieldTypeBaseData;
		} else if( Vector.class.isAssignableFrom(cls) ) {
			value = kFieldTypeVector;
		} else {
			value = kUnknown;
		}
		return (char) value;
	}

	/**
	 * Example: A.f=B and B.mirror=A. Setting A.f=C, where C.mirror=D, clears B.mirror, clears D.f
	 * and sets C.mirror=A. A mirror that already points at whomai is left alone.
	 */
	private void _dualRef_1_1( BaseData whomai,
							   Field mirror,
   							   Field fref,
 							   BaseData prv_val,
							   BaseData new_val,
							   boolean checkPermissions,
							   boolean checkMirPermissions) throws APIException {

		if (prv_val != null) // unlink the previous value
			_assignBaseData(prv_val, null, mirror, kOpTypeChange, false, checkMirPermissions);

		if (!BaseUtil.isBlank(new_val))
		{
			BaseData brhs = (BaseData)Reflection.getField(mirror,new_val); // object the new value pointed back to so far
	   		boolean mirDel = brhs != null && !brhs.equals(whomai);
	   		if (mirDel)
	   			_assignBaseData(brhs,null,fref,kOpTypeChange,false,checkMirPermissions);

			_assignBaseData(new_val, whomai, mirror, kOpTypeChange, false, checkPermissions);

	   		// brhs may be null. With mirDel false, _fieldDirtyCode returns before using it.
	   		if( _fieldShouldNotify(brhs,fref,mirDel) )
	   			notifyChanged(brhs);
	   		if( _fieldShouldNotify(new_val,mirror,true) )
	   			notifyChanged(new_val);
		}
		if (prv_val != null && _fieldShouldNotify(prv_val,mirror, true))
			notifyChanged(prv_val);
	}

	/**
	 * The mirror vector is created on demand. whomai is added only when absent and removed only
	 * when present, so it appears at most once.
	 */
	private void _dualRef_M_M(BaseData whomai, Field mirror, BaseData rhs,  char op, boolean forceSet) throws APIException {

   	@SuppressWarnings("unchecked")
	Vector<Object> vec = (Vector<Object>)Reflection.getField(mirror,rhs);
	if( vec == null)
	{
		vec = (Vector<Object>)BaseUtil.newInstance(mirror.getType());
		Reflection.setField(mirror, rhs, vec);
		enableVecIndex(vec);
	}

	int pos = vec.indexOf(whomai);
	if( op == kOpTypeRemove || op == kOpTypeDelete)
	{
		if( pos >= 0)
			_updateVecField( rhs, mirror, vec, pos, null,kOpTypeRemove, forceSet );
	} else
		if( pos < 0)
			_updateVecField( rhs, mirror, vec, pos, whomai, kOpTypeAdd, forceSet );

	if( _fieldShouldNotify(rhs,mirror,true) )
		notifyChanged(rhs);
	}

	private void _dualRef_1_M(BaseData whomai, Field mirror, BaseData prv_val, BaseData new_val, boolean forceSet ) throws APIException {

    	if( prv_val != null) {
   		Vector<Object> vec = (Vector<Object>)Reflection.getField(mirror,prv_val);
   		if( !BaseUtil.isBlank(vec) ) {
   			int pos = vec.indexOf(whomai);
   			if (pos >= 0)
   				_updateVecField(prv_val, mirror, vec, pos, null, kOpTypeRemove, forceSet );
   		}
    	}

    	if( !BaseUtil.isBlank(new_val) )
    	{
    		@SuppressWarnings("unchecked")
			Vector<Object> vec = (Vector<Object>)Reflection.getField(mirror,new_val);
    		if( vec == null)
    		{
    			vec = (Vector<Object>)BaseUtil.newInstance(mirror.getType());
    			Reflection.setField(mirror, new_val, vec);
    			enableVecIndex(vec);
    		}

    		int pos = vec.indexOf(whomai);
    		if( pos < 0 )
    			_updateVecField( new_val, mirror, vec, pos, whomai, kOpTypeAdd, forceSet );

    		if( _fieldShouldNotify(new_val,mirror,true) )
    			notifyChanged(new_val);
    	}

    	if( prv_val != null  && _fieldShouldNotify(prv_val,mirror,true) )
			notifyChanged(prv_val);

    } //_dualRef_1_M

	private void _dualRef_M_1( BaseData whomai, Field mirror, Field fref, BaseData rhs, char op, boolean checkPermissions) throws APIException {

    	if(op != kOpTypeRemove && op != kOpTypeDelete)
    	{// point the mirror of rhs to whomai
    		BaseData curVal = (BaseData)Reflection.getField(mirror,rhs);
    		boolean exists = curVal != null && !curVal.equals(whomai);

    		if (exists) { // remove rhs from the list of the object it pointed to so far
    			@SuppressWarnings("unchecked")
    			Vector<Object> vec = (Vector<Object>)Reflection.getField(fref,curVal);
    			if (vec != null) {
    				int pos = vec.indexOf(rhs);
    				if (pos >= 0)
    					_updateVecField(curVal, fref, vec, pos, null, kOpTypeRemove, true);
    			}
    		}

    		_assignBaseData( rhs, whomai, mirror, kOpTypeChange, false, true);

    		// curVal may be null. With exists false, nothing reads it.
    		if( _fieldShouldNotify(curVal,fref,exists) )
    			notifyChanged(curVal);
    	} else
    	{
    		_assignBaseData( rhs, null, mirror, kOpTypeChange, false, checkPermissions);
    	}

    	if( _fieldShouldNotify(rhs,mirror,true) )
			notifyChanged(rhs);
    } //_dualRef_M_1

    private void _updateVecField(BaseData src, Field lfield, Vector<Object> vec, int pos, BaseData itemToAdd, char op, boolean enableAccess)  throws APIException {
    	if( enableAccess )
    	{
    		_checkPermissions(src, lfield, kOpTypeChange);
    		if (itemToAdd != null)  //in the unbind case, itemToAdd will be nil.
    			_checkPermissions(itemToAdd,kOpTypeRead);
    	}
    	_addRollbackField(src, lfield, kOpTypeChange);
    	switch(op)
    	{
    	case kOpTypeAdd:
    		assert( itemToAdd != null);
    		vec.add(itemToAdd);
    		break;
    	case kOpTypeRemove:
    		assert( itemToAdd == null);
    		vec.remove(pos);
    		break;
    	default: assert(false);
    	}
    } // _updateVecField

    /**
     * Removes the references that other objects hold to bd.  Referencing objects are deleted
     * when required by deleteReferrers or by the delete-self flag of the field; otherwise
     * their field is cleared.  When stripOnly is true the references are always just cleared.
     */
    protected void _stripWeakBackrefs(BaseData bd, boolean deleteReferrers, boolean stripOnly) throws APIException
    {
    	for (Map.Entry entry : bd.itsBackrefs.entrySet())
    	{
    		Util.FieldEx fieldEx = Util.getField((String) entry.getKey());
    		Field f = fieldEx.itsField;
    		FieldInfo fi = fieldEx.itsFieldInfo;
    		Set refs = (Set) entry.getValue();
    		Iterator it = refs.iterator();
    		while (it.hasNext())
    		{
    			IBaseDataRef ref;
    			try {
    				ref = (IBaseDataRef) it.next();
    			} catch (ConcurrentModificationException exc) {
    				// the set was changed by a nested update; start over
    				it = refs.iterator();
    				continue;
    			}
    			try {
    				it.remove();
    			} catch (Exception exc) {}

    			BaseData referrer = ref.fetchBaseData();
    			if (referrer == null)
    				continue;

    			boolean deleteIt = deleteReferrers;
    			if (fi != null && !stripOnly)
    			{
    				// With the nullify flag, the referrer is deleted when the field is a single
    				// reference, or a vector whose only entry is bd. Otherwise only the reference
    				// is removed.
    				if (!deleteReferrers && fi.getDeleteSelfFlag() == FieldInfo.kDeleteSelfNullify)
    				{
    					Object value = Reflection.getField(f, referrer);
    					if (value instanceof Vector) {
    						Vector vec = (Vector) value;
    						deleteIt = vec.size() == 1 && vec.contains(bd);
    					} else {
    						deleteIt = true;
    					}
    				} else if (fi.getDeleteSelfFlag() == FieldInfo.kDeleteSelfAbort)
    				{
    					// Checked at commit. See the itsDSAs loop in commitChanges.
    					itsDSAs.put(referrer.getKeyID(), bd.getKeyID());
    				}
    			}

    			if (deleteIt && !stripOnly)
    			{
    				boolean checkPermissions;
    				if (fi != null && (fi.getAccessCode() & FieldInfo.kAccessGrantDelete) != 0)
    					checkPermissions = false;
    				else
    					checkPermissions = true;
    				_delete(referrer.getKeyID(), true, checkPermissions, false);
    				continue;
    			}

    			Object value = Reflection.getField(f, referrer);
    			if (value == null)
    				continue;

    			boolean checkPermissions;
    			if (fi != null && (fi.getAccessCode() & FieldInfo.kAccessGrantChangeOnDelete) != 0)
    				checkPermissions = false;
    			else
    				checkPermissions = true;

    			int dirty = kDFClean;
    			if (value instanceof BaseData)
    			{
    				BaseData nullBD = (BaseData) BaseUtil.newInstance(value.getClass());
    				nullBD._setIsNull(true);
    				dirty = _assignBaseData(referrer, nullBD, f, kOpTypeChange, true, checkPermissions);
    			} else if (value instanceof Vector)
    			{
    				Vector<Object> vec = (Vector<Object>) value;
    				Vector<Object> toRemove = (Vector<Object>) BaseUtil.newInstance(value.getClass());
    				toRemove.add(bd);
    				dirty = _assignVector(referrer, vec, toRemove, f, kOpTypeChange, 0, true, checkPermissions);
    			}
    			if (dirty != kDFClean && (dirty & kDFCallback) != 0)
    				notifyChanged(referrer);
    		}
    	}
    	// Callers test itsBackrefs with isBlank, so null means no backrefs remain.
    	bd.itsBackrefs = null;
    }

    /**
     * Order matters. The rollback entry is made as a delete first, so every later field change is
     * recorded under an entry that restores the object. Only after incoming and outgoing
     * references are stripped is the object dropped from the map.
     */
    private BaseData _delete(String keyID, boolean mustExist, boolean checkPermissions, boolean stripWeakRefs) throws APIException
    {
    	IBaseDataRef ref = retrieveRefID(keyID);
    	BaseData bd = ref == null ? null : ref.fetchBaseData();
    	if (bd == null)
    	{
    		if (mustExist)
    			throw new APIException(CfgmgrMessages.KEYID_NOT_FOUND, keyID);
    		return null;
    	}

    	if (checkPermissions)
    		_checkPermissions(bd, kOpTypeDelete);
    	_addRollbackBD(bd, kOpTypeDelete);
    	if (!BaseUtil.isBlank(bd.itsBackrefs))
    		_stripWeakBackrefs(bd, false, stripWeakRefs);
    	_stripRefs(bd, stripWeakRefs);
    	assert ref instanceof BaseData || ref instanceof BaseData.PukkaBaseDataRef;
    	ref.clear();
    	bd._setInternMap(null);
    	deleteRefID(keyID);
    	// Runs once per deleted object, including objects deleted by cascade or by the
    	// unreferenced-object pass.
    	if (itsForceGCAfterDelete)
    		System.gc();
    	return bd;
    }

    // Clears all BaseData references held by bd.
    private void _stripRefs(BaseData bd, boolean stripWeakRefs) throws APIException
    {
    	int dirty = kDFClean;
    	// The GC path uses a change operation, so _dualRefUpdate skips delete flags and nothing
    	// cascades. Explicit deletes use kOpTypeDelete, which applies cascade and ignore flags.
    	char op = stripWeakRefs ? kOpTypeChange : kOpTypeDelete;
    	Field[] fields = Util.getAllFields(bd.getClass());
    	for (int i=0; i < fields.length; i++)
    	{
    		Object value = Reflection.getField(fields[i], bd);
    		if (Util.vecIsBaseData(value))
    		{
    			dirty |= _assignVector(bd, (Vector<Object>) value, (Vector<Object>) BaseUtil.newInstance(value.getClass()), fields[i],
    					op, 0, false, false);
    		} else if (value instanceof BaseData)
    		{
    			BaseData nullBD = (BaseData) BaseUtil.newInstance(value.getClass());
    			nullBD._setIsNull(true);
    			dirty |= _assignBaseData(bd, nullBD, fields[i], op, true, false);
    		}
    	}
    }

    protected IInternMap.RollbackEntry _addRollbackBD(BaseData bd, char curOp) throws APIException
    {
    	IInternMap.RollbackEntry rvalue;
    	ADD_ROLLBACK_PROFILER.start();
    	// itsLastChangeTS is 0 between _prepareRollback and the first recorded change, so each
    	// transaction is stamped once, at its first change.
    	if (itsLastChangeTS <= 0)
    		itsLastChangeTS = System.currentTimeMillis(); // updates timestamp for first change made to intern map.
    	try {
    		String keyID = bd.getKeyID();
    		if (keyID == null)
      			return null;

    		// There is one entry per keyID per transaction. The operation of the first call is
    		// kept; only a later delete overrides it.
    		rvalue = itsRollback.get(keyID);
			if (rvalue == null)
			{
				rvalue = new RollbackEntry(bd, curOp);
    			itsRollback.put(keyID,rvalue);

    			// Only add, change and delete operations are expected here
    			if( itsInDebug
    					&& (curOp != kOpTypeAdd)
    					&& (curOp != kOpTypeChange)
    					&& (curOp != kOpTypeDelete) ) {
    				throw new APIException(CfgmgrMessages.DEBUG_MODE_ERROR,"Unexpected operation type '"+kOpTypeText.get(new Character(curOp)) +"' during commit for BD: "+bd.getKeyID());
     			}
    		}

			if (curOp == kOpTypeDelete)
				rvalue.opType = kOpTypeDelete;
    	} finally
    	{
    		ADD_ROLLBACK_PROFILER.stop();
    	}

    	return rvalue;
    }

    protected void _addRollbackField(BaseData bd, Field field, char op) throws APIException
    {
    	IInternMap.RollbackEntry e = _addRollbackBD(bd,op);
    	// The version is incremented once per transaction.
  	   if( !e.hasVersionBeenChanged() && itsTrackVersions)
      	{
      		bd.incrementVersion();
      	}

    	Map <Field,Object> fieldMap = e.fields;
    	// Only the first snapshot of a field is kept, so rollback restores the value from before
    	// the transaction.
    	if (fieldMap.containsKey(field))
    		return;

    	Object fieldValue = Reflection.getField(field,bd);
    	if( fieldValue instanceof Vector) // both primitives and BaseDatas, backed by arrays
   		{
	   		Vector<?> vecCopy = (Vector<?>)fieldValue;
    		// Vector.clone is shallow. The snapshot holds the same elements, but later in-place
    		// adds and removes do not alter it.
    		vecCopy = (Vector<?>)vecCopy.clone();
   			fieldValue = vecCopy;
    	}

    	fieldMap.put(field,fieldValue);
    }

    /**
     * The rollback data is cleared only after a successful commit, so a failure leaves it for
     * _performRollback.
     */
    private void commitChangesWithThrow(boolean forRollback) throws APIException
    {
    	commitChanges(forRollback);
    	clearRollback();
    }


   /**
    * Two passes over the same entries. The delete pass (deleteOnlyPass) drops attrs and uni-refs
    * of objects going away: forward deletes, or adds being undone. The other pass rebuilds attrs
    * of the remaining objects and appends any constraint error to buff.
    */
   private void processDeleteOrChanges(Collection<RollbackEntry> BDs, StringBuilder buff, boolean forRollback, boolean deleteOnlyPass) throws APIException
    {
    	for (RollbackEntry re : BDs)
    	{
    		BaseData bd = re.target;

    		boolean deletedDuringRollbackAdd = false;
    		if ((forRollback && re.opType == kOpTypeAdd)  // undo of an add
    		||	(!forRollback && re.opType == kOpTypeDelete)  // forward delete
    		)
    		{
    			deletedDuringRollbackAdd = true;
    		}

    		if (deleteOnlyPass && deletedDuringRollbackAdd)
    		{
    			if (itsEnforceValidation)
    				bd.deleteAttrs();
    			bd._clearUniRefs();
    			continue;
    		}

    		if (!deleteOnlyPass && !deletedDuringRollbackAdd && itsEnforceValidation)
    		{
    			String err = bd.setAttrs();
    			if (err != null)
    				buff.append('\n').append(err);
    		}
    	}
    }

    /**
     * A rollback commit stops after the attr passes. Full validation runs only in design time.
     */
    private void commitChanges(boolean forRollback) throws APIException
    {
    	try {
     		StringBuilder errors = new StringBuilder(256);
			processDeleteOrChanges(itsRollback.values(), errors, forRollback, true);
			processDeleteOrChanges(itsRollback.values(), errors, forRollback, false);

			if ( errors.length() > 0 )
				throw new APIException(ApiMessages.VALIDATE_INDEX_ERROR,errors.toString());

    		if (!itsEnforceValidation) // not in the design_configMgr
    			return;
    		if (forRollback)
    			return;

    		Vector<APIException> exceptions = new Vector<APIException>();
    		IdentityHashMap<BaseData,Boolean> bdLoopMap = new IdentityHashMap<BaseData,Boolean>();
    		for (IInternMap.RollbackEntry re : itsRollback.values() )
    		{
    			if ( re.opType == kOpTypeDelete )
    				continue;
    			BaseData bd = re.target;
    			assert(bd.getVersion() > 0): "Version number of '" + bd.getKeyName() + "' (class: " + bd.getClass().getName() + ") is "+bd.getVersion();
    			Vector<APIException> exc;
    			exc = bd.validate(2,-1,1,bdLoopMap);
    			if (!BaseUtil.isBlank(exc))
    			{
    				exceptions.addAll(exc);
    			}
    		} // Check baseData fields...

    		if (itsEnforceValidation && !itsLeafBDs.isEmpty())
    		{
    			for (BaseData bd : itsLeafBDs)
    			{
    				exceptions.add(new APIException(CfgmgrMessages.LEAF_BD_DESIGN_CONFIGMGR, bd.getClass().getName(), bd.getKeyID()));
    			}
    		}

     		if (!itsDSAs.isEmpty())
    		{
    			// Keys here are referrers that used a delete-self-abort field. The delete is
    			// refused unless the referrer itself is deleted in this transaction.
    			for (String deletedKey : itsDSAs.keySet())
    			{
    				boolean stillThere;
    				RollbackEntry re = itsRollback.get(deletedKey);
    				if (re == null)
    					stillThere = true;
    				else if (re.opType != kOpTypeDelete)
    					stillThere = true;
    				else
    					stillThere = false;

    				if (stillThere)
    				{
    					String keyToDeletedObj = itsDSAs.get(deletedKey);
    					exceptions.add(new APIException(CfgmgrMessages.CANNOT_DELETE_OBJECT_IN_USE, keyToDeletedObj, deletedKey));
    				}
    			}
     		}

    		if (!BaseUtil.isBlank(exceptions))
    			throw new APIValidateException(exceptions);

    		// Changes are logged only after the validation succeeded.
    		logChanges(itsRollback.values());

    	} finally {
			// If nothing was recorded, the timestamp is still 0 and gets the value saved by
			// _prepareRollback. A no-op transaction therefore leaves lastChanged() unchanged.
			if (!forRollback) {
				if (itsLastChangeTS<=0) {
					assert(itsRollbackLastChangeTS != 0);
					itsLastChangeTS = itsRollbackLastChangeTS;
				}
			}
    	} // try/finally
    }

    /**
     * Without superuser auditing, changes by a blank user, or by a blank or "Superuser" role, are
     * not logged. Failures are logged here and never thrown.
     */
    private void logChanges(Collection<RollbackEntry> BDs)
    {
    	if (BaseUtil.isBlank(BDs))
    		return;

    	try {
    		String user = AccessControlState.getUserName();
    		if (CommonSettings.AUDIT_SUPERUSER.isTrue()) {
    			if (BaseUtil.isBlank(user)) user = "<<SYSTEM>>";
    		} else {
    			if (BaseUtil.isBlank(user))
    				return;
    			String role = AccessControlState.getUserRoleName();
    			if (BaseUtil.isBlank(role) || "Superuser".equals(role))
    				return;
    		}

    		ConfigChangeRecordFilter filter = _getConfigChangeRecordFilter();
    		if (filter == ConfigChangeRecordFilter.NO_RECORD)
    			return;

    		StringBuilder results = new StringBuilder(64 * BDs.size());
			AuditChanges.toString(results);

			if (results.length() > 0) {
				results.append("\nUser: ");
				results.append(user);
			} else {
				results.append("User ");
				results.append(user);
				results.append(" is making modifications to the configuration.");
			}
			if (filter.mustRecord(ConfigChangeRecordFilter.OBJECTS)) {
				for (RollbackEntry re : BDs) {
					BaseData bd = re.target;
					String keyID = bd.getKeyID();
					String keyName = bd.getKeyName();

					String type;

					switch(re.opType) {
						case kOpTypeAdd: type = "Adding"; break;
						case kOpTypeDelete: type = "Deleting"; break;
						case kOpTypeChange:
						default:
							type = "Changing";
					}
					if (BaseUtil.isBlank(keyID))
						keyID = "[unknown]";
					if (BaseUtil.isBlank(keyName))
						keyName = "";

					results.append("\n\n");
					results.append(type);
					results.append(":\n");
					results.append("Object class: ");
					results.append(bd.getClass().getName());
					results.append('\n');
					results.append("Object keyID: ");
					results.append(keyID);
					results.append('\n');
					results.append("Object keyName: ");
					results.append(keyName);

					if (filter.mustRecord(ConfigChangeRecordFilter.FIELD_NAMES)) {
						Collection<Field> fields = re.fields.keySet();
						// With no recorded fields, the loop moves on to the next entry.
						if (BaseUtil.isBlank(fields))
							continue;
						results.append('\n');
						results.append("Modified fields: ");
						Iterator<Field> it = fields.iterator();
						if (filter.mustRecord(ConfigChangeRecordFilter.FIELD_VALUES)) {
							Field f;
							while (it.hasNext()) {
								f = it.next();
								results.append("\n\t");
								results.append(f.getName());
								results.append(" = ");
								displayFieldValue(results,1,Reflection.getField(f, re.target));
							}
						} else {
							while (it.hasNext()) {
								results.append(it.next().getName());
								results.append(' ');
							}
						}
					}
				}
			}

			Integer prior = Log.getThreadLogLevel();
			Log.setThreadLogLevel(Log.INFO_EX);
			Log.log(CfgmgrMessages.CHANGES_SUMMARY, results);
			Log.setThreadLogLevel(prior);
		} catch (Throwable exc) {
			Log.log(ApplicationMessages.EXCEPTION, exc);
		}
    }

    private ConfigChangeRecordFilter _getConfigChangeRecordFilter() throws Exception
    {
    	// The value saved in the rollback entry is used first. A transaction that changes the
    	// filter on ProductSettings is therefore logged under the filter that applied before it.
    	IInternMap.RollbackEntry re = itsRollback.get("com.ixderio.ProductSettings.KEYID");
    	if (re != null && re.opType != kOpTypeAdd
    	&&	FIELD_ConfigChangeRecordFilter != null) {
    		Object filter = re.fields.get(FIELD_ConfigChangeRecordFilter);
    		if (filter != null) {
    			return (ConfigChangeRecordFilter)filter;
    		}
    	}
    	ProductSettings ps = (ProductSettings)doRead("com.ixderio.ProductSettings.KEYID",false);
    	if (ps == null) {
    		return ProductSettings._getDefaultConfigChangeRecordFilter();
    	}
    	ConfigChangeRecordFilter filter = ps.getConfigChangeRecordFilter();
    	if (filter == null) {
    		return ProductSettings._getDefaultConfigChangeRecordFilter();
    	}
    	return filter;
    }

    /**
     * Strings over 120 characters are cut to 80. For example, 200 characters show 80 followed by
     * "... [120 more characters]". Collections are listed recursively, one tab deeper per level.
     */
    private void displayFieldValue(StringBuilder buff, int level, Object o)
    {
    	if (o == null) {
    		buff.append("<< null >>");
    		return;
    	}
    	if (o instanceof BaseData) {
    		buff.append("class = ");
    		buff.append(o.getClass().getName());
    		buff.append(", keyID = ");
    		buff.append(((BaseData)o).getKeyID());
    	} else if (o instanceof Collection) {
    		Collection<?> vec = (Collection<?>)o;
    		Iterator<?> it = vec.iterator();
    		int nth = 0;
    		buff.append("array with ");
    		buff.append(Integer.toString(vec.size()));
    		buff.append(" items");
    		while (it.hasNext()) {
    			buff.append('\n');
    			for (int j=0; j<level; ++j) { buff.append('\t'); }
    			buff.append('[');
    			buff.append(Integer.toString(nth));
    			buff.append("] = ");
    			displayFieldValue(buff,level+1,it.next());
    			++nth;
    		}
    		return;
    	} else if (o instanceof String) {
    		String str = (String)o;
    		if (str.length() > 120) {
    			buff.append(str.substring(0,80));
    			buff.append(" ... [");
    			buff.append(Integer.toString(str.length() - 80));
    			buff.append(" more characters]");
    		} else {
    			buff.append(str);
    		}
    	} else if (o instanceof byte[]) {
    		byte[] b = (byte[])o;
    		buff.append(Integer.toString(b.length));
    		buff.append(" bytes");
    	} else if (BaseUtil.isPrimitive(o.getClass())) {
    		buff.append(o);
    	} else if (Util.isEnumClass(o.getClass())) {
    		buff.append(o.getClass().getName());
    		buff.append('.');
    		buff.append(o);
    	} else {
    		buff.append(o.getClass().getName());
    	}
    }

    /**
     * Entries are restored in insertion order. The rollback data is cleared even if the rollback
     * commit throws.
     */
    protected void _performRollback() throws APIException
    {
    	assert itsRollbackLastChangeTS != 0;
    	itsLastChangeTS = itsRollbackLastChangeTS;
    	for(IInternMap.RollbackEntry re : itsRollback.values())
    	{
    		switch (re.opType) {
    			case kOpTypeAdd: _restoreAddedBD(re); break;
    			case kOpTypeDelete: _restoreDeletedBD(re); break;
    			case kOpTypeChange:
    			default:
    				_restoreChangedBD(re);
    		}
    	}

    	try {
	    	commitChangesWithThrow(true);
    	} finally {
    		clearRollback();
    	}
    }

    /**
     * A field that cannot be restored is logged and skipped; the others are still restored.
     */
    protected BaseData _restoreChangedBD(IInternMap.RollbackEntry re)
	{ // restore the values being changed
		BaseData bd = re.target;
		try {
			if (itsEnforceValidation)
				bd.deleteAttrs(); // In case fields have been added that will not disappear.
		} catch (Exception e) {
			Log.log(CfgmgrMessages.CANNOT_RESTORE_FIELDS, e);
		}
		bd.setVersion(re.version);
		bd._setInternMap(this);
        bd._setIsMapped(true);

		for (Map.Entry entry : re.fields.entrySet()) {
			Field f = (Field) entry.getKey();
        	Object lhObj = entry.getValue();
        	try {
        		Object curObj = Reflection.getField(f, bd);
        		Reflection.setField(f, bd, lhObj);
        		bd._updateUniRef(f, curObj, lhObj, true);
        	} catch (Exception e) {
        		Log.log(CfgmgrMessages.CANNOT_RESTORE_FIELDS, e);
        	}
        }
		return bd;
    }

    /**
     * Only unmaps the object; its fields are not reverted.
     */
    protected BaseData _restoreAddedBD(IInternMap.RollbackEntry re)
    {
    	BaseData bd = re.target;
    	deleteRefID(bd.getKeyID());
    	return bd;
    }

    protected BaseData _restoreDeletedBD(IInternMap.RollbackEntry re)
    {
    	BaseData bd = _restoreChangedBD(re);
    	IBaseDataRef ref;
    	if( !itsEnforceValidation || bd._getIsPublished() )
    		ref = bd.fetchStrongRef();
    	else
    		ref = bd.fetchWeakRef(itsMap);
    	storeRefID(ref);
    	return bd;
    }

	/**
	 * Starts a new transaction: clears the rollback data and remembers the last change timestamp.
	 */
	protected void _prepareRollback()
	{
		clearRollback();
		itsRollbackLastChangeTS = itsLastChangeTS;
		itsLastChangeTS = 0l;
	}

	/**
	 * Clears the rollback data for the next transaction. This method does NOT change the lastChange timestamp.
	 */
	protected void clearRollback()
	{
		itsRollback = BaseUtil.clearMap(itsRollback,32, LinkedHashMap.class);
		itsRollbackLastChangeTS = 0l;
		if (itsEnforceValidation)
			itsLeafBDs = (Set<BaseData>)BaseUtil.clearCollection(itsLeafBDs,32,HashSet.class);
		itsSourceData = (Map<Object,Object>)BaseUtil.clearMap(itsSourceData,32,IdentityHashMap.class);
		itsDSAs = (Map<String,String>) BaseUtil.clearMap(itsDSAs,32,HashMap.class);
	}

	protected void notifyNew(Object bd) throws APIException
	{
		if (null == itsCallback)
			return;
		itsCallback.isNew(bd);
	}

	protected void notifyChanged(BaseData bd) throws APIException
	{
		if (null == itsCallback)
			return;
		itsCallback.isChanged(bd);
	}

	void notifyDeleted(BaseData bd) throws APIException
	{
		if (null == itsCallback)
			return;
		itsCallback.isDeleted(bd);
	}

	/**
	 * Sets the lastChanged timestamp to the current time.
	 */
	void gcTerminated() {
		itsLastChangeTS = System.currentTimeMillis();
	}

	private IBaseDataRef retrieveRefID(String keyID)
	{
		return itsMap.get(keyID);
	}

	private void storeRefID(IBaseDataRef ref)
	{
		itsMap.put(ref.getKeyID(),ref);
	}

	private void deleteRefID(String keyID)
	{
		itsMap.remove(keyID);
	}

	/**
	 * Only vectors of BaseDatas that are not RecordSets are indexed.
	 */
	static boolean isIndexedVector(Object vec)
	{
		if (vec == null)
			return false;
		else if (!Util.vecIsBaseData(vec.getClass())) // Only for vectors of BaseDatas
			return false;
		else if (vec instanceof RecordSet)
			return false;
		else
			return true;
	}

	
	private void enableVecIndex(Vector<?> vec)
	{
		if (isIndexedVector(vec)) {
			((IndexedVector)vec).enableIndex();
		}
	}

	private void disableVecIndex(Vector<?> vec)
	{
		if (isIndexedVector(vec)) {
			((IndexedVector)vec).disableIndex();
		}
	}
	
	/** -- METHODS TO SUPPORT GC ON BDS --------------------------------------------- **/

	/**
	 * Checks if any of the BaseDatas in the current transaction are no longer
	 * being referenced either directly or indirectly by a published BaseData.
	 * If a BaseData is no longer being referenced, it will be deleted.
	 */
	private void checkForDeletes() throws APIException
	{
		if (!itsEnforceValidation)
			return; // The GC is ONLY done on the DesignConfigMgr
		
		if (!CommonSettings.SEARCH_FOR_UNREFERENCED_BASEDATAS.isTrue())
			return;

		ArrayList<String> debugList;
		if (Log.debugOn())
			debugList = new ArrayList<String>();
		else
			debugList = null;

		// Repeat until no more unreferenced BaseDatas are found.
		while (doCheckForDeletes(debugList))
		{
		}

		if (!BaseUtil.isBlank(debugList)) {
			Log.debug(ApplicationMessages.CATALOG, "Extra deletion: ", debugList);
		}
	}

	/**
	 * Makes one pass. Unreferenced keys are collected first and deleted afterwards, because
	 * _delete adds rollback entries and would change itsRollback while it is being iterated.
	 * refMap and loopSet start empty on every pass.
	 */
	private boolean doCheckForDeletes(ArrayList<String> boldArray)  throws APIException
	{
		Map<BaseData,Boolean> refMap = new HashMap<BaseData,Boolean>();
		Set<BaseData> loopSet = new HashSet<BaseData>();
		List<String> boneArray = null;

		// Make a list of all BaseDatas that will be deleted due to dangling references.
		Iterator<IInternMap.RollbackEntry> it = itsRollback.values().iterator();
		IInternMap.RollbackEntry re;
		while (it.hasNext()) {
			re = it.next();
			if (re.opType == kOpTypeDelete)
				continue;
			BaseData bd = re.target;

	        if (!isHeldByPublishedBD(bd,refMap,loopSet)) {
	        	if (boneArray == null)
	        		boneArray = new ArrayList<String>();
	        	boneArray.add(bd.getKeyID());
	        	if (boldArray != null)
	        		boldArray.add(bd.toString());
	        	continue;
	        }
		} // while more BaseDatas exist in the transaction.

		// Actually perform the deletion, this time with stripWeakRefs set to TRUE.
		if (BaseUtil.isBlank(boneArray))
			return false;
		
		Iterator<String> dead = boneArray.iterator();
		while (dead.hasNext())
			_delete(dead.next(), false, false, true);

		return true;
	}

	private boolean isHeldByPublishedBD(BaseData bd, Map<BaseData,Boolean>refMap, Set<BaseData>loopSet) throws APIException
	{
		if (bd == null)
			return false;

		// An object reached again along the current path counts as held. As a result, unpublished
		// objects that reference only each other in a cycle are never collected.
		if (loopSet.contains(bd))
			return true; // Cyclic reference, therefore published

		loopSet.add(bd); // Add parent to the set before recursing
		try {

			// Results are memoised per pass. The cycle check above runs before the memo is read.
			Boolean flag = refMap.get(bd);
			if (flag != null)
				return flag.booleanValue();

			if (bd._getIsPublished()) {
				refMap.put(bd,Boolean.TRUE);
				return true;
			}

			// If any parents are published, then parent is true.
			if (checkIfAnyParentsArePublished(bd.fetchBDParentsForGC(), refMap, loopSet)
			||  checkIfAnyParentsArePublished(bd._getUniRefEntries(), refMap, loopSet)
	        ||	checkIfAnyParentsArePublished(bd._getBidirEntries(), refMap, loopSet)
			) {
				refMap.put(bd,Boolean.TRUE);
				return true;
			}

			// At this point, all parents are unpublished, therefore bd itself is
			// an "unpublished" object to be garbage collected.
			refMap.put(bd,Boolean.FALSE);
			return false;
		} finally {
			// After the function is complete, you can remove the parent from the set list
			loopSet.remove(bd);
		}
	}

	private boolean checkIfAnyParentsArePublished( Iterator<BaseData> it, Map<BaseData,Boolean>refMap, Set<BaseData>loopSet) throws APIException
	{
		if (it == null)
			return false;

		BaseData parent;
		while (it.hasNext()) {
			parent = it.next();
			if (isHeldByPublishedBD(parent, refMap, loopSet))
				return true;
		}
		return false;
	}
}
