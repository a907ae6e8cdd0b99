package com.ixderio.config;

import com.ixderio.APIException;

/**
 * Package level interface for the callback to be provided from
 * an object in that package.
 *
 */
interface IInternMapCallback
{
    /**
     * Package-private. Each callback receives the affected object as a plain Object.
     */
    void isChanged(Object itsObj) throws APIException;
    void isNew(Object itsObj) throws APIException;
    void isDeleted(Object itsObj) throws APIException;
}
