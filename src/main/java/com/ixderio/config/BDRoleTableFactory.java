/*
 * Supplies the BDRoleTable used by BDAccessControl, plus a grant-all table used when no factory is
 * set.
 */
package com.ixderio.config;

import com.ixderio.APIException;

public interface BDRoleTableFactory
{
    public BDRoleTable newBDRoleTable();
    
    /**
     * Ignores class and role: class bits are all set, so every access method grants all, group and
     * owner. Instance bits return the default group-and-owner set.
     */
    public static final BDRoleTable GRANT_ALL_TABLE = new BDRoleTable() {
            @Override
            public Integer getBits(Class c,String n,char b) throws APIException {
                return b == BDRoleTable.CLASS_BITS ? BDAccessControl.kAllBitsSet
                                                   : BDAccessControl.kDefaultBDBits;
            }
        };
}
