/*
 * Registers or unregisters an ICallback under a category class, returning a boolean result.
 */
package com.ixderio.config;

import com.ixderio.APIException;

public interface ICallbackDispatcher {
    
    public boolean register(Class category, ICallback cb) throws APIException;

    public boolean unregister(Class category, ICallback cb) throws APIException;

}
