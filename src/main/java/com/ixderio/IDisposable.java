/*
 * Single-method contract for objects whose resources are released by dispose.
 */
package com.ixderio;

public interface IDisposable
{
	public void dispose();
}
