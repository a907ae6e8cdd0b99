package com.ixderio.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Basic information about a member field in a BaseData.
 */

public class FieldInfo {

    /**
     * Registry of every FieldInfo ever built, so clearAll() can reach them all. Access is guarded
     * by locking the list itself. Entries are never removed, and 255 is only the starting
     * capacity.
     */
    private static final ArrayList<FieldInfo> ALL_FIELD_INFOS = new ArrayList<FieldInfo>(255);

    // Used to control delete behavior on a specific field
    public static class DeleteFlag {

        private final String itsName;

        /**
         * The constructor is private, so the constants below are the only DeleteFlag instances.
         * That is why addDeleteFlag can compare flags with ==.
         */
        private DeleteFlag(String name) {
            itsName = name;
        }

        @Override
        public String toString() {
            return itsName;
        }

    }

    // Just get the default delete flag, which will be set in "addDeleteFlag()"
    public static final DeleteFlag kDeleteDefault = new DeleteFlag("kDeleteDefault");
    // Do not delete the object pointed to by the defined field (in this BaseData).
    public static final DeleteFlag kDeleteIgnore = new DeleteFlag("kDeleteIgnore");
    // Delete the object pointed to.
    public static final DeleteFlag kDeleteCascade = new DeleteFlag("kDeleteCascade");
    // Delete the object pointed to but only if it is orphaned after
    // deletion of this owner.
    public static final DeleteFlag kDeleteCascadeWeak = new DeleteFlag("kDeleteCascadeWeak");
    // Delete self flags: abort or nullify this object when the object in the
    // field is deleted. Stored separately by "addDeleteSelfFlag()".
    public static final DeleteFlag kDeleteSelfAbort = new DeleteFlag("kDeleteSelfAbort");
    public static final DeleteFlag kDeleteSelfNullify = new DeleteFlag("kDeleteSelfNullify");

    // GRAPH
    public static final int kGraphNone = 0;
    /**
     * Graph codes are single-bit masks combined with | (see addGraphFlag). A new code must take
     * the next unused bit or it will overlap an existing one.
     */
    public static final int kGraphDeployment = 0x0001;
    public static final int kGraphSvcGroup = 0x0002;
    public static final int kGraphCondition = 0x0004;
    public static final int kGraphChild = 0x0008;
    public static final int kGraphPolicyGroup = 0x0010;
    public static final int kGraphPolicyGroupRev = 0x0020;
    public static final int kGraphRevOwner = 0x0040;
    public static final int kGraphProvision = 0x0080;
    public static final int kGraphFlowMap = 0x0100;
    // NEXT CODE MUST BE 0x0200
    public static final int kGraphAll = 0xFFFFFFFF;

    // ACCESS
    public static final int kAccessDefault = 0;
    /**
     * Access codes are bit flags and can be combined, e.g. kAccessOwnerControl | kAccessSuperRead
     * == 5.
     */
    public static final int kAccessOwnerControl = 0x0001; // 1 - cannot be modified, except by owner
    public static final int kAccessSuperWrite = 0x0002; // 2 - cannot be modified, except by super
    public static final int kAccessSuperRead = 0x0004; // 4 - cannot be viewed, except by super
    public static final int kAccessExpNull = 0x0008; // 8 - field must be null
    public static final int kAccessNoCallback = 0x0010; // 16 - changes to this field are invisible
    //   to callbacks
    public static final int kAccessRecSetT1 = 0x0020; // 32 - Identifies field as timestamp member of a
    //   RecordSetID. See kAccessRecSetT2.
    public static final int kAccessRecSetT2 = 0x0040; // 64 - Must accompany kAccessRecSetT1.
    //   The two of them allow search/timestamp
    //   in a given time range for RecordSetID
    public static final int kAccessDelayLoad = 0x0080; // 128 - delayed loading
    public static final int kAccessGrantDelete = 0x0100; // 256 - this field's access requires
                                                         // Delete grant to delete parent.
    public static final int kAccessGrantChangeOnDelete = 0x0200; // 512 - change on deletion of child

    // Mirror Variable name.
    protected String itsMirrorName;

    // RDB Table name for use only if associated with RDBSubDomain.
    protected String itsRDBTblName;

    // Determines whether or not to delete the referenced data member when a this particular BaseData is destroyed.
    private DeleteFlag itsDeleteFlag;

    /**
     * Stays null until a self flag is given. It only ever holds kDeleteSelfAbort or
     * kDeleteSelfNullify when assertions are on.
     */
    private DeleteFlag itsDeleteSelfFlag;

    // Graph flags used when traversing BaseData graphs.
    protected int itsGraphCode;

    // Access flags.
    protected int itsAccessCode;

    // Non-null when the field is unique.
    protected Map<Object, IBaseDataRef> itsUniqueTable;

    // Non-null when the field is indexed.
    protected Map<Object, Set<IBaseDataRef>> itsIndexTable;

    // Generic constructor
    public FieldInfo(String mirrorName) {
        // Every constructor ends in the protected full one. Parts left out default to: not unique,
        // not indexed, kDeleteDefault, kGraphNone, kAccessDefault, no RDB table.
        this(mirrorName, false, false, kDeleteDefault, kGraphNone, kAccessDefault, null, null);
    }

    public FieldInfo(boolean unique) {
        this(null, unique, false, kDeleteDefault, kGraphNone, kAccessDefault, null, null);
    }

    public FieldInfo(int graphCode) {
        this(null, false, false, kDeleteDefault, graphCode, kAccessDefault, null, null);
    }

    public FieldInfo(String mirrorName, int graphCode) {
        this(mirrorName, false, false, kDeleteDefault, graphCode, kAccessDefault, null, null);    
    }
    
    /**
     * Constructs a <code>FieldInfo</code> for a specific BaseData field.
     * 
     * @param mirrorName name of field
     * @param graphCode graph
     * @param deleteFlag deleteFlag
     */
    public FieldInfo(String mirrorName, int graphCode, DeleteFlag deleteFlag) {
        this(mirrorName, false, false, deleteFlag, graphCode, kAccessDefault, null, null);
    }

    public FieldInfo(int graphCode, DeleteFlag deleteFlag) {
        this(null, false, false, deleteFlag, graphCode, kAccessDefault, null, null);
    }

    public FieldInfo(boolean unique, boolean indexed) {
        this(null, unique, indexed, kDeleteDefault, kGraphNone, kAccessDefault, null, null);
    }

    /**
     * Lets a subclass share its own index table. The table is used only when indexed is true;
     * otherwise it is ignored.
     */
    protected FieldInfo(boolean unique, boolean indexed, Map<Object, Set<IBaseDataRef>> indexTable) {
        this(null, unique, indexed, kDeleteDefault, kGraphNone, kAccessDefault, null, indexTable);
    }

    public FieldInfo(String mirrorName, boolean unique, boolean indexed) {
        this(mirrorName, unique, indexed, kDeleteDefault, kGraphNone, kAccessDefault, null, null);
    }

    public FieldInfo(String mirrorName, boolean unique, boolean indexed, DeleteFlag deleteFlag,
            int graphCode) {
        this(mirrorName, unique, indexed, deleteFlag, graphCode, kAccessDefault, null, null);
    }

    public FieldInfo(String mirrorName, boolean unique, boolean indexed, DeleteFlag deleteFlag,
            int graphCode, int accessCode) {
        this(mirrorName, unique, indexed, deleteFlag, graphCode, accessCode, null, null);
    }

    /**
     * Constructs a <code>FieldInfo</code> for an "RDB Associated" field.
     * 
     * @param accessCode access code
     * @param rdbTblName RDB table name
     */
    public FieldInfo(int accessCode, String rdbTblName) {
        this(null, false, false, kDeleteDefault, kGraphNone, accessCode, rdbTblName, null);
    }

    /**
     * Constructs a <code>FieldInfo</code> for a "RDB Associated" field.
     *
     * @param mirrorName name of field
     * @param rdbTblName RDB table name
     */
    public FieldInfo(String mirrorName, String rdbTblName) {
        this(mirrorName, false, false, kDeleteDefault, kGraphNone, kAccessDefault, rdbTblName, null);
    }

    /**
     * Constructs a <code>FieldInfo</code> for this descriptor.
     * 
     * @param mirrorName name of field
     * @param unique unique?
     * @param indexed indexed?
     * @param deleteFlag delete flag
     * @param graphCode graph
     * @param accessCode access code
     * @param rdbTblName RDB tabel name
     */
    public FieldInfo(String mirrorName, boolean unique, boolean indexed, DeleteFlag deleteFlag,
            int graphCode, int accessCode, String rdbTblName) {
        this(mirrorName, unique, indexed, deleteFlag, graphCode, accessCode, rdbTblName, null);
    }

    /**
     * The instance is registered before its fields are set. clearAll() in another thread may
     * therefore meet it with null tables, which clear(Map) tolerates.
     */
    protected FieldInfo(String mirrorName, boolean unique, boolean indexed, DeleteFlag deleteFlag,
            int graphCode, int accessCode, String rdbTblName, Map<Object, Set<IBaseDataRef>> indexTable) {
        // Keep a complete list of all field infos in use to traverse it for cleanup.
        synchronized (ALL_FIELD_INFOS) {
            ALL_FIELD_INFOS.add(this);
        }

        itsMirrorName = mirrorName;
        // A null flag ends up as kDeleteDefault. A self flag goes to itsDeleteSelfFlag and leaves
        // the regular flag at kDeleteDefault.
        this.addDeleteFlag(deleteFlag);
        itsGraphCode = graphCode;
        itsAccessCode = accessCode;
        assert itsUniqueTable == null;
        assert itsIndexTable == null;
        // indexed only gives an index table, and unique only gives a HashMap unique table. Both
        // together give an index table plus an immutable empty map that only marks uniqueness.
        // Putting into that map throws UnsupportedOperationException.
        if (indexed) {
            // A supplied table is kept as the same object, not replaced by a new map.
            itsIndexTable = (indexTable != null) ? indexTable : new HashMap<Object, Set<IBaseDataRef>>();
            if (unique) {
                itsUniqueTable = Collections.emptyMap(); // marker to show unique 
            }
        } else if (unique) {
            itsUniqueTable = new HashMap<Object, IBaseDataRef>();
        }
        itsRDBTblName = rdbTblName;
    }

    /**
     * Adds a deletion flag to this field.
     * 
     * @param deleteFlag deletion flag to be defined
     * @return this <code>FieldInfo</code>
     */
    public FieldInfo addDeleteFlag(DeleteFlag deleteFlag) {
        // Delete self flags are kept apart from the regular delete flag.
        if ((kDeleteSelfAbort == deleteFlag) || (kDeleteSelfNullify == deleteFlag)) {
            this.addDeleteSelfFlag(deleteFlag);
        } else {
            itsDeleteFlag = deleteFlag;
        }

        // Default
        if (itsDeleteFlag == null) {
            itsDeleteFlag = kDeleteDefault;
        }

        return this;
    }

    public FieldInfo addDeleteSelfFlag(DeleteFlag deleteFlag) {
        // This is only an assert. With assertions disabled, any flag, including null, is stored.
        assert ((deleteFlag == kDeleteSelfAbort) || (deleteFlag == kDeleteSelfNullify)) : "Wrong delete flag:" + deleteFlag;
        itsDeleteSelfFlag = deleteFlag;

        return this;
    }

    /**
     * Holds the registry lock for the whole loop, so constructors in other threads wait until
     * every table is emptied.
     */
    public static void clearAll() {
        synchronized (ALL_FIELD_INFOS) {
            for (FieldInfo info : ALL_FIELD_INFOS) {
                info.clear();
            }
        }
    }

    
    /**
     * Clears this <code>FieldInfo</code>.
     */
    public void clear() {
        clear(itsUniqueTable);
        clear(itsIndexTable);    
    }
    
    protected void clear(Map<?, ?> table) {
        // A null table means the field is not unique or not indexed, so there is nothing to clear.
        if (table != null) {
            table.clear();
        }

    }

    /**
         * Adds another graph flag.
         */
    public FieldInfo addGraphFlag(int flag) {
        // Bits are only ever added here; none can be removed.
        itsGraphCode |= flag;
        return this;
    }

    boolean _getIsUnique() {
        // Also true when the unique table is only the empty marker map of an indexed field.
        return (itsUniqueTable != null);
    }

    Map<Object, IBaseDataRef> _getUniqueTable() {
        return itsUniqueTable;
    }

    boolean _getIsIndexed() {
        return (itsIndexTable != null);
    }

    Map<Object, Set<IBaseDataRef>> _getIndexTable() {
        return itsIndexTable;
    }

    public String getMirrorName() {
        return itsMirrorName;
    }

    /**
     * Gets the delete flag.
     */
    public DeleteFlag getDeleteFlag() {
        return itsDeleteFlag;
    }

    public DeleteFlag getDeleteSelfFlag() {
        return itsDeleteSelfFlag;
    }

    /**
     * Gets the graph flag.
     */
    public int getGraphCode() {
        return itsGraphCode;
    }

    public int getAccessCode() {
        return itsAccessCode;
    }

    public String getRDBTable() {
        return itsRDBTblName;
    }

}
