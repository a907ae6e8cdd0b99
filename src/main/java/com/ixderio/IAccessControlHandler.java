/*
 * checkAccess refuses access by throwing APIException; returning normally grants it.
 */
package com.ixderio;

public interface IAccessControlHandler
{
    public void checkAccess() throws APIException;
}
