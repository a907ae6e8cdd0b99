package com.ixderio.config;

import java.util.Map;

/**
 * Allows modification of data read from older versions.
 */
public interface IVersionable
{
    /**
     * Declares Exception, which is broader than the APIException used elsewhere.
     */
    public void finishConversion(IVersionInfo reader, Map<String, Object> props)
        throws Exception;
}
