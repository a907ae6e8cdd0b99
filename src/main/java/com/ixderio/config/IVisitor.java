/*
 * Declares one callback that receives an object and may throw APIException.
 */
package com.ixderio.config;

import com.ixderio.APIException;

public interface IVisitor
{
    public void visit(Object target)
        throws APIException;
}
