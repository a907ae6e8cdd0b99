/*
 * Decides whether the current user, group and role may read, change, create or delete a BaseData
 * object, one of its fields, or a whole class. Each object check reads the object's owner and
 * group and lets objects with neither through. It then applies per-field FieldInfo flags, which
 * can restrict a field to the superuser or defer to the field's value. Otherwise it asks the
 * shared BDRoleTable for all, group and owner grants, which canAccess matches against the caller's
 * relationship to the object. The table is built once, lazily, from the factory given to
 * setRoleTableFactory, so the factory must be set before the first check or set again to force a
 * rebuild.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.AccessControlState;
import com.ixderio.BaseUtil;
import com.ixderio.OperationDeniedException;
import com.ixderio.catalog.CfgmgrMessages;
import com.ixderio.catalog.Message;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * Role-based access checks on BaseData objects, their fields and their classes.
 */
public class BDAccessControl
{

    protected static final boolean APP_SERVER_ROLES = true;

    /**
     * Volatile so the unsynchronized first read in getAccessTable sees a table fully built and
     * published by another thread.
     */
    private static volatile BDRoleTable itsAccessTable;
    /**
     * Consumed by the first getAccessTable call and then cleared, so each setRoleTableFactory call
     * leads to at most one table being built.
     */
    private static BDRoleTableFactory itsAccessTableFactory;

    public static final String kRoleNameSuperuser		= "Superuser";
    public static final String kRoleNameAdmin            = "Admin";
    public static final String kRoleNameOperator         = "Operator";

    public static final String kRoleNameAdminRead        = "AdminRead";
    public static final String kRoleNameSecurity         = "Security";
    public static final String kRoleNameContent          = "Content";

    public static final String kRoleNameSelfServiceIsolated = "SelfServiceIsolatedContent";
    public static final String kRoleNameSelfService      = "SelfServiceContent";
	public static final String kRoleNameLookingGlassAgent= "LookingGlassAgent";
	public static final String kRoleNameNetworkConfig    = "NetworkCfg";

    public static final String kRoleNameSelfServiceAdmin = "SelfServiceAdmin";

    public static final String kRoleNameManagementUser   = "ManagementUser";
    public static final String kRoleNamePortalUser       = "PortalUser";
    public static final String kRoleNameRestrictedPortalUser    = "RestrictedPortalUser";
    public static final String kRoleNameImpersonateUsername     = "ProgressImpersonateUser";

    public static final String kUserNameSuperuser		= "Superuser";

    /**
     * Same layout as the class bits read by BDRoleTable: the low nibble grants access to all, the
     * next nibble to the group and the third to the owner. 0xFF0 therefore grants every group and
     * owner right but nothing to all.
     */
    public static final Integer kDefaultBDBits =
        Integer.valueOf(  0xFF0 );

    /**
     * All three nibbles set: for read access 0x8, the bits 0x8, 0x80 and 0x800 are all present, so
     * all, group and owner are each granted.
     */
    public static final Integer kAllBitsSet    =
        Integer.valueOf(  0xFFF );

    // Passing null restores the default grant-all table.
    //
    public static synchronized void setRoleTableFactory(BDRoleTableFactory factory) {
        itsAccessTableFactory = factory;
        // Clearing the cached table makes the next getAccessTable call rebuild it from the new
        // factory.
        itsAccessTable = null;
    }

    // Lazily builds the BDRoleTable from the factory, or grants all when
    // no factory has been set.
    //
    public static BDRoleTable getAccessTable()
    {
        // Double-checked locking: the outer test avoids taking the lock once a table exists, and
        // the inner test stops two threads that both saw null from building it twice.
        if (itsAccessTable == null)
        {
          synchronized (BDAccessControl.class)
          {
            if (itsAccessTable == null)
            {
              if (itsAccessTableFactory == null)
                itsAccessTable = BDRoleTableFactory.GRANT_ALL_TABLE;
              else
              {
                itsAccessTable = itsAccessTableFactory.newBDRoleTable();
                // Dropping the factory leaves the cached table as the only source; a later rebuild
                // needs another setRoleTableFactory call.
                itsAccessTableFactory = null;
              }
            }
          }
        }
        return itsAccessTable;
    }

     /**
     * getCurrentUser - get currently set user.
     * Returns default superuser code if no user defined.
     *
     * @return            user id
     */
    static String getCurrentUser() throws APIException
    {
        String result = AccessControlState._getUserName();
        // With no user set in the access control state, the caller is treated as the superuser.
        if (result == null)
            result = kUserNameSuperuser;
        return result;
    }

    /**
     * getCurrentGroup - get currently set group, might be null
     *
     * @return            group
     */
    static String getCurrentGroup() throws APIException
    {
        // May be null, in which case no object's group can match the caller.
        return AccessControlState.getUserGroup();
    }

    /**
     * getCurrentRole - get currently set role, superuser if none is set
     */
    static String getCurrentRole() throws APIException
    {
        String result = AccessControlState.getUserRoleName();
        if (result == null)
        {
            // With no role set, every check runs under the superuser role.
            result = kRoleNameSuperuser;
        }
        return result;
    }

    static void mustBeSuperUser() throws APIException
    {
        String role = getCurrentRole();
        // Exact, case-sensitive match; the error reports both the current role and the required
        // one.
        if (!kRoleNameSuperuser.equals(role))
        {
            throw new APIException(CfgmgrMessages.MUST_BE_IN_ROLE, role, kRoleNameSuperuser);
        }
    }

    static int getFieldAccessBits( Class<?> clazz, Field field ) throws APIException
    {
        FieldInfo fi = Util.getFieldInfo( field, clazz );
        // Fields without FieldInfo get 0, so none of the superuser-only or owner-control flags
        // apply and the plain table check decides.
        if( fi == null )
            return 0;
        return fi.getAccessCode(); // no shifting here
    }

    // private method to check a group of bits against a relationship
    private static boolean canAccess( int bits, boolean owner, boolean group )
    		throws APIException
    {
        // Grants are tested from widest to narrowest. A grant to all succeeds whatever the
        // relationship, while group and owner grants need the matching flag. For example, bits 0x6
        // (group and owner) refuse a caller who is neither the owner nor in the group.
        if( (bits & BDRoleTable.kAccessForAll) != 0 )
            return true;
        if( (bits & BDRoleTable.kAccessForGroup) != 0 && group )
            return true;
        if( (bits & BDRoleTable.kAccessForOwner) != 0 && owner )
            return true;

        return false;
    }

    public static APIException changeDeniedException( BaseData bd )
    {
        // Reports a denied change on the whole object, so no field name appears in the message.
        return operationDeniedException(bd, null, CfgmgrMessages.CHANGE_OPERATION);
    }

    public static APIException operationDeniedException(
        BaseData bd, String fieldName, Message operation)
    {
        if (fieldName == null)
        {
            // Without a field name the message carries user, role, operation text, class name and
            // key; the other branch adds the field name as a sixth argument.
            return new OperationDeniedException(
                CfgmgrMessages.OPERATION_DENIED,
                new Object[] {
                    AccessControlState.getUserName(),
                    AccessControlState.getUserRoleName(),
                    operation.text(),
                    bd.getClass().getName(),
                    bd.getKeyID()});
        }
        else
        {
            return new OperationDeniedException(
                CfgmgrMessages.OPERATION_DENIED_ON_FIELD,
                new Object[] {
                    AccessControlState.getUserName(),
                    AccessControlState.getUserRoleName(),
                    operation.text(),
                    bd.getClass().getName(),
                    bd.getKeyID(),
                    fieldName});
        }
    }

    /**
    * Check access and throw exception if none.
    */
    static void hasPermissionWithThrow(
        Object object, Field field, int index, char opType) throws APIException
    {
        // Security checks only apply to BaseData instances.

        if (!(object instanceof BaseData)) return;

        BaseData bd = (BaseData)object;

        // A null or non-BaseData object has already returned unchecked above. On refusal the op
        // type is mapped to its message text and the exception names the field when one was given.
        if ( hasPermission( bd, field, index, opType ) ) return;

        Message operation = InternMap.kOpTypeText
            .get(Character.valueOf(opType));

        if (field == null)
        {
            throw operationDeniedException(bd, null, operation);
        }
        else
        {
            throw operationDeniedException(bd, field.getName(), operation);
        }
    }

    /**
    * Check access
    */
    static boolean hasPermission(
        BaseData bd, Field field, int index, char opType) throws APIException
    {
        // Add, change and remove all need write permission. Create checks only the object's class
        // and ignores field and index. Any other op type raises IllegalArgumentException.
        switch (opType)
        {
        case InternMap.kOpTypeRead :
            return readPermission(bd, field, index);
        case InternMap.kOpTypeAdd :
        case InternMap.kOpTypeChange :
            return writePermission(bd, field, index);
        case InternMap.kOpTypeRemove :
            return writePermission(bd, field, index);
        case InternMap.kOpTypeDelete :
            return deletePermission(bd, field, index);
        case InternMap.kOpTypeCreate :
            return createPermission(bd.getClass());
        default :
            throw new IllegalArgumentException("opType=" + opType);
        }
    }

    static boolean hasPermission(Class<?> type, char opType) throws APIException
    {
        // Class-level check with no object, so the caller counts as owner but never as group
        // member: an owner or all grant is enough. Only read, change, create and delete are
        // accepted here; add and remove throw.
        String role = getCurrentRole();
        int dacly;
        switch (opType)
        {
        case InternMap.kOpTypeRead :
            dacly = getAccessTable().readAccess(type, role);
            return canAccess(dacly, true, false);
        case InternMap.kOpTypeChange :
            dacly = getAccessTable().writeAccess(type, role);
            return canAccess(dacly, true, false);
        case InternMap.kOpTypeCreate :
            dacly = getAccessTable().createAccess(type, role);
            return canAccess(dacly, true, false);
        case InternMap.kOpTypeDelete :
            dacly = getAccessTable().deleteAccess(type, role);
            return canAccess(dacly, true, false);
        default :
            throw new IllegalArgumentException("opType=" + opType);
        }
    }

    static boolean readPermission(BaseData bd, Field field, int index) throws APIException
    {
        String owner = bd.getBaseOwner();
        String group = bd.getBaseGroup();
        // Objects with neither owner nor group are readable by anyone, before any role or field
        // check.
        if ( BaseUtil.isBlank( owner ) && BaseUtil.isBlank( group ) )
            return true; // probably already flat-read
        String myPrincipal = getCurrentUser();
        String myGroup = getCurrentGroup();
        String myRole = getCurrentRole();
        if (myRole == null && myPrincipal == null)
        {
            return false;
        }
        // bool : user is the owner or in same group
        boolean amOwner = owner != null && owner.equals(myPrincipal);
        // Owner and group match only on exact equality, and a null current group never matches.
        boolean amCommunist = group != null && group.equals(myGroup);
        // Check access to the field, if any...
        Object value = null;
        if( field != null )
        {
            // A field marked superuser-read is decided by role alone, ignoring the table and the
            // object's owner and group.
            int dacly = getFieldAccessBits( bd.getClass(), field );
            value = Reflection.getField(field, bd);
            if( index >= 0 && value instanceof Vector && ((Vector<?>)value).size() > index )
                value = ((Vector<?>)value).get(index);
            // Field readable by the superuser only
            if( (dacly & FieldInfo.kAccessSuperRead) != 0 )
                return kRoleNameSuperuser.equals(myRole);
        }
        // Success requires access through the field, and through the bd.
        int dacly = getAccessTable().readAccess(bd, myRole);
        // The table ORs the object's own access bits with the role's class bits, and canAccess
        // then matches the grants against owner and group. For example, owner-only read on an
        // object owned by someone else fails.
        return canAccess( dacly, amOwner, amCommunist );
    }

    static boolean writePermission(BaseData bd, Field field, int index) throws APIException
    {
        String owner = bd.getBaseOwner();
        String group = bd.getBaseGroup();
        // Same ownerless shortcut as readPermission, so objects with neither owner nor group are
        // writable by anyone.
        if ( BaseUtil.isBlank( owner ) && BaseUtil.isBlank( group ) )
            return true; // probably already flat-read
        String myPrincipal = getCurrentUser();
        String myGroup = getCurrentGroup();
        String myRole = getCurrentRole();
        if (myRole == null && myPrincipal == null)
        {
            return false;
        }
        // Check access to the field, if any...
        Object value = null;
        if( field != null )
        {
            // If only superuser defined, then see if user is superuser
            int dacly = getFieldAccessBits( bd.getClass(), field );
            // Superuser-write fields are decided before the value is fetched, so the reflection
            // call is skipped for them.
            if( (dacly & FieldInfo.kAccessSuperWrite) != 0 )
                return kRoleNameSuperuser.equals(myRole);
            value = Reflection.getField(field, bd);
            // A non-negative index within the Vector's size selects one element; an out-of-range
            // index or a non-Vector value leaves the whole value in place.
            if( index >= 0 && value instanceof Vector && ((Vector<?>)value).size() > index )
                value = ((Vector<?>)value).get(index);
            // Owner-controlled fields skip the table check on this object. The caller must be able
            // to read the object here, and a BaseData value must itself be writable; that value is
            // checked with no field, so its own owner, group and role bits decide.
            if( (dacly & FieldInfo.kAccessOwnerControl) != 0 )
            {
                // Check that we can read it before writing
                if( !readPermission(bd,field,-1) )
                    return false;
                // A null value or a non-BaseData value needs nothing beyond the read check.
                if( value == null )
                    return true;
                if (value instanceof BaseData)
                    // value is traversed for flattening:
                    return writePermission( (BaseData)value, null, -1 );
                else
                    return true;
            }
        }
        // bool : user is the owner or in same group
        boolean amOwner = owner != null && owner.equals(myPrincipal);
        boolean amCommunist = group != null && group.equals(myGroup);
        // Success requires access through the field, and through the bd.
        int dacly = getAccessTable().writeAccess(bd, myRole);
        // When the object grants write and the field holds a BaseData, the caller must also be
        // able to read that referenced object; a denial on the object itself is final.
        boolean result = canAccess( dacly, amOwner, amCommunist );
        // cascaded write operation
        if (result)
        {
            if (value instanceof BaseData)
                result = readPermission((BaseData) value, null, 0);
        }
        return result;
    }

    static boolean createPermission(Class<?> type) throws APIException
    {
        String role = getCurrentRole();
        // A null role allows creation outright. Otherwise both owner and group are assumed, so any
        // of the three grants in the role's class bits is enough.
        if (role == null) return true;
        int dacly = getAccessTable().createAccess(type, role);
        return canAccess( dacly, true, true );
    }

    static boolean deletePermission(BaseData bd, Field field, int index)
        throws APIException
    {
        String owner = bd.getBaseOwner();
        String group = bd.getBaseGroup();
        // Same ownerless shortcut as the read and write checks.
        if ( BaseUtil.isBlank( owner ) && BaseUtil.isBlank( group ) )
            return true; // probably already flat-read
        String myPrincipal = getCurrentUser();
        String myGroup = getCurrentGroup();
        String myRole = getCurrentRole();
        if (myRole == null && myPrincipal == null)
        {
            return false;
        }
        // bool : user is the owner or in same group
        boolean amOwner = owner != null && owner.equals(myPrincipal);
        boolean amCommunist = group != null && group.equals(myGroup);
        // Are we talking about the object or a field of it?
        Object value = null;
        if( field != null )
        {
            int dacly = getFieldAccessBits( bd.getClass(), field );
            value = Reflection.getField(field, bd);
            if( index >= 0 && value instanceof Vector && ((Vector<?>)value).size() > index )
                value = ((Vector<?>)value).get(index);
            // The value is fetched before this test, unlike in writePermission; the
            // superuser-write flag restricts deletion of the field to the superuser role as well.
            if( (dacly & FieldInfo.kAccessSuperWrite) != 0 )
                return kRoleNameSuperuser.equals(myRole);
            // Check access to the field, if any...
            if( (dacly & FieldInfo.kAccessOwnerControl) != 0 )
            {
                // Check that we can read it before deleting
                if( !readPermission(bd,field,0) )
                    return false;
                // Owner-controlled fields need read access and, for a BaseData value, delete
                // permission on that value itself; any other value passes once it is readable.
                if( value == null )
                    return true;
                if (value instanceof BaseData)
                    // value is traversed for flattening:
                    return deletePermission( (BaseData)value, null, 0 );
                else
                    return true;
            }
        }
        // Success requires access through the field, and through the bd.
        int dacly = getAccessTable().deleteAccess(bd, myRole);
        // Delete grants come from the delete bit tested at each relationship shift; on success, a
        // BaseData field value must also be readable.
        boolean result = canAccess( dacly, amOwner, amCommunist );
        // cascaded field deletion operation
        if (result)
        {
            if (value instanceof BaseData)
                result = readPermission((BaseData) value, null, 0);
        }
        return result;
    }
}
