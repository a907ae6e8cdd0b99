/*
 * Carries an enum's class and string value through Java serialization. readResolve swaps this
 * holder for the object Enum.fromString returns, so readers get that object instead.
 */
package com.ixderio;

import java.io.ObjectStreamException;
import java.io.Serializable;

final class SerializedEnum implements Serializable
{
    public Class itsClass;
    public String itsValue;

    private Object readResolve()
        throws ObjectStreamException
    {
        if (itsClass == null || itsValue == null)
            throw new RuntimeException("SerializedEnum missing information");
        return Enum.fromString(itsClass, itsValue);
    }
}
