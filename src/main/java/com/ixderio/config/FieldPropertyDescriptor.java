/*
 * Exposes one reflected Java field as a property that can always be read and written, passing each
 * get and set to the Reflection helpers. The constructor stores the field before it builds the
 * one-element setter parameter array, because getType reads that field. Equality and hashing look
 * only at the property name.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.util.Reflection;

import java.lang.reflect.Field;

public class FieldPropertyDescriptor implements IPropertyDescriptor {

    private Field itsField;

    private Class<?>[] itsSetParameter;

    public FieldPropertyDescriptor(Field field) {
        setField(field);
        // Built once here and returned as the same array by getSetParameterType; a null field
        // throws at this point.
        itsSetParameter = new Class[] { getType() };
    }

    @Override
    public String getName() {
        return this.getField().getName();
    }

    @Override
    public boolean isReadable() {
        return true;
    }

    @Override
    public boolean isWriteable() {
        return true;
    }

    @Override
    public Object get(Object object) throws APIException {
        return Reflection.getField(this.getField(), object);
    }

    @Override
    public void set(Object object, Object value) throws APIException {
        Reflection.setField(this.getField(), object, value);
    }

    @Override
    public Class<?> getType() {
        return this.getField().getType();
    }

    // Field has only one parameter for setting its value.
    @Override
    public Class<?>[] getSetParameterType() {
        return itsSetParameter;
    }

    private Field getField() {
        return itsField;
    }

    private void setField(Field field) {
        itsField = field;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IPropertyDescriptor)) {
            return false;
        }

        // Matches any IPropertyDescriptor with an equal name, whatever its kind, so a field and a
        // method property named alike compare equal.
        return BaseUtil.equals(this.getName(), ((IPropertyDescriptor) obj).getName());
    }

    @Override
    public int hashCode() {
        // Uses the name, as equals does.
        return this.getName().hashCode();
    }

}
