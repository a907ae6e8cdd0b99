/*
 * A converter that changes nothing: convert returns the target list as given and sets a flag, read
 * by hasBeenConverted, showing it was called.
 */
package com.ixderio.config;

import com.ixderio.APIException;

import java.util.List;

public class ConfigurationUpgradeDetector implements IConfigConverter
{
    private boolean itHasbeenConverted;
    
    public boolean hasBeenConverted()
    {
        return itHasbeenConverted;
    }
    
    public List<BaseData> convert(ConfigReader from, List<BaseData> to)
        throws APIException
    {
        itHasbeenConverted = true;
        return to;
    }
}
