/*
 * Marker interface with no members; implementers become Serializable through it.
 */
package com.ixderio;

import java.io.Serializable;

public interface ISingleton
	extends Serializable
{
}
