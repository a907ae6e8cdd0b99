/*
 * Traversal step that records each key ID it sees; every repeat of a key already seen is added to
 * the duplicate list, so a key met three times appears there twice, before the base traversal
 * continues.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.VectorOfString;

public class BaseDataDuplicateChecker
    extends BaseDataTraversal
{
    java.util.Set<String> keySet = new java.util.HashSet<String>();
    VectorOfString dupKeys = new VectorOfString();
    
    protected void processBaseData(BaseData bd) throws APIException
    {
        String key = bd.getKeyID();
        if (keySet.contains(key))
        {
            dupKeys.add(key);
        }
        else
            keySet.add(key);
        super.processBaseData( bd );
    }

    public VectorOfString _getDuplicateKeys() {return dupKeys;}
}
