/*
 * Describes a role by key name, description, priority and two flags marking it as predefined or as
 * an admin role, stored as a published BaseData record. Setters wrap each assignment in preSet and
 * postSet, and getters call get first. Validation requires a non-blank key name and a priority
 * within the bounds 1 and Integer.MAX_VALUE; the flags and the description are not checked.
 */
package com.ixderio.tieredadmin.db;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;

import java.util.Collection;
import java.util.List;

public class TieredAdminRole extends BaseData {
    private String itsDescription;
    private Boolean itIsPredefined;
    private Boolean itIsAdminRole;
    private Integer itsPriority;

    /**
     * Typed vector of roles, with the same constructors as the one in TieredAdminRights.
     */
    public static class VectorOf extends com.ixderio.TypedVector<TieredAdminRole> {
        public VectorOf() {
            super();
        }

        public VectorOf(int theCapacity) {
            super(theCapacity);
        }

        public VectorOf(Collection<? extends TieredAdminRole> theC) {
            super(theC);
        }

        public TieredAdminRole typedGet(int theIndex) {
            return (get(theIndex));
        }
    }

    public static final FieldInfo itsKeyNameInfo = new FieldInfo(true);

    public void setDescription(String theValue) throws APIException {
        preSet();
        itsDescription = theValue;
        postSet();
    }

    public String getDescription() throws APIException {
        get();
        return itsDescription;
    }

    public void setIsPredefined(Boolean theValue) throws APIException {
        preSet();
        itIsPredefined = theValue;
        postSet();
    }

    public Boolean getIsPredefined() throws APIException {
        get();
        return itIsPredefined;
    }

    public void setIsAdminRole(Boolean theValue) throws APIException {
        preSet();
        itIsAdminRole = theValue;
        postSet();
    }

    public Boolean getIsAdminRole() throws APIException {
        get();
        return itIsAdminRole;
    }

    public void setPriority(Integer theValue) throws APIException {
        preSet();
        itsPriority = theValue;
        postSet();
    }

    public Integer getPriority() throws APIException {
        get();
        return itsPriority;
    }

    /**
     * Every new role is marked published in its constructor.
     */
    public TieredAdminRole() {
        _setIsPublished(true);
    }

    protected void subValidate(List<APIException> val) throws com.ixderio.APIException {
        super.subValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "keyName", itsKeyName, false);
        // A priority of 0 or below lies outside the bounds 1 and Integer.MAX_VALUE passed here;
        // lightValidate repeats this check and the key-name check.
        com.ixderio.config.Util.validateInRange(val, this, "priority", itsPriority, false, new Integer(1), new Integer(Integer.MAX_VALUE));
    }

    protected void lightValidate(List<APIException> val) throws com.ixderio.APIException {
        super.lightValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "keyName", itsKeyName, false);
        com.ixderio.config.Util.validateInRange(val, this, "priority", itsPriority, false, new Integer(1), new Integer(Integer.MAX_VALUE));
    }
}
