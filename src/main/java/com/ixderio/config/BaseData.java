package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.APIFieldValidateException;
import com.ixderio.AccessControlState;
import com.ixderio.BaseUtil;
import com.ixderio.ClockProfile;
import com.ixderio.InternalErrorException;
import com.ixderio.Log;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.catalog.IntegrityMessages;
import com.ixderio.util.Reflection;
import com.ixderio.util.Shared;
import com.ixderio.util.UIDGenerator;

import java.io.Serializable;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

public class BaseData implements Serializable, Comparable<BaseData>, IVersionable, IBaseDataRef {

    /**
     * A vector class for BaseData objects.
     */
    public static class VectorOf extends TypedVector<BaseData> {
        /**
         * Creates an empty vector.
         */
        public VectorOf() {
            super();
        }

        /**
         * Return a new VectorOf, containing the same elements as a source vector
         * or collection.
         * 
         * @param aSource the vector or collection to be combined.
         */
        public VectorOf(Collection<? extends BaseData> aSource) {
            super(aSource);
        }

        /**
         * Constructs an empty vector with the specified initial capacity.
         * 
         * @param aCapacity the initial capacity of the vector.
         */
        public VectorOf(int aCapacity) {
            super(aCapacity);
        }

        /**
         * Return the object at index position <code>aIndex</code> and cast it to
         * this vector's declared element type.
         * 
         * @param aIndex Index position
         */
        public BaseData typedGet(int aIndex) {
            return get(aIndex);
        }

    }

    /**
     * Reference queue for the {@link WeakBaseDataRef} subclasses.
     */
    static final ReferenceQueue<IBaseDataRef> GC = new ReferenceQueue<IBaseDataRef>();
    /**
     * Short class names so we do not have to keep recomputing the class name
     * in {@link #toString()}/{@link #buildDebugString()}
     */
    private static final Map<String, String> itsShortClassNames = Collections
            .synchronizedMap(new HashMap<String, String>());
    private static UIDGenerator itsUIDGenerator = new UIDGenerator();

    // Code field bit definitions
    private static final int kCodeBlank = 0; // blank code
    private static final int kCodeDirty = (1 << 0);
    static final int kCodePublished = (1 << 1);
    static final int kCodeLeaf = (1 << 2);
    private static final int kCodeNull = (1 << 3);
    private static final int kCodeMapped = (1 << 4);
    private static final int kCodeExportTimeCreated = (1 << 5);
    private static final int kCodeCopy = (1 << 8);
    static final int kCodeVectorAdd = (1 << 11); // mark vector element as intended to be appended
    static final int kCodeVectorRemove = (1 << 12); // mark vector element as intended to be removed
    static final int kCodeVectorIgnore = (1 << 13); // mark vector element as intended to be ignored
    static final int kCodeExplicitNull = (1 << 14); // cause the null code to be set on deployed children
    static final int kCodeDummy = (1 << 15); // marks a BaseData object as dummy (placeholder)
    /**
     * Set by _setIsPublished and _setDummy.
     */
    private static final int kCodeSetBits = (1 << 16); // state that the BaseData's bit codes have been set
    private static final int kCodeFullAcervated = (1 << 17); // fully acervated and ready to look at
    private static final int kCodeAcervated = (1 << 18); // stock acervated
    static final int kCodeCreateIfLeaf = (1 << 19); // create if accessed and this is a leaf

    /**
     * Set by makeReadOnly. acervate and canBeModified refuse objects with this bit, and assertions
     * report any attempt.
     */
    private static final int kCodeReadOnly = (1 << 20); // mark that the BaseData is read only (singleton)

    /** Specifies unlimited traversal of BaseData object tree */
    public static final int kDepthDeep = 0;

    /**
     * Specifies only the children of the current BaseData object should be
     * traversed.
     */
    public static final int kDepthFlat = 1;

    /**
     * Specifies no traversal is necessary, this is a leaf.
     */
    public static final int kDepthLeaf = -1;

    /** Default validation behavior */
    public static final int kValidateDefault = 0;

    /** Light-weight validation */
    public static final int kValidateLight = 1;

    /** Full validation */
    public static final int kValidateFull = 2;

    // Members that we allow to be set in a subclass
    protected String itsKeyID = null;

    protected String itsKeyName = null;

    protected String itsBaseOwner = null;

    protected String itsBaseGroup = null;

    protected Integer itsAccessBits = null;

    // Internal state
    private int itsVersion = 0;

    /**
     * Transient state is lost on deserialization. The config manager then falls back to the
     * default on first use, acervation is enabled again, and the InternMap, backrefs and matcher
     * start empty.
     */
    private transient IConfigTask itsConfigMgr = null;

    private transient boolean itsAcervateDisabled = false;

    private int itsCode;

    protected String itsRDBKey = null;

    private static IConfigTask itsDefaultConfigMgr = null;

    /**
     * A reference to the InternMap we are "in".
     */
    private transient InternMap itsInternMap;

    /**
     * Keeps track of the implicit backrefs for this BaseData. It includes uniref
     * references made via a given field name.
     */
    transient Map<String, Set<IBaseDataRef>> itsBackrefs;

    /**
     * Cached result of {@link #_findUnirefUsers(boolean)}.
     * <p>
     * This field is never serialized.
     */
    protected transient VectorOf itsBackrefBD;

    /**
     * For pluggable matching operations for user interface bindings.
     */
    private transient IBaseDataMatcher itsMatcher;

    /* FieldInfo's for BaseData's own fields */
    public static final FieldInfo itsKeyIDInfo = new FieldInfo(true, true);
    public static final FieldInfo itsBaseOwnerInfo = new FieldInfo(null, false, false, FieldInfo.kDeleteDefault, 0,
            10);
    public static final FieldInfo itsBaseGroupInfo = new FieldInfo(null, false, false, FieldInfo.kDeleteDefault, 0,
            10);
    public static final FieldInfo itsAccessBitsInfo = new FieldInfo(null, false, false, FieldInfo.kDeleteDefault, 0,
            8);

    private static ClockProfile itsCreateBDProfiler = new ClockProfile("Create BD");

    /**
     * Constructor
     * 
     * All subclasses <b>must</b> call this Base Data constructor otherwise
     * everything will be initialized improperly! Therefore, this constructor
     * should not be deleted.
     */
    public BaseData() {

        itsCreateBDProfiler.start();
        itsCode = kCodeBlank;
    }

    @Override
    public final boolean equals(Object theOther) {
        // Identity check first
        if (this == theOther) {
            return true;
        }

        // If the other is BaseData
        if (theOther instanceof BaseData) {
            BaseData other = (BaseData) theOther;
            boolean equals;

            // Two keyless objects are equal only when they are the same instance; a keyless and a
            // keyed object never are.
            if (BaseUtil.isBlank(this.itsKeyID)) {
                if (!BaseUtil.isBlank(other.itsKeyID)) {
                    return false;
                }

                // If neither of the keyIDs are set then we can only do an
                // instance comparison.
                return super.equals(theOther); // intentional
            }

            // Both keyIDs are set so the equals check is simply if the keyIDs
            // match.
            equals = this.itsKeyID.equals(other.itsKeyID);
            // slam it down if the kCodeNull value is wrong
            equals = equals && ((this.itsCode & kCodeNull) == (other.itsCode & kCodeNull));

            // The same keyID with different kCodeNull bits compares unequal. hashCode ignores that
            // bit, so equal objects still have equal hashes.
            return equals;
        } else if (theOther instanceof IBaseDataRef) {
            // A reference matches by keyID alone; the null bit is not compared in this case.
            IBaseDataRef otherRef = (IBaseDataRef) theOther;
            return otherRef.getKeyID().equals(this.itsKeyID);
        }

        // If the other is another kind of object
        return false;
    }

    @Override
    public BaseData fetchBaseData() {
        return this;
    }

    /**
     * Declares this BaseData is no longer referenced.
     */
    @Override
    public void clear() {
        try {
            // Requires the object to be in an InternMap; an APIException is only logged, since
            // clear() declares none.
            itsInternMap.notifyDeleted(this);
        } catch (APIException e) {
            Log.log(e);
            // swallow this for IBaseDataRef.clear method
        }
    }

    /**
     * The strong reference is the BaseData itself.
     */
    final IBaseDataRef fetchStrongRef() {
        return this;
    }

    final IBaseDataRef fetchWeakRef(Map<String, IBaseDataRef> aMap) {
        // The ref records the current InternMap and uses the keyID as its map key, so both must be
        // set before calling.
        return new PukkaBaseDataRef(this, aMap);
    }

    /**
     * Compares two BaseData objects by their keyIDs. Objects without a keyID
     * are ordered before objects with one; two objects without a keyID are
     * ordered by their identity hash codes.
     */
    @Override
    public final int compareTo(BaseData aObject) {
        if (aObject == null) {
            return +1; // avoid null pointer exception
        } else if (this.itsKeyID == null) {
            if (aObject.itsKeyID == null) {
                // there are no keyIDs set, get a little more discriminating
                return Integer.compare(System.identityHashCode(this), System.identityHashCode(aObject));
            } else {
                return -1; // consider null to be less than other object
            }
        } else if (aObject.itsKeyID == null) {
            return +1; // consider null to be less than other object
        }

        // Plain string order of the keyIDs; unlike equals, the null bit is not considered.
        return this.itsKeyID.compareTo(aObject.itsKeyID);
    }

    @Override
    public final int hashCode() {
        // The hash is based on the keyID, so that it matches equals() for
        // BaseData with a keyID set.
        final int hashCode;
        // Without a keyID the hash is the identity hash. Assigning a keyID later changes the hash,
        // so such an object must not sit in a hash collection while its keyID is being set.
        if (itsKeyID == null) {
            // Keep a look out for any BaseData with no keyID
            assert false : "Calling hashCode on a BaseData with no keyID: " + this.getClass().getName()
                    + "\nShould you be using an IdentityHashMap or System.identityHashCode()?";
            hashCode = super.hashCode();
        } else {
            hashCode = this.itsKeyID.hashCode();
        }
        return hashCode;
    }

    /**
     * This is called when we change the BaseData Instance during a deployment.
     * It resets some special fields that should not be handed over from one
     * config to another.
     * 
     * It kills the Base Owner, Base Group and Access Bits.
     * 
     * @exception APIException If it fails to reset one of the fields.
     */
    public void deployResetBaseFields()
            throws APIException {
        // Goes through the setters so that subclass overrides of them also run.
        setBaseOwner(null);
        setBaseGroup(null);
        setAccessBits(null);
    }

    /**
     * Hook for subclasses to adjust the merge behavior during a deployment
     * update. Does nothing by default.
     */
    public void deployUpdateMergeBehavior()
            throws APIException {
    }

    /**
     * Validates this BaseData and BaseData sub-objects recursively, with the
     * default validation level.
     * 
     * @return The Vector of APIExceptions. For each BaseData that fails
     *         validation, a corresponding APIException is added to the vector.
     * @throws APIException If a fatal error occurs during validation. Note that
     *                 this does <i>not</i> indicate that the validation failed.
     */
    public final Vector<APIException> validate()
            throws APIException {
        return validate(kValidateDefault);
    }

    /**
     * Validates this BaseData and BaseData sub-objects recursively.
     * 
     * @param aValidationLevel The validation level.
     * @return The Vector of APIExceptions. For each BaseData that fails
     *         validation, a corresponding APIException is added to the vector.
     * @throws APIException If a fatal error occurs during validation. Note that
     *                 this does <i>not</i> indicate that the validation failed.
     */
    public final Vector<APIException> validate(int aValidationLevel)
            throws APIException {
        // Starts a fresh visited map with kDepthLeaf, so traversal is unlimited but stops at
        // leaves.
        return validate(aValidationLevel, 0, kDepthLeaf, new IdentityHashMap<BaseData, Boolean>());
    }

    /**
     * Validates the fields of a BaseData based on their attributes.
     * 
     * @param aLevel the level of validation ({@link #kValidateDefault},
     *                {@link #kValidateLight} or {@link #kValidateFull}).
     * @param aValidOp selects the fields to validate; -1 for all fields.
     * @param aDepth the traversal depth ({@link #kDepthDeep},
     *                {@link #kDepthFlat} or {@link #kDepthLeaf}).
     * @param aDependencies the objects already visited during this validation.
     * @return the APIExceptions found during validation.
     * @throws APIException if things go wrong without having to do with the
     *                 validation of user data.
     */
    public final Vector<APIException> validate(int aLevel, int aValidOp, int aDepth,
            IdentityHashMap<BaseData, Boolean> aDependencies)
            throws APIException {
        Vector<APIException> errors = new Vector<APIException>();

        // Avoid re-validation.
        if (aDependencies.containsKey(this)) {
            // Each object is recorded in aDependencies on its first visit, before the leaf and
            // dummy checks. Cycles end here, and an object is validated at most once per run,
            // whichever path reaches it first.
            return errors;
        }
        // Note all objects that we've visited so we don't keep visiting them.
        aDependencies.put(this, Boolean.TRUE);

        // Should the rest of the objects be validated?
        if (aDepth == kDepthLeaf && _getIsLeaf()) {
            // Only kDepthLeaf stops at leaves; with kDepthFlat or a positive depth a leaf is still
            // acervated and validated.
            return errors; // we're done if we obey it
        }

        // Do not validate dummy objects
        if (_getDummy()) {
            return errors;
        }

        // Turn on acervation and get all the data
        acervate();

        // acervate() above has loaded the master data that the reflection below reads. It does
        // nothing when acervation is disabled or the keyID is null.
        if (getKeyID() != null) {
            String fieldName = "keyID";
            Util.validateUrlArg(errors, this, fieldName, getKeyID(), true);
        }

        // Validate sub-fields
        if (aDepth != kDepthFlat) {
            // Depth counts down per level. Deep (0) becomes kDepthLeaf (-1) for the children and
            // stays there, so traversal is unlimited but stops at leaves. A depth of 3 gives
            // children 2 and grandchildren 1 (kDepthFlat), which validate themselves but not their
            // fields.
            if (aDepth != kDepthLeaf) {
                // Since it isn't a leaf then continue deep...
                aDepth -= 1;
            }
            Field aFields[];
            if (aValidOp == FieldInfo.kGraphAll) {
                aFields = Util.getAllFields(this.getClass());
            } else {
                aFields = Util.getAllFieldInfo(this.getClass(), aValidOp).itsFields;
            }
            Object anObject = null;
            Class<?> aType = null;

            for (int i = 0; i < aFields.length; i++) {
                // Vector, Cloneable types, BD types only.
                // Get the object using reflection
                anObject = Reflection.getField(aFields[i], this);

                // Determine the object type
                aType = aFields[i].getType();

                // Object class means that we're going to have to determine
                // type by looking at the variable
                if (aType.equals(Object.class) && anObject != null) {
                    aType = anObject.getClass();

                    // A plain Vector in an Object-typed field gives no element class to check, so
                    // it is reported; its elements are still inspected below.
                    if (Vector.class.isAssignableFrom(aType) && !TypedVector.class.isAssignableFrom(aType)) {
                        // If we're trying to validate a dynamically typed field
                        // then it must be a TypedVector.
                        String fieldName = aFields[i].getName();
                        errors.add(new APIFieldValidateException(this, fieldName, ApplicationMessages.INTERNAL_ERROR,
                                "All vectors must extend com.ixderio.TypedVector. '" + aType.getName()
                                        + "' does not. " + "KeyID=" + this.itsKeyID));
                    }
                }

                if (Vector.class.isAssignableFrom(aType)) {
                    if (anObject != null) {
                        // One null or wrongly typed element stops recursion into every element of
                        // this vector. Every such element is still reported with its index.
                        boolean shouldValidate = true;
                        Vector<?> aVector = (Vector<?>) anObject;
                        Class<?> aVecType = Util.getVecType(aVector.getClass());

                        // Check the vector elements
                        for (int j = 0; j < aVector.size(); j++) {
                            Object anObj = aVector.get(j);
                            if (anObj == null) {
                                String fieldName = aFields[i].getName();
                                errors.add(new APIFieldValidateException(this, fieldName,
                                        CfgmgrMessages.VECTOR_ITEM_NULL, new Integer(j), aFields[i].getName(),
                                        this.itsKeyID));
                                // It seems unsafe to validate this with a
                                // null element in the vector.
                                shouldValidate = false;
                            } else if (aVecType != null) {
                                // Typed vectors: the element must be an
                                // instance of the declared element class.
                                if (aVecType.isInstance(anObj) == false) {
                                    String implClassName = anObj.getClass().getName();
                                    String fieldName = aFields[i].getName();
                                    String expectedName = aVecType.getName();
                                    errors.add(new APIFieldValidateException(this, fieldName,
                                            CfgmgrMessages.VECTOR_ITEM_OF_WRONG_CLASS, new Integer(j),
                                            aFields[i].getName(), implClassName, expectedName, this.itsKeyID));

                                    // It seems unsafe to validate this if it
                                    // isn't something valid.
                                    shouldValidate = false;
                                }
                            }
                        }

                        // If the vector doesn't contain BD's then we're not
                        // going to attempt it.
                        if (shouldValidate == true && Util.vecIsBaseData(aVector)) {
                            for (int j = 0; j < aVector.size(); j++) {
                                BaseData anElement = (BaseData) aVector.elementAt(j);
                                // Elements that BaseUtil.isBlank reports as blank are skipped
                                // without an error.
                                if (!BaseUtil.isBlank(anElement)) {
                                    errors.addAll(anElement.validate(aLevel, aValidOp, aDepth, aDependencies));
                                }
                            }
                        }
                    }
                } else if (BaseData.class.isAssignableFrom(aType)) {
                    if (!BaseUtil.isBlank(anObject)) {
                        errors.addAll(((BaseData) anObject).validate(aLevel, aValidOp, aDepth, aDependencies));
                    }
                } else {
                    // If this isn't a simple type then record the error.
                    if (!BaseUtil.isPrimitive(aType) && !Cloneable.class.isAssignableFrom(aType)
                            && !Util.isEnumClass(aType) && !(aType.equals(Object.class) && anObject == null)) {
                        // A null Object-typed field passes the check above, since its runtime type
                        // cannot be known.
                        String aFieldName = aFields[i].getName();
                        errors.add(new APIFieldValidateException(this, aFieldName,
                                CfgmgrMessages.VAL_INVALID_TYPE_FOR_CONFIG_MGR, aFields[i].getName(), aType));
                    }
                }
            }
        }

        try {

            // kValidateDefault and any unknown level give copies (kCodeCopy) subValidate and all
            // other objects lightValidate.
            switch (aLevel) {
                case kValidateLight:
                    // lightValidate
                    lightValidate(errors);
                    break;
                case kValidateFull:
                    // fullValidate...
                    subValidate(errors);
                    break;

                case kValidateDefault:
                default:
                    // ...default: copies get the full validation
                    if (_getCodeBool(kCodeCopy)) {
                        subValidate(errors);
                        break;
                    } else {
                        lightValidate(errors);
                    }
            }
        } catch (APIException _ave) {
            errors.add(_ave);
        } catch (Throwable _th) {
            // Any other failure in a validation hook becomes one error entry naming the class and
            // keyID, so validation still goes on to fetchAddBDsToValidate.
            Object[] arg = { this.getClass().getName(), this.getKeyID() };
            APIException _ave = new APIException(_th, IntegrityMessages.UNEXPECTED_EXCEPTION_DURING_VALIDATE, arg);
            errors.add(_ave);
        }

        // Finally, validate any additional BaseData supplied by the subclass.
        List<? extends BaseData> addVec = fetchAddBDsToValidate();
        // Extra objects share the visited map and the already adjusted depth, so an object
        // reachable both ways is validated once.
        if (!BaseUtil.isBlank(addVec)) {
            for (BaseData bd : addVec) {
                errors.addAll(bd.validate(aLevel, aValidOp, aDepth, aDependencies));
            }
        }

        return errors;
    }

    /**
     * Subclasses can return additional BaseData objects to be validated along
     * with this one.
     * 
     * @return the additional BaseData to validate, or null.
     */
    protected List<? extends BaseData> fetchAddBDsToValidate()
            throws APIException {
        return null;
    }

    /**
     * Subclasses can implement this method to do full validation on top of
     * this object.
     * 
     * @param aExceptions The exceptions caught during validation.
     */
    protected void subValidate(List<APIException> aExceptions)
            throws APIException {
        return;
    }

    /**
     * Subclasses can implement this method to do light-weight validation on
     * top of this object.
     * 
     * @param aExeptions The exceptions caught during validation.
     */
    protected void lightValidate(List<APIException> aExceptions)
            throws APIException {
        return;
    }

    /**
     * Generate a GUID that should be unique.
     * 
     * @return the UID
     */
    public static String generateBaseDataGUID() {
        return itsUIDGenerator.generate();
    }

    /**
     * Generates a GUID and assigns it to the keyID field.
     */
    public void generateKey() {
        this.itsKeyID = generateBaseDataGUID();
    }

    /**
     * Generates a GUID and assigns it to the keyID field.
     * 
     * @param aPrefix String to be put in front of the GUID.
     */
    public void generateKey(String aPrefix) {
        this.itsKeyID = aPrefix + generateBaseDataGUID();
    }

    /**
     * Compares the versions of two objects.
     * 
     * @param aData the object to compare with
     * @return true if the versions match, false otherwise.
     */
    public boolean versionMatch(BaseData aData) {
        return this.itsVersion == aData.itsVersion;
    }

    /** Increments the version control variable. */
    public void incrementVersion() {
        this.itsVersion = this.itsVersion + 1;
        // The wrap to 1 keeps versions positive. 2147483646 increments to Integer.MAX_VALUE, which
        // is replaced by 1. Version 0 only comes from the initial value, decrementVersion or
        // setVersion.
        if (this.itsVersion >= Integer.MAX_VALUE) {
            this.itsVersion = 1;
        }
    }

    /** Decrements the version control variable. */
    public void decrementVersion() {
        this.itsVersion = this.itsVersion - 1;
        // Versions never go below 0: decrementing 0 gives -1, which is reset to 0.
        if (this.itsVersion <= 0) {
            this.itsVersion = 0;
        }
    }

    /**
     * Modifies this BaseData object into a leaf (no children)
     * 
     * @param aSource should be the object to trash into this Leaf
     *                (can be null, will do nothing)
     */
    public void makeLeaf(BaseData aSource) {
        // A null source leaves this object untouched.
        if (aSource != null) {
            // Set up all the user-viewable fields.
            this.itsKeyID = aSource.getKeyID();
            this.itsKeyName = aSource.getKeyName();
            this.itsRDBKey = aSource.getRDBKey();
            this.itsBaseOwner = aSource.getBaseOwner();
            this.itsBaseGroup = aSource.getBaseGroup();
            this.itsAccessBits = aSource.getAccessBits();

            // Turn on and off specific bits
            this.itsCode = aSource.getCode();
            // The whole code word was copied above, so bits such as DIRTY, PUBLISHED or COPY carry
            // over. Only the four bits set below are forced.
            this.itsVersion = aSource.getVersion();

            // set up the config mgr.
            this.itsConfigMgr = aSource._getConfigMgr();

            // Clearing MAPPED also stops uniref maintenance for this leaf, since _maintainUniRefs
            // requires that bit.
            _setCodeBool(false, kCodeMapped); // a leaf is not mapped
            _setCodeBool(true, kCodeLeaf); // it is now a leaf
            _setCodeBool(false, kCodeAcervated); // it is quite certainly not
                                                 // filled in
            _setCodeBool(false, kCodeFullAcervated); // also not fully
                                                     // acervated
        }
    }

    /**
     * Resets this object's fields to <code>null</code> and marks it as a
     * Leaf.
     * 
     * @throws APIException
     */
    public void makeLeafStub()
            throws APIException {
        Field[] aFields = Util.getAllFields(getClass(), false, false, false);
        for (int i = 0; i < aFields.length; i++) {
            Reflection.setField(aFields[i], this, null);
        }
        // Both acervation bits are cleared, so the next acervate() reloads the data from the
        // config manager.
        _setCodeBool(true, kCodeLeaf);
        _setCodeBool(false, kCodeAcervated);
        _setCodeBool(false, kCodeFullAcervated);
    }

    /**
     * Creates and returns this object cloned as a Leaf.
     * 
     * @return new BaseData instance that is a Leaf copy of this object.
     * @throws APIException
     */
    public BaseData newLeaf()
            throws APIException {
        BaseData aLeaf = newInstance();
        aLeaf.makeLeaf(this);
        return aLeaf;
    }

    /**
     * Returns a leaf version of the specified BaseData instance
     * 
     * @param aBD is the BaseData to leafify
     */
    public static BaseData toLeaf(BaseData aBD)
            throws APIException {
        if (aBD != null) {
            // An object that is already a leaf is returned as is, not copied, so callers must not
            // treat the result as a private copy.
            if (aBD._getIsLeaf()) {
                return aBD;
            }
            return aBD.newLeaf();
        }
        return null;
    }

    /**
     * Creates a stub of this object that is flagged to be added to a vector.
     * 
     * @return a stub of this object
     * @throws APIException on error
     */
    public BaseData newVectorAdd()
            throws APIException {
        BaseData aStub = newStub();
        aStub._setVectorAdd(true);
        return aStub;
    }

    /**
     * Creates a new instance of the current class that only carries the keyID
     * and RDBKey of this object.
     * 
     * @return a stub of this object
     * @throws APIException on error
     */
    public BaseData newStub()
            throws APIException {
        // The stub starts with a blank code word; only keyID and RDBKey are carried over.
        BaseData aStub = newInstance();
        aStub.setKeyID(this.getKeyID());
        aStub.setRDBKey(this.getRDBKey());
        return aStub;
    }

    /**
     * Return an instance of the current class.
     * 
     * @return am instance
     * @throws APIException on error
     */
    public BaseData newInstance()
            throws APIException {
        // Uses the runtime class, so subclasses get their own type; the class needs a no-argument
        // constructor.
        return (BaseData) BaseUtil.newInstance(getClass());
    }

    /**
     * Returns a fresh instance of this BaseData from the config manager
     * without copying any fields from this object.
     * 
     * @return BaseData object from the config manager
     * @throws APIException
     */
    public BaseData freshen()
            throws APIException {
        // This object is left unchanged; the result is whatever the config manager holds for the
        // keyID.
        return _getConfigMgr().get(getKeyID());
    }

    /**
     * Clean up the settings so we dont export modified fields.
     */
    public void clean() {
        _setCodeBool(false, kCodeDirty);
    }

    /**
     * Checks of unique and indexed fields.
     * 
     * @param aFix Whether to fix the unique and indexed fields.
     */
    private String _checkAttrs(boolean aFix)
            throws APIException {
        String res = null;
        // Leaves neither check nor register unique and index entries.
        if (_getCodeBool(kCodeLeaf)) {
            return null;
        }
        try {
            Util.FieldInfoEx aData = Util.getAllFieldInfo(this.getClass());
            Field[] aFields = aData.itsFields;
            FieldInfo[] aFieldInfos = aData.itsFieldInfos;
            for (int i = 0; i < aFields.length; i++) {
                Field aField = aFields[i];
                Object aValue = Reflection.getField(aField, this);
                String aError = _checkAttrs(aField, aFieldInfos[i], aValue, aFix);
                if (aError != null) {
                    // Messages from several fields are joined with newlines; null means every
                    // field passed.
                    if (res == null) {
                        res = aError;
                    } else {
                        res += "\n";
                        res += aError;
                    }
                }
            }
            // Fields handled before the failing one may already be registered. deleteAttrs removes
            // this object's entries, so a failed registration leaves none of them behind.
            if (aFix && res != null) {
                // Undo the fix of the fields.
                deleteAttrs();
            }
            return res;
        } catch (APIException anException) {
            throw new APIException(anException, CfgmgrMessages.kFieldInfoError, this.getClass().getName());
        }
    }

    /**
     * Checks unique and indexed properties on fields.
     * 
     * @param aField The field to set up.
     * @param aInfo The info associated with the field.
     * @param aValue The value of the field.
     * @param aFix Whether to actually do the fixing (vs. just validating).
     * @return Error if validation fails.
     */
    private String _checkAttrs(Field aField, FieldInfo aInfo, Object aValue, boolean aFix)
            throws APIException {
        // Null-marked objects and null field values are neither checked nor registered.
        if (_getIsNull()) {
            return null;
        }

        if (aValue == null) {
            return null;
        }

        boolean aHashed = aInfo._getIsUnique();
        boolean anIndexed = aInfo._getIsIndexed();
        // There are three cases. Unique-only maps the value to one ValueBaseDataRef. Unique and
        // indexed maps it to a SingletonSet. Indexed-only maps it to a set of CollBaseDataRefs and
        // is never checked, only updated when aFix is true.
        if (aHashed && !anIndexed) {
            Map<Object, IBaseDataRef> aTable = aInfo._getUniqueTable();
            // A BaseData value still finds the KeyBaseDataRef stored as its key. Both hash on the
            // keyID, and BaseData.equals accepts any IBaseDataRef with the same keyID.
            IBaseDataRef aNewData = aTable.get(aValue);
            // equals compares keyIDs here, so finding this object's own earlier registration is
            // not a violation. Only an entry for another keyID with the same value is.
            if (aNewData != null && !this.equals(aNewData)) {
                return uniquenessViolated(aValue);
            }
            if (aFix) {
                // isValidIndexObjectType is only evaluated by assertions; with them disabled, any
                // value type is accepted.
                assert isValidIndexObjectType(aValue) : "Unsupported data type : " + aValue.getClass().getName();
                Object aDirtyKey = aValue;
                if (aValue instanceof BaseData) {
                    // KeyBaseDataRef is only used for the keys
                    aDirtyKey = new KeyBaseDataRef((BaseData) aValue, aTable);
                }

                // The ref holds this object weakly, so the unique table alone does not keep it
                // alive.
                IBaseDataRef aRef = new ValueBaseDataRef<Object>(this, aTable, aDirtyKey);
                aTable.put(aDirtyKey, aRef);
            }
        } else if (anIndexed) {
            if (aHashed) {
                Map<Object, Set<IBaseDataRef>> aTable = aInfo._getIndexTable();
                if (aTable.containsKey(aValue)) {
                    SingletonSet aSet = (SingletonSet) aTable.get(aValue);
                    // A SingletonSet whose object has been collected yields null and does not
                    // count as a conflict.
                    BaseData aNewData = aSet == null ? null : aSet.fetchBaseData();

                    if (aNewData != null && !this.equals(aNewData)) {
                        return uniquenessViolated(aValue);
                    }
                }
                if (aFix) {
                    assert isValidIndexObjectType(aValue);
                    Object aDirtyKey = aValue;
                    if (aValue instanceof BaseData) {
                        // KeyBaseDataRef is only used for the keys
                        aDirtyKey = new KeyBaseDataRef((BaseData) aValue, aTable);
                    }
                    // The SingletonSet is at once the weak reference to this object and the
                    // one-element set stored for the value.
                    aTable.put(aDirtyKey, new SingletonSet(this, aTable, aDirtyKey));
                }
            } else {
                if (aFix) {
                    Map<Object, Set<IBaseDataRef>> aTable = aInfo._getIndexTable();
                    Object anElt;
                    // Every element of a Vector field is indexed separately, so a lookup by any
                    // one element finds this object.
                    if (aValue instanceof Vector<?>) {
                        for (Iterator<?> anIterator = ((Vector<?>) aValue).iterator(); anIterator.hasNext();) {
                            anElt = anIterator.next();
                            updateIndex(aTable, anElt);
                        }
                    } else {
                        updateIndex(aTable, aValue);
                    }
                }
            }
        }
        return null;
    }

    private void updateIndex(Map<Object, Set<IBaseDataRef>> aTable, Object aKey) {
        Set<IBaseDataRef> aData;
        assert isValidIndexObjectType(aKey) : "Unsupported data type : " + aKey.getClass().getName();
        Object aDirtyKey = aKey;
        if (aKey instanceof BaseData) {
            // KeyBaseDataRef is only used for the keys
            aDirtyKey = new KeyBaseDataRef((BaseData) aKey, aTable);
        }
        aData = aTable.get(aDirtyKey);
        // A set is created on first use per key and dropped by AutoRemoveHashSet once emptied
        // through remove().
        if (aData == null) {
            aData = new AutoRemoveHashSet<Object>(aTable, aDirtyKey);
            aTable.put(aDirtyKey, aData);
        }
        // A second registration of the same object is absorbed by the set, since live refs with
        // the same keyID are equal.
        CollBaseDataRef aCollRef = new CollBaseDataRef(this, aData);
        aData.add(aCollRef);
    }

    /**
     * Check that a Set like {@link AutoRemoveHashSet} can accept this type as
     * an element
     * 
     * @param aKey
     * @return true if the type is supported as an index key
     */
    private static boolean isValidIndexObjectType(Object aKey) {
        return aKey instanceof IBaseDataRef || aKey instanceof com.ixderio.Enum || BaseUtil.isPrimitive(aKey.getClass());
    }

    String setAttrs()
            throws APIException {
        return _checkAttrs(true);
    }

    /**
     * Removes a field from the indexed and uniqued attributes.
     * 
     * @param aField to delete.
     */
    void deleteAttrs(Field aField)
            throws APIException {
        deleteAttrs(aField, null);
    }

    /**
     * Removes a field from the indexed and uniqued attributes.
     * 
     * @param aField to delete.
     * @param aInfo The info associated with the field or null.
     */
    private void deleteAttrs(Field aField, FieldInfo aInfo)
            throws APIException {
        try {
            // Fields without a FieldInfo have nothing registered and are skipped.
            if (aInfo == null) {
                aInfo = Util.getFieldInfo(aField, this);
                if (aInfo == null) {
                    return;
                }
            }
            Object aValue = Reflection.getField(aField, this);
            boolean aHashed = aInfo._getIsUnique();
            boolean anIndexed = aInfo._getIsIndexed();
            boolean aRemovable;
            Object anElt;
            Set<?> aData;
            if (aHashed && !anIndexed) {
                Map<?, IBaseDataRef> aTable = aInfo._getUniqueTable();
                // The unique entry is removed only if it belongs to this object; an entry owned by
                // another keyID stays.
                if (this.equals(aTable.get(aValue))) {
                    aTable.remove(aValue);
                }
            } else if (anIndexed) {
                Map<Object, Set<IBaseDataRef>> aTable = aInfo._getIndexTable();
                if (aValue instanceof Vector<?>) {
                    for (Iterator<?> anIterator = ((Vector<?>) aValue).iterator(); anIterator.hasNext();) {
                        anElt = anIterator.next();
                        aData = aTable.get(anElt);
                        if (aData != null) {
                            // remove(this) finds the stored ref by keyID, because BaseData.equals
                            // accepts a reference with the same keyID. A SingletonSet clears
                            // itself instead.
                            aData.remove(this);
                            // Empty sets are dropped, so the table does not keep one entry for
                            // every value ever indexed.
                            aRemovable = aData.isEmpty();
                            if (aRemovable) {
                                aTable.remove(anElt);
                            }
                        }
                    }
                } else {
                    aData = aTable.get(aValue);
                    if (aData != null) {
                        aData.remove(this);
                        aRemovable = aData.isEmpty();
                        if (aRemovable) {
                            aTable.remove(aValue);
                        }
                    }
                }
            }
        } catch (APIException anException) {
            throw new APIException(anException, CfgmgrMessages.kFieldInfoError, this.getClass().getName());
        }
    }

    void deleteAttrs()
            throws APIException {
        try {
            Util.FieldInfoEx aData = Util.getAllFieldInfo(this.getClass());
            for (int i = 0; i < aData.itsFields.length; i++) {
                deleteAttrs(aData.itsFields[i], aData.itsFieldInfos[i]);
            }
        } catch (APIException anException) {
            throw new APIException(anException, CfgmgrMessages.kFieldInfoError, this.getClass().getName());
        }
    }

    /**
     * Public method for a user to request the full acervation of this object.
     * 
     * @throws APIException
     */
    public final void acervate()
            throws APIException {
        acervate(true);
    }

    /**
     * Public method for a user to request the acervation of this object.
     * 
     * @param aShallowFirst true to request the full acervation.
     * @throws APIException
     */
    public void acervate(boolean aShallowFirst)
            throws APIException {
        // return immediately if we're not supposed to try.
        if (itsAcervateDisabled || itsKeyID == null) {
            // Without a keyID there is nothing to look up, so the object is left as it is.
            return;
        }
        if (_getCodeBool(kCodeReadOnly)) {
            assert false : "Accervating read only BaseData: " + getClass().getName() + " (" + getKeyID() + ")";
            return;
        }

        // Fetch quickly the current status of the both kinds of acervation
        boolean fullAcervated, stockAcervated;
        // false asks for stock acervation and is satisfied by the ACERVATED bit; true asks for
        // full acervation and is satisfied by FULL_ACERVATED.
        if (!aShallowFirst) {
            stockAcervated = _getCodeBool(kCodeAcervated);
            if (stockAcervated) {
                return; // done
            }
            fullAcervated = _getCodeBool(kCodeFullAcervated);
        } else {
            fullAcervated = _getCodeBool(kCodeFullAcervated);
            if (fullAcervated) {
                return; // done
            }
            stockAcervated = _getCodeBool(kCodeAcervated);
        }
        // Example: a leaf gets its stock data on the first call. A later acervate(true) then sees
        // LEAF cleared, ACERVATED set and FULL_ACERVATED unset, and loads the rest. A non-leaf
        // that was never acervated is not fetched here.
        boolean isLeaf = _getCodeBool(kCodeLeaf);
        // Is a full acervation needed?
        boolean fullAcervateNeeded = aShallowFirst && stockAcervated && !isLeaf && !fullAcervated;
        // only acervate leaves or objects that still need the full acervation
        if (isLeaf || fullAcervateNeeded) {
            IConfigTask aConfigMgr = _getConfigMgr();
            if (aConfigMgr == null) {
                if (!isLeaf && !stockAcervated) {
                    return;
                }
                throw new InternalErrorException("My config manager reference is NULL");
            }
            // aShallowFirst goes to both findByKeyEx and morphTo, so FULL_ACERVATED is set only
            // when full data was requested.
            BaseData aData = aConfigMgr.findByKeyEx(itsKeyID, aShallowFirst);
            if (aData == null) {
                if (!isLeaf && !stockAcervated) {
                    return;
                }
                throw new APIException(CfgmgrMessages.ACERVATE_ERROR, buildDebugString());
            }
            // set all our fields to those of the returning BaseData
            morphTo(aData, false, aShallowFirst, fullAcervateNeeded);
        }
    }

    /**
     * This basically maps every field of the current BaseData to be equal to
     * the specified one.
     * 
     * @param aTarget
     *            is the BaseData whose fields are copied
     * @param aCopyKeys
     *            states whether our keys will be changed during this
     *            transition.
     * @param aAcervate
     *            true if all fields should be transferred.
     */
    public void morphTo(BaseData aTarget, boolean aCopyKeys, boolean aAcervate, boolean aDeepAcervate)
            throws APIException {
        try {
            // Key fields are overwritten only when aCopyKeys is true; the other flags also change
            // which fields are copied.
            Field[] aFields = Util.getAllFields(getClass(), false, false, aCopyKeys, !aAcervate, aDeepAcervate);
            for (int i = 0; i < aFields.length; i++) {
                Reflection.setField(aFields[i], this, Reflection.getField(aFields[i], aTarget));
            }

            // reset the configMgr so that it is propagated to the copied fields
            IConfigTask aConfigMgr = itsConfigMgr;
            itsConfigMgr = null;
            _setConfigMgr(aConfigMgr);

            // we are no longer a leaf
            _setCodeBool(false, kCodeLeaf);
            // we are thus acervated
            _setCodeBool(true, kCodeAcervated);

            // Stock acervation sets only ACERVATED; FULL_ACERVATED is added when aAcervate is
            // true. Neither bit is cleared here.
            if (aAcervate) {
                _setCodeBool(true, kCodeFullAcervated);
            }
        } catch (APIException e) {
            // Every failure is rethrown as kBDIsLeaf, wrapping the original exception.
            throw new APIException(e, CfgmgrMessages.kBDIsLeaf);
        }
    }

    /**
     * Retrieves the master data for this object (stock acervation).
     */
    protected final void get()
            throws APIException {
        acervate(false);
    }

    /**
     * Retrieves the master data for this object.
     */
    protected final void get(boolean aShallowFirst)
            throws APIException {
        acervate(aShallowFirst);
    }

    /**
     * Prepares the object for a set operation.
     */
    protected final void preSet()
            throws APIException {
        // A plain set only needs stock acervation first.
        preSet(false);
    }

    /**
     * Prepares the object for a set operation: checks that it may be modified
     * and retrieves its master data.
     */
    protected void preSet(boolean aCopyAll)
            throws APIException {
        // Read-only objects and objects in an InternMap without direct access refuse changes. With
        // assertions enabled, canBeModified fails with an AssertionError before this APIException
        // is reached.
        if (!canBeModified()) {
            throw new APIException(CfgmgrMessages.SET_NOT_PERMITTED, this.getClass().getName(), getKeyID());
        }

        get(aCopyAll);
    }

    private boolean canBeModified() {
        if (_getCodeBool(kCodeReadOnly)) {
            assert false : "Modifying read only BaseData: " + getClass().getName() + " (" + getKeyID() + ")";
            return false;
        }
        if (itsInternMap != null && itsInternMap.getNoDirectAccess()) {
            assert false : "Modifying BaseData owned by read only InternMap: " + getClass().getName() + " ("
                    + getKeyID() + ")";
            return false;
        }
        return true;
    }

    /**
     * Concludes a set operation by marking the object dirty.
     */
    protected void postSet()
            throws APIException {
        // DIRTY stays set until clean() is called.
        _setCodeBool(true, kCodeDirty);
    }

    private void _setFieldConfigMgr(Object aValue)
            throws APIException {
        // Only BaseData values and Vectors, nested ones included, are followed; other values hold
        // no config manager.
        if (aValue instanceof BaseData) {
            BaseData aData = (BaseData) aValue;
            aData._setConfigMgr(this.itsConfigMgr);
        } else if (aValue instanceof Vector<?>) {
            Vector<?> aVec = (Vector<?>) aValue;
            for (Iterator<?> anIterator = aVec.iterator(); anIterator.hasNext();) {
                aValue = anIterator.next();
                _setFieldConfigMgr(aValue);
            }
        }
    }

    /**
     * Sets a bit in the code field.
     * 
     * @param aFlag <code>true</code> sets the bit, <code>false</code>
     *                unsets it.
     * @param aCodeBit is the bit mask that work on (i.e.
     *                {@link BaseData#kCodeLeaf})
     */
    void _setCodeBool(boolean aFlag, int aCodeBit) {
        // aCodeBit may hold several bits; setting or clearing applies to all of them.
        if (aFlag) {
            itsCode |= aCodeBit;
        } else {
            itsCode &= ~aCodeBit;
        }
    }

    /**
     * Queries the status of a bit in the code field.
     * 
     * @param aCodeBit is the bit mask that work on (i.e.
     *                {@link BaseData#kCodeLeaf})
     * @return <code>true</code> if the flag is set, <code>false</code> if
     *         not
     */
    boolean _getCodeBool(int aCodeBit) {
        // True when any bit of the mask is set. With code 6 (PUBLISHED and LEAF), a query for
        // kCodeLeaf gives true.
        return ((itsCode & aCodeBit) == 0) ? false : true;
    }

    /** sets the KeyID field */
    public void setKeyID(String anID) {
        this.itsKeyID = anID;
    }

    /** Return the key ID associated to the configuration object. */
    public String getKeyID() {
        return this.itsKeyID;
    }

    /** sets the KeyName field */
    public void setKeyName(String aName) {
        this.itsKeyName = aName;
    }

    /** gets the KeyName field */
    public String getKeyName() {
        return this.itsKeyName;
    }

    /** sets the Version field */
    public void setVersion(int aVersion) {
        this.itsVersion = aVersion;
    }

    /** gets the Version field */
    public int getVersion() {
        return this.itsVersion;
    }

    /** sets the Code field */
    public void setCode(int aCode) {
        // Replaces every bit at once, including LEAF, ACERVATED and READ_ONLY, without the
        // modification check the flag setters make.
        this.itsCode = aCode;
    }

    /** gets the Code field */
    public int getCode() {
        return this.itsCode;
    }

    /** sets the BaseOwner field */
    public void setBaseOwner(String anOwner) {
        this.itsBaseOwner = anOwner;
    }

    /** gets the BaseOwner field */
    public String getBaseOwner() {
        return this.itsBaseOwner;
    }

    /** sets the BaseGroup field */
    public void setBaseGroup(String aGroup) {
        this.itsBaseGroup = aGroup;
    }

    /** gets the BaseGroup field */
    public String getBaseGroup() {
        return this.itsBaseGroup;
    }

    /** sets the AccessBits field */
    public void setAccessBits(Integer aBits) {
        this.itsAccessBits = aBits;
    }

    /** gets the AccessBits field */
    public Integer getAccessBits() {
        return this.itsAccessBits;
    }

    /**
     * Gets the database key associated with this element.
     */
    public String getRDBKey() {
        return this.itsRDBKey;
    }

    /**
     * Sets the database key associated with this element.
     */
    public void setRDBKey(String aRDBKey) {
        this.itsRDBKey = aRDBKey;
    }

    /**
     * Returns the database table used to store this object. Subclasses can
     * override this.
     * 
     * @return the key of the table or NULL if you expect the BaseData to be
     *         stored in the default table
     */
    public String _getRDBTable() {
        return null;
    }

    /**
     * Sets the PUBLISHED bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the published flag
     */
    public void _setIsPublished(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodePublished);
        _setCodeBool(true, kCodeSetBits); // All bits of the code are now set
    }

    /**
     * Gets the PUBLISHED bit in the code field of the BaseData object.
     * 
     * @return the state of the published flag
     */
    public boolean _getIsPublished() {
        return _getCodeBool(kCodePublished);
    }

    /**
     * Sets or unsets the dummy-bit in the code field of the BaseData object.
     * Dummy objects are place holder for real objects, that do not yet exist.
     * 
     * @param aFlag is the boolean value for the dummy flag
     */
    public void _setDummy(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeDummy);
        _setCodeBool(true, kCodeSetBits); // All bits of the code are now set
    }

    /**
     * Gets the dummy bit in the code field of the BaseData object. Dummy
     * objects are place holder for real objects, that do not yet exist.
     * 
     * @return the state of the dummy flag
     */
    public boolean _getDummy() {
        return _getCodeBool(kCodeDummy);
    }

    /**
     * Sets the LEAF bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the leaf flag
     */
    public void _setIsLeaf(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeLeaf);
    }

    /**
     * Gets the LEAF bit in the code field.
     */
    public boolean _getIsLeaf() {
        return _getCodeBool(kCodeLeaf);
    }

    /**
     * Sets the NULL bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the is-null flag
     */
    public void _setIsNull(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeNull);
    }

    /**
     * Gets the NULL bit in the code field.
     */
    public boolean _getIsNull() {
        return _getCodeBool(kCodeNull);
    }

    /**
     * Sets the MAPPED bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the mapped flag
     */
    public void _setIsMapped(boolean aFlag) {
        _setCodeBool(aFlag, kCodeMapped);
    }

    /**
     * Gets the MAPPED bit in the code field.
     */
    public boolean _getIsMapped() {
        return _getCodeBool(kCodeMapped);
    }

    /**
     * Sets the COPY bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the copy flag
     */
    public void _setIsCopy(boolean aFlag) {
        _setCodeBool(aFlag, kCodeCopy);
    }

    /**
     * Gets the COPY bit in the code field.
     */
    public boolean _getIsCopy() {
        return _getCodeBool(kCodeCopy);
    }

    /**
     * Puts the bd into readonly mode or back into normal mode. Can be used to
     * make singletons but note that acervation stays disabled afterwards.
     */
    public void makeReadOnly(boolean readOnly) {
        // Passing false clears READ_ONLY but still disables acervation; _disableAcervate(false)
        // turns it back on.
        _setCodeBool(readOnly, kCodeReadOnly);
        itsAcervateDisabled = true;
    }

    /**
     * Sets the ACERVATED bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the acervated flag
     */
    public void _setIsAcervated(boolean aFlag) {
        _setCodeBool(aFlag, kCodeAcervated);
    }

    /**
     * Gets the acervated bit in the code field.
     */
    public boolean _getIsAcervated() {
        return _getCodeBool(kCodeAcervated);
    }

    /**
     * Sets the full-acervated bit in the code field of the BaseData object.
     * 
     * @param aFlag is the boolean value for the full-acervated flag
     */
    public void _setIsFullAcervated(boolean aFlag) {
        _setCodeBool(aFlag, kCodeFullAcervated);
    }

    /**
     * Gets the full-acervated bit in the code field.
     */
    public boolean _getIsFullAcervated() {
        return _getCodeBool(kCodeFullAcervated);
    }

    /**
     * Sets the {@link #kCodeCreateIfLeaf} bit.
     */
    public void _setCreateIfLeaf(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();
        _setCodeBool(aFlag, kCodeCreateIfLeaf);
    }

    /**
     * Get the {@link #kCodeCreateIfLeaf} bit
     */
    public boolean _getCreateIfLeaf() {
        return _getCodeBool(kCodeCreateIfLeaf);
    }

    /**
     * Set whether acervation of this BD is disabled.
     */
    public void _disableAcervate(boolean aDisable) {
        itsAcervateDisabled = aDisable;
    }

    /**
     * Query whether acervation of this BD is disabled.
     */
    public boolean _disableAcervate() {
        return itsAcervateDisabled;
    }

    /**
     * Sets the VectorAdd bit in the code field to indicate that the BaseData
     * object should be considered to be added to a Vector.
     * 
     * @param aFlag is the boolean value for the vector-add flag
     */
    public void _setVectorAdd(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeVectorAdd);
    }

    /**
     * Gets the VectorAdd bit in the code field. This flag indicates that the
     * BaseData object should be considered as added to a Vector.
     */
    public boolean _getVectorAdd() {
        return _getCodeBool(kCodeVectorAdd);
    }

    /**
     * Sets the VectorRemove bit in the code field. This flag indicates that
     * the BaseData object should be considered as removed from a Vector.
     * 
     * @param aFlag is the boolean value for the vector-remove flag
     */
    public void _setVectorRemove(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeVectorRemove);
    }

    /**
     * Gets the VectorRemove bit in the code field. This flag indicates that the
     * BaseData object should be considered as removed from a Vector.
     */
    public boolean _getVectorRemove() {
        return _getCodeBool(kCodeVectorRemove);
    }

    /**
     * Sets the VectorIgnore bit in the code field. This bit indicates that the
     * BaseData object should be ignored.
     * 
     * @param aFlag is the boolean value for the vector-ignore flag
     */
    public void _setVectorIgnore(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeVectorIgnore);
    }

    /**
     * Gets the VectorIgnore bit in the code field. This bit indicates that the
     * BaseData object should be ignored.
     */
    public boolean _getVectorIgnore() {
        return _getCodeBool(kCodeVectorIgnore);
    }

    /**
     * Sets the explicit null flag.
     * 
     * @param aFlag is the boolean value for the explicit-null flag
     */
    public void _setExplicitNull(boolean aFlag) {
        // If the object is not modifiable...
        canBeModified();

        _setCodeBool(aFlag, kCodeExplicitNull);
    }

    /**
     * Returns the explicit null flag.
     */
    public boolean _getExplicitNull() {
        return _getCodeBool(kCodeExplicitNull);
    }

    /**
     * Sets the SetBits bit in the code field.
     * 
     * @param aFlag is the boolean value for the set-bits flag
     */
    public void _setSetBits(boolean aFlag) {
        _setCodeBool(aFlag, kCodeSetBits);
    }

    /**
     * Gets the SetBits bit in the code field. This flag indicates that the
     * status bits have been set.
     */
    public boolean _getSetBits() {
        return _getCodeBool(kCodeSetBits);
    }

    /**
     * gets the dirty flag, which marks something as "a user has changed this
     * element"
     */
    public boolean _getIsDirty() {
        return _getCodeBool(kCodeDirty);
    }

    /**
     * Appends the names of the bits set in the code field to the buffer.
     */
    public void decodeBaseDataCode(StringBuffer aBuffy) {
        // Names are appended in the order below, each preceded by a space; code 6 appends "
        // PUBLISHED LEAF".
        int aCode = this.itsCode;

        bitToString(aBuffy, aCode, kCodeDirty, "DIRTY");
        bitToString(aBuffy, aCode, kCodePublished, "PUBLISHED");
        bitToString(aBuffy, aCode, kCodeLeaf, "LEAF");
        bitToString(aBuffy, aCode, kCodeNull, "NULL");
        bitToString(aBuffy, aCode, kCodeMapped, "MAPPED");
        bitToString(aBuffy, aCode, kCodeExportTimeCreated, "EXPORT_TIME_CREATED");
        bitToString(aBuffy, aCode, kCodeCopy, "COPY");
        bitToString(aBuffy, aCode, kCodeVectorAdd, "VECTOR_ADD");
        bitToString(aBuffy, aCode, kCodeVectorRemove, "VECTOR_REMOVE");
        bitToString(aBuffy, aCode, kCodeVectorIgnore, "VECTOR_IGNORE");
        bitToString(aBuffy, aCode, kCodeExplicitNull, "EXPLICIT_NULL");
        bitToString(aBuffy, aCode, kCodeDummy, "DUMMY");
        bitToString(aBuffy, aCode, kCodeSetBits, "SET_BITS");
        bitToString(aBuffy, aCode, kCodeFullAcervated, "FULL_ACERVATED");
        bitToString(aBuffy, aCode, kCodeAcervated, "ACERVATED");
        bitToString(aBuffy, aCode, kCodeCreateIfLeaf, "CREATE_IF_LEAF");
        bitToString(aBuffy, aCode, kCodeReadOnly, "READ_ONLY");
    }

    private static void bitToString(StringBuffer aBuffy, int aBits, int aBit, String aString) {
        if ((aBits & aBit) != 0) {
            aBuffy.append(' ');
            aBuffy.append(aString);
        }
    }

    /**
     * Sets the InternMap this object is "part of". Resetting it to a different
     * non-null map is not allowed.
     * 
     * @param aMap is the InternMap reference to be set
     */
    void _setInternMap(InternMap aMap) {
        // Setting the same map again, or resetting to null, is allowed. Moving straight from one
        // map to another throws, so null must be set in between.
        if (itsInternMap != aMap && itsInternMap != null && aMap != null) {
            throw new IllegalStateException("Resetting the intern map should never happen.");
        }

        itsInternMap = aMap;
    }

    /** gets the ConfigMgr */
    public IConfigTask _getConfigMgr() {

        // If the configMgr has not been set, then use the default
        if (itsConfigMgr == null) {
            // The default is copied on first access and kept. A later _setDefaultConfigMgr does
            // not reach objects that have already read it.
            itsConfigMgr = itsDefaultConfigMgr;
        }

        return itsConfigMgr;
    }

    /**
     * sets the ConfigMgr. This method will recursively set all
     * Fields' configMgr to the specified one.
     */
    public void _setConfigMgr(IConfigTask aMgr)
            throws APIException {
        // however, only if we need to get our configMgr set
        if (aMgr != this.itsConfigMgr) {
            // The field is set before recursing, so cycles end: an object already holding aMgr
            // returns at the identity check above.
            this.itsConfigMgr = aMgr;

            // set all BaseData fields in myself
            Field[] aFields = Util.getAllFields(this.getClass());
            for (int i = 0; i < aFields.length; i++) {
                Object anObject = Reflection.getField(aFields[i], this);
                _setFieldConfigMgr(anObject);
            }
        }
    }

    /**
     * Gets the default ConfigMgr.
     */
    public static IConfigTask _getDefaultConfigMgr() {
        return itsDefaultConfigMgr;
    }

    /**
     * Sets the default ConfigMgr.
     */
    public static void _setDefaultConfigMgr(IConfigTask aConfigMgr) {
        itsDefaultConfigMgr = aConfigMgr;
    }

    // ---------------------------------------------------------------------
    // DEFAULT VALUE HANDLING
    // ---------------------------------------------------------------------

    /**
     * Returns the referenced object's value or false if the object is null.
     * 
     * @return the value of the referenced object or false if the object is null
     */
    public static boolean booleanValue(Boolean aRef) {
        if (aRef == null) {
            return false;
        }
        return aRef.booleanValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static byte byteValue(Byte aRef) {
        if (aRef == null) {
            return 0;
        }
        return aRef.byteValue();
    }

    /**
     * Returns the referenced object's value or '\0' if the object is null.
     * 
     * @return the value of the referenced object or '\0' if the object is null
     */
    public static char charValue(Character aRef) {
        if (aRef == null) {
            return 0;
        }
        return aRef.charValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static double doubleValue(Double aRef) {
        if (aRef == null) {
            return 0.0f;
        }
        return aRef.doubleValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static float floatValue(Float aRef) {
        if (aRef == null) {
            return 0.0f;
        }
        return aRef.floatValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static int intValue(Integer aRef) {
        if (aRef == null) {
            return 0;
        }
        return aRef.intValue();
    }

    /**
     * This variant of #intValue allows for a default value.
     * 
     * @param aRef the value.
     * @param aDefault returned if aRef is null.
     */
    public static final int intValue(Integer aRef, int aDefault) {
        if (aRef == null) {
            return aDefault;
        }
        return aRef.intValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static long longValue(Long aRef) {
        if (aRef == null) {
            return 0;
        }
        return aRef.longValue();
    }

    /**
     * Returns the referenced object's value or 0 if the object is null.
     * 
     * @return the value of the referenced object or 0 if the object is null
     */
    public static short shortValue(Short aRef) {
        if (aRef == null) {
            return 0;
        }
        return aRef.shortValue();
    }

    /**
     * This is a type safe comparator that uses the #itsKeyID field to do the
     * compare.
     */
    public static final Comparator<BaseData> COMPARATOR_KEYID = new CompareKeyID();

    /**
     * Compares two objects based on their key ids. A null object or keyID is
     * treated as an empty string.
     */
    public static class CompareKeyID implements Comparator<BaseData> {
        private static String getKeyID(BaseData aBaseData) throws APIException {
            final String retval;
            if (aBaseData == null)
                retval = "";
            else {
                if (aBaseData.getKeyID() == null)
                    retval = "";
                else
                    retval = aBaseData.getKeyID();
            }
            return retval;
        }

        public int compare(BaseData aBD1, BaseData aBD2) {
            int retval = 0;
            try {
                // Null objects and null keyIDs compare as empty strings, so they sort first; any
                // exception leaves the result at 0.
                retval = getKeyID(aBD1).compareTo(getKeyID(aBD2));
            } catch (Exception e) {
            }

            return retval;
        }
    }

    /**
     * This is a type safe comparator that uses the #itsKeyName field to do the
     * compare.
     */
    public static final Comparator<BaseData> COMPARATOR_KEYNAME = new CompareName();

    /**
     * This is the class of the comparator used in #COMPARATOR_KEYNAME. A null
     * object or name is treated as an empty string.
     */
    public static class CompareName implements Comparator<BaseData> {
        public static String getName(BaseData aBaseData) throws APIException {
            final String retval;
            if (aBaseData == null)
                retval = "";
            else {
                if (aBaseData.getKeyName() == null)
                    retval = "";
                else
                    retval = aBaseData.getKeyName();
            }
            return retval;
        }

        public int compare(BaseData aBD1, BaseData aBD2) {
            int retval = 0;
            try {
                retval = getName(aBD1).compareTo(getName(aBD2));
            } catch (Exception e) {
            }

            return retval;
        }
    }

    /**
     * This is a type safe comparator that uses the #itsKeyName field to do the
     * compare. The case is ignored.
     */
    public static final Comparator<BaseData> COMPARATOR_KEYNAME_IGNORE_CASE = new CompareNameIgnoreCase();

    /**
     * This is the class of the comparator used in
     * #COMPARATOR_KEYNAME_IGNORE_CASE.
     */
    public static class CompareNameIgnoreCase extends CompareName {
        public int compare(BaseData aBD1, BaseData aBD2) {
            int retval = 0;
            try {
                retval = BaseUtil.compareIgnoreCase(getName(aBD1), getName(aBD2));
            } catch (Exception e) {
            }

            return retval;
        }
    }

    // ---------------------------------------------------------------------
    // BASE DATA LINKS
    // ---------------------------------------------------------------------

    /**
     * Removes this object from the backrefs of all BaseData referenced by its
     * uniref fields.
     */
    void _clearUniRefs()
            throws APIException {
        _updateUniRefs(true);
    }

    /**
     * Adds this object to the backrefs of all BaseData referenced by its
     * uniref fields.
     */
    void _updateUniRefs()
            throws APIException {
        _updateUniRefs(false);
    }

    /**
     * Method used by {@link #_clearUniRefs()} and {@link #_updateUniRefs()}. It
     * resets the uniref relations of this bd with all its unireffed bds
     * 
     * @param aClear true if we are taking down the uniref relations or false if
     *                we rebulding them.
     * @see Util#getUnirefFields
     */
    protected void _updateUniRefs(boolean aClear)
            throws APIException {
        // Only mapped objects inside an InternMap keep backrefs; otherwise this does nothing.
        if (!_maintainUniRefs()) {
            return;
        }

        Set<Field> aFields = Util.getUnirefFields(getClass());
        if (aFields != null) {
            for (Field aField : aFields) {
                try {
                    Object aUniRefed = Reflection.getField(aField, this);
                    if (aClear) {
                        _updateUniRef(aField, aUniRefed, null, false);
                    } else {
                        _updateUniRef(aField, null, aUniRefed, false);
                    }
                } catch (APIException anException) {
                    // A field that cannot be read is logged and skipped; the remaining fields are
                    // still updated.
                    _logUnirefAccessWarning(aField);
                }
            }
        }
    }

    /** Logs the inability to access an attribute to do getUniref. */
    private void _logUnirefAccessWarning(Field aField) {
        String[] aArg = { aField.getName(), aField.getDeclaringClass().getName() };

        Log.log(CfgmgrMessages.CANNOT_ACCESS_FIELD, aArg);
    }

    /**
     * Updates a particular UniRef for a field that is potentially of Collection
     * or BaseData type.
     * 
     * @param aField The Field to update.
     * @param aOldVal The old value of the field.
     * @param aNewVal The new value of the field.
     * @param aCheck Indicates if we will or not verify the fields to be update.
     */
    void _updateUniRef(Field aField, Object aOldVal, Object aNewVal, boolean aCheck)
            throws APIException {
        if (aCheck) {
            if (!_shouldCheckUniRef(aField)) {
                return;
            }
        }
        Class<?> aType = aField.getType();
        // For an Object-typed field the runtime type of the old value decides, else that of the
        // new one. Values of other types are ignored.
        if (Object.class.equals(aType)) {
            // the declared type is Object, use the values' type
            if (aOldVal != null) {
                aType = aOldVal.getClass();
            } else if (aNewVal != null) {
                aType = aNewVal.getClass();
            }
        }
        if (Vector.class.isAssignableFrom(aType)) {
            Vector<?> aOldVec = (Vector<?>) aOldVal;
            Vector<?> aNewVec = (Vector<?>) aNewVal;
            _updateUniRef(aField, aOldVec, aNewVec, aCheck);
        } else if (BaseData.class.isAssignableFrom(aType)) {
            BaseData aOldVal2 = (BaseData) aOldVal;
            BaseData aNewVal2 = (BaseData) aNewVal;
            _updateUniRef(aField, aOldVal2, aNewVal2, aCheck);
        }
    }

    /**
     * Updates a particular UniRef for a collection field.
     * 
     * @param aField The Field to update.
     * @param aOldVec The old value of the field. Can be null.
     * @param aNewVec The new value of the field. Can be null.
     * @param aCheck Indicates if we will or not verify the fields to be update.
     */
    void _updateUniRef(Field aField, Vector<?> aOldVec, Vector<?> aNewVec, boolean aCheck)
            throws APIException {
        if (aCheck) {
            if (!_shouldCheckUniRef(aField)) {
                return;
            }
        }

        // Old elements are removed before new ones are added, so an element present in both
        // vectors stays referenced.
        if (!BaseUtil.isBlank(aOldVec)) {
            // if the vec has BDs
            if (Util.vecIsBaseData(aOldVec)) {
                for (int i = 0; i < aOldVec.size(); i++) {
                    BaseData aOldVal = (BaseData) aOldVec.get(i);
                    _updateUniRef(aField, aOldVal, null, false);
                }
            }
        }
        if (!BaseUtil.isBlank(aNewVec)) {
            if (Util.vecIsBaseData(aNewVec)) {
                for (int i = 0; i < aNewVec.size(); i++) {
                    // set the new BD
                    BaseData aNewVal = (BaseData) aNewVec.get(i);
                    _updateUniRef(aField, null, aNewVal, false);
                }
            }
        }
    }

    /**
     * Updates a single value of a particular UniRef Field.
     */
    void _updateUniRef(Field aField, BaseData aOldVal, BaseData aNewVal, boolean aCheck)
            throws APIException {
        if (aCheck) {
            if (!_shouldCheckUniRef(aField)) {
                return;
            }
        }
        // Backrefs are grouped by Util.getFieldKey, so referrers through different fields land in
        // different sets.
        String aKey = Util.getFieldKey(aField);
        // Remove ourself from the old value's backrefs
        if (aOldVal != null && aOldVal.itsBackrefs != null) {
            Set<IBaseDataRef> aSet = aOldVal.itsBackrefs.get(aKey);
            if (aSet != null) {
                // The set holds refs, but remove(this) finds this object's ref by keyID. A set
                // that becomes empty drops its key from itsBackrefs.
                aSet.remove(this);
            }
        }

        // Add a weak reference to ourself to the new value's backrefs, so that
        // it is removed when we get GC'ed.
        if (aNewVal != null) {
            // The backref map is created on first use, so itsBackrefs stays null for objects
            // nobody references.
            if (aNewVal.itsBackrefs == null) {
                aNewVal.itsBackrefs = new HashMap<String, Set<IBaseDataRef>>();
            }
            Set<IBaseDataRef> aSet = aNewVal.itsBackrefs.get(aKey);
            if (aSet == null) {
                // Backref sets are AutoRemoveHashSets bound to itsBackrefs, so the field key
                // disappears once its last referrer is removed.
                aSet = new AutoRemoveHashSet<String>(aNewVal.itsBackrefs, aKey);
                aNewVal.itsBackrefs.put(aKey, aSet);
            }
            CollBaseDataRef ref = new CollBaseDataRef(this, aSet);
            // The ref is weak, so a backref does not keep the referring object alive.
            aSet.add(ref);
        }
    }

    /**
     * Whether to should check and uniref and update it.
     */
    protected boolean _shouldCheckUniRef(Field aField)
            throws APIException {
        if (!_maintainUniRefs()) {
            return false;
        }

        // only uniref fields are tracked
        Set<Field> aFields = Util.getUnirefFields(getClass());
        // Only fields listed by Util.getUnirefFields are tracked.
        if (!aFields.contains(aField)) {
            return false;
        }

        return true;
    }

    /**
     * Builds the error message for a uniqueness violation.
     * 
     * @param aValue String in the error message
     * @return error message.
     */
    private String uniquenessViolated(Object aValue) {
        String aStringValue;
        if (aValue == null) {
            aStringValue = "[null]";
        } else {
            aStringValue = " \"" + aValue.toString() + "\" ";
        }
        String aMessageString = this.getClass().getName();
        // Only the part after the last dot is kept: com.x.Foo becomes Foo.
        if (aMessageString.lastIndexOf('.') > 0) {
            aMessageString = aMessageString.substring(aMessageString.lastIndexOf('.') + 1);
        }
        return aMessageString + aStringValue + " already exists.";
    }

    /**
     * Collects the BaseData held by the bidirectional (mirrored) fields and
     * returns an iterator for them.
     */
    Iterator<BaseData> _getBidirEntries()
            throws APIException {
        Util.FieldInfoEx aData = Util.getAllFieldInfo(this.getClass());
        if (aData == null || aData.itsFieldInfos.length == 0) {
            // Null means the class has no field info at all, as opposed to an empty iterator.
            return null;
        }

        // A HashSet relies on the keyID hash, so objects with the same keyID are collected once,
        // and each should carry a keyID.
        Set<BaseData> aSet = new HashSet<BaseData>();
        try {
            for (int i = 0; i < aData.itsFieldInfos.length; i++) {
                // Only fields whose FieldInfo names a mirror are collected; Vector elements are
                // taken to be BaseData.
                if (aData.itsFieldInfos[i].getMirrorName() != null) {
                    Object aValue = aData.itsFields[i].get(this);
                    if (aValue == null) {
                        continue;
                    }
                    if (aValue instanceof Vector<?>) {
                        for (Iterator<?> anIterator = ((Vector<?>) aValue).iterator(); anIterator.hasNext();) {
                            BaseData aDataValue = (BaseData) anIterator.next();
                            aSet.add(aDataValue);
                        }
                    } else if (aValue instanceof BaseData) {
                        BaseData aDataValue = (BaseData) aValue;
                        aSet.add(aDataValue);
                    }
                }
            }
        } catch (IllegalArgumentException anException) {
            throw new APIException(anException, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException anException) {
            throw new APIException(anException, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        }

        return aSet.iterator();
    }

    /**
     * This method, for subclasses, return the entries that reference this Base
     * Data by a uniref field, filtered by type.
     * 
     * @param aType is the type of BaseData to search for.
     */
    @SuppressWarnings({ "unchecked", "cast" })
    protected VectorOf fetchUniRefEntries(Class<? extends BaseData> aType)
            throws APIException {

        // make a standard config mgr check
        if (itsInternMap == null) {
            // Backrefs are only kept inside an InternMap, so calls outside one are refused.
            throw new IllegalStateException("Not called from within the ConfigMgr");
        }

        Iterator<BaseData> anIterator = _getUniRefEntries();
        if (anIterator == null) {
            // With no backrefs the result is an empty vector, never null.
            return new VectorOf(0);
        }

        VectorOf aVec = new VectorOf();

        while (anIterator.hasNext()) {
            BaseData anEntry = anIterator.next();
            if (aType.isAssignableFrom(anEntry.getClass())) {
                aVec.add(anEntry);
            }
        }

        return aVec;
    }

    /**
     * A quick way to check if a BD has uniref entries other than those of a
     * given set of BD types.
     * 
     * @param aTypes the entry types to ignore
     * @return true if there is an entry whose type is not one of aTypes,
     *         otherwise false
     */
    protected boolean hasUniRefEntries(Class<? extends BaseData>[] aTypes)
            throws APIException {
        // make a standard config mgr check
        if (itsInternMap == null) {
            throw new IllegalStateException("Not called from within the ConfigMgr");
        }

        if (BaseUtil.isBlank(itsBackrefs)) {
            return false;
        }

        for (Set<IBaseDataRef> refset : itsBackrefs.values()) {
            if (BaseUtil.isBlank(refset))
                continue;
            for (IBaseDataRef aRef : refset) {
                if (aRef == null)
                    continue;
                // References whose object has been collected are skipped.
                BaseData aData = aRef.fetchBaseData();
                if (aData == null)
                    continue;
                // The first referrer that is not an instance of any listed type answers true. With
                // types {A}, referrers A and B give true; referrers of type A alone give false.
                if (classAssignableFromList(aData.getClass(), aTypes) == false) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return true if any Class in aClassesOK has
     *         isAssignableFrom(aClass)==true
     */
    private static boolean classAssignableFromList(Class<?> aClass, Class<?>[] aClassesOK) {
        int aLen = BaseUtil.size(aClassesOK);
        for (int i = 0; i < aLen; i++) {
            if (aClassesOK[i].isAssignableFrom(aClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live entries that reference this Base Data by a uniref
     * field, or null if there are none.
     */
    Iterator<BaseData> _getUniRefEntries()
            throws APIException {
        if (BaseUtil.isBlank(itsBackrefs)) {
            return null;
        }

        // Iterate over all the backref sets and unwrap the references
        Iterator<Set<IBaseDataRef>> aIterator = itsBackrefs.values().iterator();
        Iterator<IBaseDataRef> anIterator = new IteratorOfSetsIterator<IBaseDataRef>(aIterator);

        return new BDRefUnwrapperIterator<BaseData>(anIterator);
    }

    /**
     * Fetches the parent BaseData to consider when this BaseData gets GC'd.
     * 
     * @return null by default
     * @throws APIException
     */
    protected Iterator<BaseData> fetchBDParentsForGC()
            throws APIException {
        return null;
    }

    /**
     * states whether this object should handle uniref links for itself.
     * 
     * @return true if it is mapped and in an InternMap.
     */
    boolean _maintainUniRefs() {
        return (_getCodeBool(kCodeMapped) && itsInternMap != null);
    }

    /**
     * Populates a new references Map such that every set of itsBackrefs has
     * been deep-copied.
     */
    Map<String, Set<IBaseDataRef>> _deepBackrefCopy() {
        if (BaseUtil.isBlank(itsBackrefs)) {
            return null;
        }

        Map<String, Set<IBaseDataRef>> aNewMap = new HashMap<String, Set<IBaseDataRef>>();
        for (Map.Entry<String, Set<IBaseDataRef>> entry : itsBackrefs.entrySet()) {
            String key = entry.getKey();
            Set<IBaseDataRef> value = entry.getValue();
            // The new sets remove themselves from the new map, not from itsBackrefs. The refs
            // inside are shared, and a cleared ref removes itself only from its original set.
            Set<IBaseDataRef> aSet = new AutoRemoveHashSet<String>(aNewMap, key);
            aSet.addAll(value);
            aNewMap.put(key, aSet);
        }
        return aNewMap;
    }

    /**
     * Returns a string for identifying this BaseData object during Auto-deploy.
     */
    public String _getSerializeInfo()
            throws APIException {
        return null; // generally not implemented
    }

    /**
     * Returns the instances to be customized on deployment.
     * 
     * @return the vec or null
     * @throws APIException
     */
    public VectorOf _getDeployCustInstances()
            throws APIException {
        return null;
    }

    /**
     * A useful method for subclasses to help implement
     * {@link #_getDeployCustInstances()}. Returns a vector holding a new
     * instance with this object's keyID and keyName.
     * 
     * @return the vec
     * @throws APIException
     */
    protected VectorOf _prepareDeployCustInstances()
            throws APIException {
        BaseData aNewBaseData = (BaseData) BaseUtil.newInstance(getClass());
        // Fields are assigned directly, bypassing setters; only keyID and keyName are carried
        // over.
        aNewBaseData.itsKeyID = this.itsKeyID;
        aNewBaseData.itsKeyName = this.itsKeyName;

        VectorOf retval = new VectorOf();
        retval.add(aNewBaseData);
        return retval;
    }

    /**
     * Returns a Vector of users in the <u>bidirectional</u> uniref entries.
     */
    public VectorOf _findBidirUsers()
            throws APIException {
        return _getConfigMgr().findBidirUsers(this.getKeyID());
    }

    /**
     * Return a vector of BD's which hold reference to the current BaseData by
     * uniref fields.
     * 
     * @return the users Vector in lazy loading
     */
    public VectorOf _findUnirefUsers()
            throws APIException {

        return _findUnirefUsers(true);
    }

    /**
     * Return a vector of BD's which hold refernce to the current BaseData by
     * uniref fields.
     * 
     * @param aLazyLoad true to use and cache the result.
     * @return the users Vector
     */
    public VectorOf _findUnirefUsers(boolean aLazyLoad)
            throws APIException {
        // The first lazy result is cached, and the same vector is handed out afterwards. This
        // class never refreshes it, and aLazyLoad false bypasses the cache without replacing it.
        if (aLazyLoad && itsBackrefBD != null) {
            return itsBackrefBD;
        }

        // get the BDs who point to me
        VectorOf aVec = _getConfigMgr().findHiddenUsers(this.getKeyID());

        if (aLazyLoad) {
            this.itsBackrefBD = aVec;
        }
        return aVec;
    }

    /**
     * Return a list of BD's of the given type which hold reference to the
     * current BaseData by uniref fields.
     */
    public <T extends BaseData> List<T> _findUnirefUsers(Class<T> aClass)
            throws APIException {
        // Goes through the cached result of _findUnirefUsers().
        VectorOf aVec = this._findUnirefUsers();

        // only keep the ones we want.
        int anUsersLen = aVec.size();
        List<T> aFiltered = new ArrayList<T>(anUsersLen);
        for (int i = 0; i < anUsersLen; i++) {
            BaseData aData = aVec.typedGet(i);
            if (aClass.isAssignableFrom(aData.getClass())) {
                aFiltered.add(aClass.cast(aData));
            }
        }
        return aFiltered;
    }

    /**
     * @return <code>true</code> iff the instance is the in-design config-mgr
     */
    protected boolean inDesignConfigMgr()
            throws APIException {
        if (itsInternMap == null) {
            return false;
        }
        return itsInternMap.getInDesignConfigMgr();
    }

    /**
     * @return <code>true</code> iff the instance is the in-runtime cfgmgr
     */
    protected boolean inRuntimeConfigMgr()
            throws APIException {
        if (itsInternMap == null) {
            return false;
        } else if (itsInternMap.getInDesignConfigMgr()) {
            return false;
        }
        return itsInternMap.getNoDirectAccess();
    }

    /**
     * @return <code>true</code> iff the instance is the in-design or in-runtime
     *         config-mgr
     */
    protected boolean inConfigMgr() {
        return itsInternMap != null;
    }

    /**
     * Returns the first uniref user of the given type.
     * 
     * @param aRefType is the type of objects we search the references for
     * @return the first matching entry or null if there is none.
     */
    public <T extends BaseData> T inUseBy(Class<T> aRefType)
            throws APIException {

        // Uses the cached list and returns the first match in its order.
        final VectorOf aHiddenRefs = this._findUnirefUsers();
        for (int i = 0, anUsersLen = aHiddenRefs.size(); i < anUsersLen; i++) {
            BaseData aData = aHiddenRefs.typedGet(i);
            if (aRefType.isAssignableFrom(aData.getClass())) {
                return aRefType.cast(aData);
            }
        }

        return null;
    }

    /**
     * Keeps only the writable BaseData instances.
     * 
     * @param aDatas vector of BaseData instances
     * @return a new list with the writable instances
     */
    public static List<BaseData> filterWritable(List<BaseData> aDatas)
            throws APIException {
        ArrayList<BaseData> retval = new ArrayList<BaseData>(aDatas.size());
        filterWritable(aDatas, false, retval);
        return retval;

    }

    /**
     * Adds the writable BaseData instances to the output list.
     * 
     * @param aDatas vector of BaseData instances
     * @param aReadOK whether readable leaves are accepted too
     * @param aOutputVec output list
     */
    public static void filterWritable(List<BaseData> aDatas, boolean aReadOK, List<BaseData> aOutputVec)
            throws APIException {
        IConfigTask aMgr = Shared.designConfigMgr();
        final int anEntryLen = BaseUtil.size(aDatas);

        for (int i = 0; i < anEntryLen; i++) {
            BaseData aData = aDatas.get(i);
            // Objects flagged EXPORT_TIME_CREATED are kept without any permission check. Leaves
            // pass on read permission only when aReadOK is true. Everything else needs write
            // permission from the design config manager. Input order is preserved.
            if (aData._getCodeBool(kCodeExportTimeCreated)) {
                aOutputVec.add(aData);
            } else if (aData._getIsLeaf() && aReadOK && aMgr.canRead(aData, null, 0)) {
                aOutputVec.add(aData);
            } else if (aMgr.canWrite(aData, null, 0)) {
                aOutputVec.add(aData);
            }
        }
    }

    /**
     * Hook called at the end of a conversion by a ConfigReader. Does nothing
     * by default.
     */
    public void finishConversion(ConfigReader aReader, Map<String, Object> aBaseData2Orig)
            throws APIException {
    }

    /**
     * Delegates to {@link #finishConversion(ConfigReader, Map)} when the
     * argument is a ConfigReader.
     */
    public void finishConversion(IVersionInfo aReaderOrTarget, Map<String, Object> aBaseData2Orig)
            throws APIException {
        // Other IVersionInfo kinds are ignored.
        if (aReaderOrTarget instanceof ConfigReader) {
            this.finishConversion((ConfigReader) aReaderOrTarget, aBaseData2Orig);
        }
    }

    /**
     * For a given obsolete field, return its type.
     * 
     * @param aFieldName
     * @return The Class corresponding to the field, or null by default.
     * @exception Exception
     */
    public Class<?> obsoleteFieldType(String aFieldName)
            throws Exception {
        return null;
    }

    /**
     * whether this bd affects provisioning
     */
    public boolean affectsProvisioning()
            throws APIException {
        return true;
    }

    /**
     * whether any agent in the runtime tree should do a cache reload upon
     * configuration changes
     */
    public boolean affectsCacheReload()
            throws APIException {
        return false; // indicates that the default impl does not affect cache
    }

    public Class<?> substituteClass(String aFieldName, Class<?> aClass, String aClassName)
            throws Exception {
        // we return aClass as the default impl but you can override
        return aClass;
    }

    /**
     * Called when a child of this BaseData could not be instantiated.
     * 
     * @param aFieldName
     * @param anException
     * @return a repaired value if we can recover.
     * @throws Exception - the default implementation rethrows anException
     */
    public Object onChildInstanciationError(String aFieldName, Exception anException)
            throws Exception {
        throw anException;
    }

    /**
     * Tells whether this BaseData object can be deleted. Override
     * {@link #doCanDelete()} to prevent or allow deletion. The check runs
     * impersonating the superuser.
     * 
     * @throws APIException If you shouldn't delete this BaseData.
     */
    public final void canDelete()
            throws APIException {
        AccessControlState.startImpersonateSuperuser();
        // endImpersonate runs in finally, so a veto thrown by doCanDelete does not leave the
        // superuser impersonation active.
        try {
            this.doCanDelete();
        } finally {
            AccessControlState.endImpersonate();
        }
    }

    /**
     * Override this method and throw an exception in the case that you want
     * to prevent this from being deleted.
     */
    protected void doCanDelete()
            throws APIException {
    }

    /**
     * A way of combining the group and owner into one string.
     */
    public String _getOwnerDesc() {
        // Owner o1 with group g1 gives "o1(g1)"; without a group only the owner is returned, which
        // may be null.
        if (BaseUtil.isBlank(this.getBaseGroup())) {
            return this.getBaseOwner();
        }
        return this.getBaseOwner() + "(" + this.getBaseGroup() + ")";
    }

    /**
     * Grab the {@link IBaseDataMatcher}, using the default one if none has
     * been set.
     * 
     * @return the IBaseDataMatcher.
     */
    public IBaseDataMatcher fetchBaseDataMatcher() {
        if (itsMatcher == null) {
            // The default matcher is fetched once and cached per object; being transient, it is
            // fetched again after deserialization.
            itsMatcher = BaseDataMatcher.getInstance();
        }
        return itsMatcher;
    }

    /**
     * For cases where we want to swap the instances captured in
     * {@link #fetchBaseDataMatcher()}.
     * 
     * @param aMatcher which matcher we will use.
     */
    public void updateBaseDataMatcher(IBaseDataMatcher aMatcher) {
        itsMatcher = aMatcher;
    }

    /**
     * Mostly here to help in debugging.
     * 
     * @return something informative.
     */
    @Override
    public String toString() {
        return buildDebugString();
    }

    private String buildDebugString() {
        String objClassName = this.getClass().getName();
        // The short name is computed once per class name; two threads may compute it together, but
        // both store the same text.
        String infix = itsShortClassNames.get(objClassName);
        if (infix == null) {
            int indexOfDot = objClassName.lastIndexOf('.');
            String objNoPackage;
            if (indexOfDot < 0) {
                objNoPackage = objClassName;
            } else {
                objNoPackage = objClassName.substring(indexOfDot + 1);
            }
            infix = " (" + objNoPackage + ") ";
            itsShortClassNames.put(objClassName, infix);
        }

        String keyName = this.getKeyName();
        String keyId = this.getKeyID();
        if (keyId == null) {
            keyId = "NO KEY DEFINED";
        }
        String retval;
        // Example: keyID abc, class com.x.Foo and keyName bar give "abc (Foo) bar". The buffer is
        // sized exactly, 3 + 7 + 3 = 13 characters.
        int length = keyId.length() + infix.length();
        if (keyName != null) {
            length += keyName.length();
        }
        StringBuffer aBuff = new StringBuffer(length);
        synchronized (aBuff) {
            aBuff.append(keyId).append(infix);
            if (keyName != null) {
                aBuff.append(keyName);
            }
            retval = aBuff.toString();
        }

        return retval;
    }

    /**
     * Match a BaseData against a pattern. See
     * {@link IBaseDataMatcher#findMatches(BaseData, IBaseDataMatcher.MatcherContext)}
     */
    List<? extends BaseData> findMatches(IBaseDataMatcher.MatcherContext aContext)
            throws APIException {
        return fetchBaseDataMatcher().findMatches(this, aContext);
    }

    /**
     * Can this object be an export entry-point ?<br>
     * The {@link BaseData} class returns <code>true</code>, subclasses may want to return
     * <code>false</code> in order to prevent this object from being included in exports.
     * 
     * @return a boolean value indicating if this object must be included in exports.
     */
    public boolean canBeExported()
            throws APIException {
        return true;
    }

    /**
     * A BaseData can override this method to add additional members to the export if needed.<br>
     * The default implementation do not add anything.
     * 
     * @param aMemberPaths the members path of the object
     */
    public void computeAdditionalExportMembers(VectorOfString aMemberPaths)
            throws APIException {
        // nothing by default
    }

    /**
     * A BaseData can override this method to add additional dependencies to the export.<br>
     * Default implementation do not add anything.
     * 
     * @param aDependencies set of BaseData object
     */
    public void computeAdditionalExportDependencies(Set<BaseData> aDependencies)
            throws APIException {
        // nothing by default
    }

    /**
     * If this object is exported as a dependency to another object, it can replace itself by another BaseData object.
     * 
     * @return the substitute BaseData, or this object if no substitution is made.
     */
    public BaseData substituteExporteDependency()
            throws APIException {
        return this; // no substitution by default
    }

    /**
     * A BaseData can override this method to change it data at export time.
     */
    public void onExport()
            throws APIException {
        // nothing by default
    }

    /**
     * A Data can override this method to perform some actions at import time.
     */
    public void onImport()
            throws APIException {
        // nothing by default
    }

    public String fetchBrowserRefName(BaseData aContext, String aQueryTag)
            throws APIException {
        return getKeyName();
    }

    public String fetchArchiverPrimaryKey()
            throws APIException {
        return getKeyID();
    }

    // ---------------------------------------------------------------------------
    // WEAK BASE DATA REF CLASSES
    // ---------------------------------------------------------------------------
    /**
     * A {@link WeakReference} implementing {@link IBaseDataRef}. It is registered with {@link BaseData#GC} and caches
     * the keyID of the BaseData so that it can still be identified after the BaseData has been GC'd.
     * <p>
     * The hashCode() is based on the cached keyID.
     */
    private static abstract class WeakBaseDataRef extends WeakReference<BaseData>
            implements IBaseDataRef, Comparable<IBaseDataRef> {
        private final String itsKeyID;

        WeakBaseDataRef(BaseData aData) {
            // Handle GC notifications
            super(aData, GC);
            // The keyID is cached so that hashCode, compareTo and toString keep working after the
            // BaseData has been collected. Passing GC to super queues this ref once that happens.
            itsKeyID = aData.getKeyID();
            // Only used for BaseData with a keyID
            assert itsKeyID != null;
        }

        @Override
        public BaseData fetchBaseData() {
            return get();
        }

        @Override
        public String getKeyID() {
            return itsKeyID;
        }

        @Override
        public boolean equals(Object aOther) {
            if (aOther == this) {
                return true;
            }

            // A ref whose BaseData is gone equals only itself, and no ref equals one whose
            // BaseData is gone.
            if (get() == null) {
                return false;
            }

            if (aOther instanceof IBaseDataRef) {
                IBaseDataRef aBDRef = (IBaseDataRef) aOther;
                if (aBDRef.fetchBaseData() == null) {
                    return false;
                }

                String aKeyID = aBDRef.getKeyID();
                return itsKeyID.equals(aKeyID);
            }

            return false;
        }

        @Override
        public int compareTo(IBaseDataRef aBD) {
            return this.getKeyID().compareTo(aBD.getKeyID());
        }

        @Override
        public int hashCode() {
            return itsKeyID.hashCode();
        }

        @Override
        public String toString() {
            return getRefName() + '(' + itsKeyID + ")[0x" + Integer.toHexString(System.identityHashCode(this)) + ']';
        }

        protected abstract String getRefName();
    } // WeakBaseDataRef

    /**
     * Used as the key in the unique and index tables. Removes itself from its map when cleared.
     */
    private static class KeyBaseDataRef extends WeakBaseDataRef {
        private final Map<?, ?> itsMap;

        KeyBaseDataRef(BaseData aData, Map<?, ?> aMap) {
            super(aData);
            itsMap = aMap;
        }

        @Override
        public void clear() {
            try {
                super.clear();
            } finally {
                // The map key is this instance, so removal matches by identity even though the
                // referent has just been cleared.
                itsMap.remove(this);
            }
        }

        @Override
        protected String getRefName() {
            return "Key";
        }
    } // KeyBaseDataRef

    /**
     * Goes in {@link BaseData#itsBackrefs} and in the AutoRemoveHashSets of the index tables. Removes itself from its
     * collection when cleared.
     */
    static class CollBaseDataRef extends WeakBaseDataRef {
        private final Collection<IBaseDataRef> itsCollection;

        CollBaseDataRef(BaseData aData, Collection<IBaseDataRef> aCollection) {
            super(aData);
            itsCollection = aCollection;
        }

        @Override
        public void clear() {
            try {
                super.clear();
            } finally {
                // After super.clear() the referent is gone, and equals() is true only for this
                // instance. Removal still finds it because the hash is the cached keyID and the
                // hash lookup matches this same instance.
                boolean aRemoved = itsCollection.remove(this);
                assert aRemoved : "Failed to remove '" + this + "' from the collection: " + itsCollection;
            }
        }

        @Override
        protected String getRefName() {
            return "Coll";
        }
    } // CollBaseDataRef

    /**
     * Used as a map value. Removes its key from the map when cleared, unless the map holds another reference for it.
     * 
     * @param <T>
     */
    private static class ValueBaseDataRef<T> extends WeakBaseDataRef {
        private final Map<T, IBaseDataRef> itsMap;
        private final T itsKey;

        ValueBaseDataRef(BaseData aData, Map<T, IBaseDataRef> aMap, T aKey) {
            super(aData);
            itsMap = aMap;
            itsKey = aKey;
        }

        @Override
        public void clear() {
            try {
                super.clear();
            } finally {
                // The key may now map to a reference registered later for another object. remove()
                // takes out whatever is there, so anything that is not this reference is restored.
                IBaseDataRef aCurrRef = itsMap.remove(itsKey);
                if (aCurrRef != null && aCurrRef != this) {
                    // I've just removed a reference that shouldn't have been removed. Put it back
                    itsMap.put(itsKey, aCurrRef);
                }
            }
        }

        @Override
        protected String getRefName() {
            return "Value";
        }
    } // ValueBaseDataRef

    /**
     * Weak reference handed out by {@link BaseData#fetchWeakRef(Map)}. When cleared, it also notifies the InternMap
     * that the BaseData was deleted.
     */
    static class PukkaBaseDataRef extends ValueBaseDataRef<String> {
        private final InternMap itsInternMap;
        private final Class<? extends BaseData> itsClass;
        private boolean itHasBeenCleared;

        private PukkaBaseDataRef(BaseData aData, Map<String, IBaseDataRef> aMap) {
            super(aData, aMap, aData.getKeyID());
            @SuppressWarnings("unchecked")
            final Class<? extends BaseData> aClass = (Class<? extends BaseData>) aData.getClass();
            itsClass = aClass;
            itsInternMap = aData.itsInternMap;
        }

        @Override
        public void clear() {
            // Repeated calls return here, so the InternMap is notified at most once per reference.
            if (itHasBeenCleared) {
                return;
            }
            itHasBeenCleared = true;

            try {
                super.clear();
            } finally {
                try {
                    // The original object is gone, so a fresh instance of the same class carrying
                    // only the keyID represents it in notifyDeleted. The class therefore needs an
                    // accessible no-argument constructor.
                    BaseData aData = (BaseData) itsClass.newInstance();
                    aData.setKeyID(this.getKeyID());
                    itsInternMap.notifyDeleted(aData);
                } catch (APIException ex) {
                    Log.log(ex);
                    // this is a side-effect, we cannot rethrow here
                } catch (Throwable th) {
                    Log.log(ApplicationMessages.EXCEPTION, th);
                    // this is a side-effect, we cannot rethrow here
                }
            }
        }

        @Override
        protected String getRefName() {
            return "Pukka";
        }
    } // PukkaBaseDataRef

    /**
     * A weak reference that is also a Set holding at most the referenced {@link BaseData}. It is used as the value
     * of unique index tables and removes its key from the map when cleared.
     */
    private static class SingletonSet extends WeakBaseDataRef implements Set<IBaseDataRef> {
        private final Map<Object, Set<IBaseDataRef>> itsMap;
        private final Object itsKey;
        private boolean itHasBeenCleared;

        private SingletonSet(BaseData aData, Map<Object, Set<IBaseDataRef>> aMap, Object aKey) {
            super(aData);
            itsMap = aMap;
            itsKey = aKey;
        }

        @Override
        public boolean add(IBaseDataRef aData) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public boolean addAll(Collection<? extends IBaseDataRef> aColl) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public void clear() {
            if (itHasBeenCleared) {
                return;
            }
            // Guards against repeated clears, which would otherwise touch the index table again.
            itHasBeenCleared = true;

            try {
                super.clear();
            } finally {
                Set<IBaseDataRef> aCurrRef = itsMap.remove(itsKey);
                if (aCurrRef != null && aCurrRef != this) {
                    // I've just removed a reference that shouldn't have been removed. Put it back
                    itsMap.put(itsKey, aCurrRef);
                }
            }
        }

        public boolean contains(Object aObject) {
            // Membership is keyID equality with the single referent, and is always false once it
            // has been collected.
            return this.equals(aObject);
        }

        public boolean containsAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public boolean isEmpty() {
            return this.fetchBaseData() == null;
        }

        @Override
        public Iterator<IBaseDataRef> iterator() {
            BaseData aData = this.fetchBaseData();
            if (aData == null) {
                return Collections.<IBaseDataRef> emptySet().iterator();
            }
            // Yields the BaseData itself, which is also an IBaseDataRef.
            return Collections.<IBaseDataRef> singleton(aData).iterator();
        }

        public boolean remove(Object aObject) {
            if (this.equals(aObject)) {
                // Removing the element clears the ref, which also drops its key from the index
                // table.
                this.clear();
                return true;
            }
            return false;
        }

        public boolean removeAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        public boolean retainAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public int size() {
            // 1 while the object is alive, 0 after it has been collected or cleared.
            return this.isEmpty() ? 0 : 1;
        }

        public Object[] toArray() {
            throw new RuntimeException("Not implemented");
        }

        public <T> T[] toArray(T[] aT) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        protected String getRefName() {
            return "Singleton";
        }
    } // SingletonSet

    /**
     * A HashSet that removes itself from its map once it becomes empty through {@link #remove(Object)}.
     */
    private static class AutoRemoveHashSet<T> extends HashSet<IBaseDataRef> {
        private final Map<T, Set<IBaseDataRef>> itsMap;
        private final T itsKey;

        private AutoRemoveHashSet(Map<T, Set<IBaseDataRef>> aMap, T aKey) {
            super(1);
            itsMap = aMap;
            itsKey = aKey;
        }

        @Override
        public boolean remove(Object aObject) {
            boolean aRemoved = super.remove(aObject);
            if (aRemoved) {
                // Only remove(Object) triggers this. Emptying the set through iterator().remove()
                // or clear() leaves the key in the map.
                if (this.isEmpty()) {
                    // stop the Map of Sets from growing indefinitely
                    itsMap.remove(itsKey);
                }
            }
            return aRemoved;
        }

        @Override
        public Iterator<IBaseDataRef> iterator() {
            return super.iterator();
        }
    } // AutoRemoveHashSet<T>

    // ---------------------------------------------------------------------------
    // WEAK BASE DATA REF's API IMPL
    // ---------------------------------------------------------------------------
    /**
     * A read-only view of a Set of {@link IBaseDataRef} as a Set of the referenced {@link BaseData}.
     * 
     * @param <E>
     */
    static class BDRefUnwrapperSet<E extends BaseData> implements Set<E> {
        private Set<IBaseDataRef> itsDelegate;

        BDRefUnwrapperSet(Set<IBaseDataRef> aDelegate) {
            itsDelegate = aDelegate;
        }

        @Override
        public int size() {
            return itsDelegate.size();
        }

        @Override
        public boolean isEmpty() {
            return itsDelegate.isEmpty();
        }

        @Override
        public boolean contains(Object aObject) {
            return itsDelegate.contains(aObject);
        }

        @Override
        public Iterator<E> iterator() {
            return new BDRefUnwrapperIterator<E>(itsDelegate.iterator());
        }

        public Object[] toArray() {
            throw new RuntimeException("Not implemented");
        }

        public <T> T[] toArray(T[] aT) {
            throw new RuntimeException("Not implemented");
        }

        public boolean add(E aData) {
            throw new RuntimeException("Not implemented");
        }

        public boolean remove(Object aObject) {
            throw new RuntimeException("Not implemented");
        }

        public boolean containsAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        public boolean addAll(Collection<? extends E> aColl) {
            throw new RuntimeException("Not implemented");
        }

        public boolean retainAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        public boolean removeAll(Collection<?> aColl) {
            throw new RuntimeException("Not implemented");
        }

        @Override
        public void clear() {
            throw new RuntimeException("Not implemented");
        }
    } // BDRefUnwrapperSet<E>

    /**
     * Like the {@link BDRefUnwrapperSet} but for iterators. References whose BaseData has been GC'd are skipped.
     * 
     * @param <T>
     */
    static class BDRefUnwrapperIterator<T extends BaseData> implements Iterator<T> {
        private final Iterator<IBaseDataRef> itsIter;
        private T itsNext;
        private Boolean itHasNext;

        BDRefUnwrapperIterator(Iterator<IBaseDataRef> aIter) {
            itsIter = aIter;
        }

        @Override
        public boolean hasNext() {

            if (itHasNext != null) {
                return itHasNext.booleanValue();
            }
            // itHasNext is null while the next element is unknown. It is set before the scan, so
            // repeated hasNext calls do not advance the underlying iterator.
            itHasNext = Boolean.TRUE;

            while (itsIter.hasNext()) {
                IBaseDataRef aRef = itsIter.next();
                if (aRef == null) {
                    // ignore null references
                    continue;
                } else {
                    @SuppressWarnings("unchecked")
                    final T aData = (T) aRef.fetchBaseData();
                    // itsNext holds the object strongly, so it cannot be collected between hasNext
                    // and next.
                    itsNext = aData;
                    if (itsNext != null) {
                        return true;
                    }
                    // else; the BaseData has been GC'd
                }
            }

            itHasNext = Boolean.FALSE;
            return false;
        }

        @Override
        public T next() {
            if (this.hasNext() == false) {
                throw new NoSuchElementException();
            }
            // Resetting to null makes the following hasNext scan for a new element.
            itHasNext = null;
            return itsNext;
        }

        public void remove() {
            throw new RuntimeException("Not implemented");
        }
    } // BDRefUnwrapperIterator<T>

    /**
     * Iterates over the elements of all the Sets returned by an Iterator of Sets.
     * 
     * @param <T>
     */
    static class IteratorOfSetsIterator<T> implements Iterator<T> {
        private final Iterator<Set<T>> itsSetsIterator;
        private Iterator<T> itsCurrentIterator;
        private T itsNext;
        private Boolean itHasNext;

        IteratorOfSetsIterator(Iterator<Set<T>> aSetsIterator) {
            itsSetsIterator = aSetsIterator;
        }

        @Override
        public boolean hasNext() {
            if (itHasNext != null) {
                return itHasNext.booleanValue();
            }
            itHasNext = Boolean.TRUE;

            if (itsCurrentIterator != null && itsCurrentIterator.hasNext()) {
                itsNext = itsCurrentIterator.next();
                return true;
            }

            if (itsSetsIterator.hasNext()) {
                itsCurrentIterator = itsSetsIterator.next().iterator();
                // Moving to the next set recurses, so a run of empty sets is skipped with one
                // extra call level per empty set.
                itHasNext = null;
                return hasNext();
            }

            itHasNext = Boolean.FALSE;
            return false;
        }

        @Override
        public T next() {
            if (this.hasNext() == false) {
                throw new NoSuchElementException();
            }
            itHasNext = null;
            return itsNext;
        }

        public void remove() {
            throw new RuntimeException("Not implemented");
        }
    } // IteratorOfSetsIterator<T>

    /**
     * Iterates over a single element. A null element means an empty iteration.
     * 
     * @param <T>
     */
    public static class SingletonIterator<T> implements Iterator<T> {
        private T itsNext;

        public SingletonIterator(T aData) {
            itsNext = aData;
        }

        @Override
        public boolean hasNext() {
            // A null element makes this an empty iterator; a non-null one is returned exactly
            // once.
            return itsNext != null;
        }

        @Override
        public T next() {
            if (this.hasNext() == false) {
                throw new NoSuchElementException();
            }
            final T aNext = itsNext;
            itsNext = null;
            return aNext;
        }

        public void remove() {
            throw new RuntimeException("Not implemented");
        }
    } // SingletonIterator<T>

} // end public class BaseData
