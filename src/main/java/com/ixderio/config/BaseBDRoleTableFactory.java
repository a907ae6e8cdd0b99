/*
 * Base for factories that build a role table. Its setBits helpers log an APIException, such as one
 * raised for a null role name, instead of throwing it, so building continues past a bad entry.
 */
package com.ixderio.config;

import com.ixderio.catalog.ApplicationMessages;

public abstract class BaseBDRoleTableFactory implements BDRoleTableFactory
{
    protected void setBits(
        BDRoleTable target, Class t, int c, String t2)
    {
        try
        {
            target.setBits(t, c, t2);
        }
        catch (com.ixderio.APIException ex)
        {
            com.ixderio.Log.log(ApplicationMessages.EXCEPTION,
                ex);
        }
    }
                

    protected void setBits(
        BDRoleTable target, Class t, int c, int i, String t2)
    {
        try
        {
            target.setBits(t, c, i, t2);
        }
        catch (com.ixderio.APIException ex)
        {
            com.ixderio.Log.log(ApplicationMessages.EXCEPTION,
                ex);
        }
    }
                
}
