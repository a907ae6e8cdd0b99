/*
 * Holds a named, published set of class names with a description, group and order, on top of
 * BaseData. Each setter wraps its assignment in preSet and postSet, and each getter calls get
 * before reading its field. Both validation passes require the inherited key name and the class
 * list to be non-blank. After the base conversion has run, finishConversion rewrites the class
 * names through a mapping.
 */
package com.ixderio.tieredadmin.db;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.VectorOfString;
import com.ixderio.config.BaseData;
import com.ixderio.config.ConfigReader;

import java.util.List;
import java.util.Map;

public class TieredAdminClassSet extends BaseData {
    private String itsDescription;
    private VectorOfString itsClasses;
    private String itsGroup;
    private Integer itsOrder;

    public void setDescription(String theValue) throws APIException {
        preSet();
        itsDescription = theValue;
        postSet();
    }

    public String getDescription() throws APIException {
        get();
        return itsDescription;
    }

    public void setClasses(VectorOfString theValue) throws APIException {
        preSet();
        itsClasses = theValue;
        postSet();
    }

    public VectorOfString getClasses() throws APIException {
        get();
        return itsClasses;
    }

    public void setGroup(String theValue) throws APIException {
        preSet();
        itsGroup = theValue;
        postSet();
    }

    public String getGroup() throws APIException {
        get();
        return itsGroup;
    }

    public void setOrder(Integer theValue) throws APIException {
        preSet();
        itsOrder = theValue;
        postSet();
    }

    public Integer getOrder() throws APIException {
        get();
        return itsOrder;
    }

    public TieredAdminClassSet() {
        _setIsPublished(true);
    }

    protected void subValidate(List<APIException> val) throws com.ixderio.APIException {
        super.subValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "keyName", itsKeyName, false);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "classes", itsClasses, false);
    }

    protected void lightValidate(List<APIException> val) throws com.ixderio.APIException {
        super.lightValidate(val);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "keyName", itsKeyName, false);
        com.ixderio.config.Util.validateNotIsBlank(val, this, "classes", itsClasses, false);
    }

    /**
     * Runs the base conversion first, then maps each class name through
     * ConfigReader.getClassMappings: with a mapping from A to B, the list [A, C] becomes [B, C].
     * Each entry is looked up once, so a name that was just mapped is not mapped again, and names
     * with no mapping stay as they are.
     */
    public void finishConversion(ConfigReader theReader, Map<String,Object> theMap) throws APIException {
        super.finishConversion(theReader, theMap);

        // If necessary, fix up classes, replacing old aliases with new ones.
        Map classMap = ConfigReader.getClassMappings();
        VectorOfString classes = getClasses();
        int len = BaseUtil.size(classes);
        for (int i = 0; i < len; ++i) {
            String oldClass = classes.get(i);
            String newClass = (String) classMap.get(oldClass);
            if (newClass != null) {
                // The vector returned by getClasses is the stored field itself, so this set
                // changes the held list in place without going through setClasses.
                classes.set(i, newClass);
            }
        }
    }
}
