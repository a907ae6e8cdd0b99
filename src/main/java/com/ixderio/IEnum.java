package com.ixderio;

import java.io.Serializable;

/**
 * All API Enum classes must extend Enum and implement IEnum.
 */
public interface IEnum
	extends Serializable
{
}
