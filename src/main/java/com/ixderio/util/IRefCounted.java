/*
 * Contract for an object that users acquire and later release.
 */
package com.ixderio.util;

public interface IRefCounted
{
   public void acquire();
   public void release();
}
