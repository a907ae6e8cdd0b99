package com.ixderio.config;

/**
 * Distinguishes read only instances from modifiable ones.
 */
public interface IReadOnlyFlag
{
    /**
     * Marks this instance as modifiable.
     */
    public void canBeModified();
    
    /**
     * @return true if this instance is read only.
     */
    public boolean fetchReadOnly();
    
    /**
     * Sets either state, whereas canBeModified only marks the instance modifiable.
     */
    public void makeReadOnly(boolean readOnly);
}
