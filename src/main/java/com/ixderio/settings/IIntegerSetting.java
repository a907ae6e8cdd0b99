package com.ixderio.settings;

/**
 * An integer-valued setting.
 * 
 */
public interface IIntegerSetting 
{
    /**
     * Returns the current value.
     * 
     * @return integer primitive
     */
    int _getValue();
}
