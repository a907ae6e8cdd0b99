/*
 * Links a class set to a role and carries two integer bit values, class bits and instance bits, as
 * a published BaseData record. Setters wrap each assignment in preSet and postSet, and getters
 * call get first. Both validation passes require the class set and the role to be non-blank; the
 * bit values are not checked.
 */
package com.ixderio.tieredadmin.db;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;

import java.util.Collection;
import java.util.List;

public class TieredAdminRights extends BaseData {
    private TieredAdminClassSet itsClassSet;
    private TieredAdminRole itsRole;
    private Integer itsClassBits;
    private Integer itsInstanceBits;

    /**
     * Typed vector of rights records; typedGet returns the element at an index already typed as
     * TieredAdminRights.
     */
    public static class VectorOf extends com.ixderio.TypedVector<TieredAdminRights> {
        public VectorOf() {
            super();
        }

        public VectorOf(int theCapacity) {
            super(theCapacity);
        }

        public VectorOf(Collection<? extends TieredAdminRights> theC) {
            super(theC);
        }

        public TieredAdminRights typedGet(int theIndex) {
            return (get(theIndex));
        }
    }

    static final FieldInfo itsRoleInfo = new FieldInfo(0, FieldInfo.kDeleteSelfNullify);


    public void setClassSet(TieredAdminClassSet theValue) throws APIException {
        preSet();
        itsClassSet = theValue;
        postSet();
    }

    public TieredAdminClassSet getClassSet() throws APIException {
        get();
        return itsClassSet;
    }

    public void setRole(TieredAdminRole theValue) throws APIException {
        preSet();
        itsRole = theValue;
        postSet();
    }

    public TieredAdminRole getRole() throws APIException {
        get();
        return itsRole;
    }

    public void setClassBits(Integer theValue) throws APIException {
        preSet();
        itsClassBits = theValue;
        postSet();
    }

    public Integer getClassBits() throws APIException {
        get();
        return itsClassBits;
    }

    public void setInstanceBits(Integer theValue) throws APIException {
        preSet();
        itsInstanceBits = theValue;
        postSet();
    }

    public Integer getInstanceBits() throws APIException {
        get();
        return itsInstanceBits;
    }

    /**
     * Every new instance is marked published in its constructor, before any field is set.
     */
    public TieredAdminRights() {
        _setIsPublished(true);
    }

    /**
     * Runs the base checks first, then adds the class-set and role checks to the same list val;
     * lightValidate performs the identical pair.
     */
    protected void subValidate(List<APIException> val) throws com.ixderio.APIException {
        super.subValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "ClassSet", itsClassSet, false);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "role", itsRole, false);
    }

    protected void lightValidate(List<APIException> val) throws com.ixderio.APIException {
        super.lightValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "ClassSet", itsClassSet, false);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "role", itsRole, false);
    }
}
