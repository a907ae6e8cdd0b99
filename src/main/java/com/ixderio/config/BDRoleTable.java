/*
 * Per-class, per-role table of access bits, combined with an object's own bits to decide read,
 * write, create and delete grants. Each class maps to a ListProxy of Tuple3 entries keyed by role
 * name, each holding class bits and instance bits. Lists are created on demand and linked to the
 * superclass's list. setBits fills the table by OR-ing bits in, and the access methods turn the
 * stored class bits into the all, group and owner result flags that BDAccessControl.canAccess
 * consumes.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.ListProxy;

import java.util.HashMap;
import java.util.Map;

public class BDRoleTable
{
    /**
     * Result flags returned by the access methods, not bits stored in the table.
     */
    public static final int kAccessForAll     = 1<<0; // to BaseData.bits, granted access
    public static final int kAccessForGroup   = 1<<1;
    public static final int kAccessForOwner   = 1<<2;

    /**
     * Requested-access masks; each is tested at shift 0 for all, 4 for group and 8 for owner
     * within the stored bits.
     */
    public static final int kAccessRead	   = 1<<3; // to tables, attempted access
    public static final int kAccessWrite	   = 1<<2;
    public static final int kAccessExec	   = 1<<1;
    public static final int kAccessCreate     = 1<<0;
    public static final int kAccessDelete     = 1<<0;

    public static final char CLASS_BITS = 'A';
    public static final char INSTANCE_BITS = 'C';

    protected Map<Class<?>, ListProxy> itsBaseMap;//lists of Tuple3 keyed by role name

    public BDRoleTable()
    {
        itsBaseMap     = new HashMap<Class<?>, ListProxy>();
    }

    // Only the bit letters 'A' (class) and 'C' (instance) are supported.
    // Returns null when the role has no entry for the class.
    //
    public Integer getBits( Class<?> bdClass, String roleName, char bitsLetter)
    		throws APIException
    {
        // A null role falls back to the current role, which defaults to the superuser.
        if( roleName == null )
            roleName = BDAccessControl.getCurrentRole();
        if( roleName == null )
            throw new APIException("Role name not specified and current role not defined (in TLS).");
        // The probe tuple carries only the role name because Tuple2 equality and hashing look at
        // the first element alone.
        Tuple3 tuple = (Tuple3)_getList(bdClass).get(new Tuple3(roleName,null,null));
        if (tuple == null)
            return null;
        Integer result;
        switch( bitsLetter )
        {
        case CLASS_BITS:
            result = (Integer)tuple.second;
            break;
        case INSTANCE_BITS:
            result = (Integer)tuple.third;
            break;
        default:
            throw new APIException(
                "BDRoleTable::getBits: invalid bit type!");
        }
        return result;
    }

    public void setBits(Class<?> bdClass, int cBits, String roleName)
        throws APIException
    {
        setBits(bdClass, cBits, 0, roleName);
    }

    public void setBits(Class<?> bdClass, int cBits, int iBits, String roleName)
        throws APIException
    {
        if( roleName == null )
            throw new APIException("Role name not specified and current role not defined (in TLS).");
        Integer iCBits;
        Integer iIBits;
        // Zero is stored as null, so getBits reports an absent grant and a zero grant the same
        // way.
        if( cBits == 0 )
            iCBits = null;
        else
            iCBits = Integer.valueOf(cBits);
        if ( iBits == 0 )
            iIBits = null;
        else
            iIBits = Integer.valueOf(iBits);
        ListProxy eList = _getList(bdClass);
        eList.detach(); // no sharing
        Tuple3 t3 = new Tuple3(roleName,null,null);
        // An existing entry is found by role name alone.
        int ii = eList.indexOf(t3);
        if( ii == -1 )
        {
            eList.add(new Tuple3(roleName,iCBits,iIBits));
        }
        else
        {
            t3 = (Tuple3)eList.get(ii);
            // Bits are OR-ed into an existing entry and never cleared: an entry holding 0x008
            // given cBits 0x080 becomes 0x088, and cBits 0 leaves it unchanged.
            if (t3.second == null)
                t3.second = iCBits;
            else
            if (iCBits != null)
                t3.second = Integer.valueOf(((Integer)t3.second).intValue() | iCBits.intValue());

            if (t3.third == null)
                t3.third = iIBits;
            else
            if (iIBits != null)
                t3.third = Integer.valueOf(((Integer)t3.third).intValue() | iIBits.intValue());
        }
    }

    public int readAccess(Class<?> bdClass, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(null,bdClass,kAccessRead,roleName);
    }

    public int readAccess(BaseData bd, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(bd,null,kAccessRead,roleName);
    }

    public int writeAccess(Class<?> bdClass, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(null,bdClass,kAccessWrite,roleName);
    }

    public int writeAccess(BaseData bd, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(bd,null,kAccessWrite,roleName);
    }

    public int createAccess(Class<?> bdClass, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(null,bdClass,kAccessCreate,roleName);
    }

    public int createAccess(BaseData bd, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(bd,null,kAccessCreate,roleName);
    }

    public int deleteAccess(Class<?> bdClass, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(null,bdClass,kAccessDelete,roleName);
    }

    public int deleteAccess(BaseData bd, String roleName) throws APIException
    {
        return _accessForOwnerGroupAll(bd,null,kAccessDelete,roleName);
    }

    // Determine what access is allowed for the bd (or class, when bd is null)
    // in the role.
    private int _accessForOwnerGroupAll(BaseData bd, Class<?> bdClass, int access, String roleName)
        throws APIException
    {
        // Object bits, when an object is given, are OR-ed with the role's class bits, so either
        // source can grant access.
        int bits = 0;
        if (bd != null)
        {
            bits = BaseData.intValue(bd.getAccessBits());
        }
        // Either an object or a class must be supplied; with an object, its runtime class selects
        // the role entry.
        if( bdClass == null )
            bdClass = bd.getClass();
        bits = BaseData.intValue(getBits(bdClass,roleName,CLASS_BITS)) | bits;
        int result = 0;
        // Every bit of the mask must be present at each shift. Write (0x4) against stored bits
        // 0x440 grants group (0x40) and owner (0x400) but not all, giving
        // kAccessForGroup|kAccessForOwner = 0x6.
        if ((bits & access) == access)
            result |= kAccessForAll;
        if ((bits & (access<<4)) == (access<<4) ) // group access
            result |= kAccessForGroup;
        if ((bits & (access<<8)) == (access<<8) ) // owner access
            result |= kAccessForOwner;
        return result;
    }



    protected ListProxy _getList(Class<?> bdClass) throws APIException
    {
        ListProxy eList = itsBaseMap.get(bdClass);
        if (eList == null)
        {
            eList = new ListProxy();
            itsBaseMap.put(bdClass,eList);
            // Recursion stops at Object, whose list has no parent; every other class links to its
            // superclass's list, building that list first if needed.
            if (bdClass.equals(Object.class) )
                return eList;
            ListProxy pList = _getList(bdClass.getSuperclass());
            eList.setParent(pList);
        }
        return eList;
    }

    static private class Tuple2
    {
        public Object first;
        public Object second;

        public Tuple2 (Object first, Object second)
        {
            this.first = first;
            this.second = second;
        }

        /**
         * Equality and hashing use only the first element, so tuples with the same role name are
         * equal whatever bits they hold.
         */
        public boolean equals( Object obj )
        {
            boolean result = false;
            if ( obj instanceof Tuple2 )
            {
                Tuple2 tup2 = (Tuple2)obj;
                if (this.first == null)
                    result = tup2.first == null;
                else
                    result = this.first.equals(tup2.first);
            }
            return result;
        }

        public int hashCode()
        {
            if (this.first == null)
                return 0;
            else
                return this.first.hashCode();
        }
    }

    static private class Tuple3 extends Tuple2
    {
        public Object third;

        public Tuple3 ( Object first, Object second, Object third)
        {
            super(first,second);
            this.third = third;
        }

        /**
         * Delegates to Tuple2, so the third element is also ignored by equality.
         */
        public boolean equals( Object obj )
        {
            return super.equals(obj);
        }
    }
}
