/*
 * API exception for a refused operation, built from a catalog message and its values.
 */
package com.ixderio;

import com.ixderio.catalog.Message;

public class OperationDeniedException extends APIException
{
    public OperationDeniedException( Message msg, Object[] values)
    {
        super( msg, values);
    }
}
