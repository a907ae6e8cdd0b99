/*
 * Describes one named property of a target object: its type, whether it is readable or writeable,
 * and how to get and set it.
 */
package com.ixderio.config;

import com.ixderio.APIException;

public interface IPropertyDescriptor
{
    public String getName();
    
    public boolean isReadable();
    
    public boolean isWriteable();
    
    public Object get(Object target)
        throws APIException;
    
    public void set(Object target, Object source)
        throws APIException;
    
    public Class<?> getType();

    public Class<?>[] getSetParameterType();
}
