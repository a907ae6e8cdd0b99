package com.ixderio.config;

import com.ixderio.APIException;

import java.util.List;

/**
 * An interface for the various converters that convert toward and away from the
 * current configuration schema.
 */
public interface IConfigConverter {
    
    /**
     * The ConfigReader is passed along with the objects, and the converted list is what the caller
     * receives.
     */
    public List<BaseData> convert(ConfigReader er, List<BaseData> bds) throws APIException;

}
