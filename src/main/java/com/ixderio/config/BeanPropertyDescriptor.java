/*
 * Adapts a java.beans PropertyDescriptor to IPropertyDescriptor by caching its name, type and
 * accessor methods when constructed. get and set invoke those accessors reflectively and turn a
 * missing accessor or a reflection failure into an APIException with a catalog message.
 * Descriptors compare equal by property name alone.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.catalog.ApplicationMessages;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BeanPropertyDescriptor implements IPropertyDescriptor {
    /**
     * Shared empty argument array for invoking getters, which take no parameters.
     */
    private static final Object[] noArgs = new Object[0];

    private PropertyDescriptor itsPropDescriptor;
    private String itsName;
    private Method itsReadMethod;  // optional (null then not read property)
    private Method itsWriteMethod; // optional (null then not write property)
    private Class<?> itsType;
    /**
     * Left null for a read-only property.
     */
    private Class<?>[] itsSetParameters;

    public BeanPropertyDescriptor(PropertyDescriptor propDes) {
        itsPropDescriptor = propDes;
        itsName = itsPropDescriptor.getName();
        itsReadMethod = itsPropDescriptor.getReadMethod();
        itsWriteMethod = itsPropDescriptor.getWriteMethod();
        itsType = itsPropDescriptor.getPropertyType();
        // Setter parameter types are captured only when a write method exists.
        if (isWriteable()) {
            itsSetParameters = itsWriteMethod.getParameterTypes();
        }
    }

    public String getName() {
        return itsName;
    }

    public boolean isReadable() {
        return (itsReadMethod == null ? false : true);
    }
    public boolean isWriteable() {
        return (itsWriteMethod == null ? false : true);
    }

    /**
     * The target must be an instance of the getter's declaring class; otherwise reflection raises
     * IllegalArgumentException, reported as ILLEGAL_ARGUMENT_EX. An exception thrown inside the
     * getter itself arrives as InvocationTargetException.
     */
    public Object get(Object obj) throws APIException {
        try {
            if (!isReadable()) {
                throw new APIException(ApplicationMessages.UNDEFINE_GET_METHOD_EX, getName());
            }
            // read method have no param
            return itsReadMethod.invoke(obj, noArgs);
        } catch (IllegalArgumentException iae) {
            throw new APIException(iae, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException iae) {
            throw new APIException(iae, ApplicationMessages.ILLEGAL_ACCESS_EX);
        } catch (InvocationTargetException ite) {
            throw new APIException(ite, ApplicationMessages.INVOCATION_TARGET_EX);
        }
    }

    /**
     * The value is passed as the setter's single argument; reflection unboxes wrappers for
     * primitive parameters, and a null or mismatched value there becomes ILLEGAL_ARGUMENT_EX.
     */
    public void set(Object obj, Object param) throws APIException {
        try {
            if (!isWriteable()) {
                throw new APIException(ApplicationMessages.UNDEFINE_SET_METHOD_EX, getName());
            }
            // write method have one param
            itsWriteMethod.invoke(obj, param);
        } catch (IllegalArgumentException iae) {
            throw new APIException(iae, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException iae) {
            throw new APIException(iae, ApplicationMessages.ILLEGAL_ACCESS_EX);
        } catch (InvocationTargetException ite) {
            throw new APIException(ite, ApplicationMessages.INVOCATION_TARGET_EX);
        }
    }

    public Class<?> getType() {
        return itsType;
    }

    public Class<?>[] getSetParameterType() {
        return itsSetParameters;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the name is compared, so descriptors with different types or accessors but the same
        // name are equal; hashCode also uses only the name, which keeps the two consistent.
        if (!(obj instanceof IPropertyDescriptor))
            return false;

        return BaseUtil.equals(getName(), ((IPropertyDescriptor)obj).getName());
    }

    @Override
    public int hashCode() {
        return getName().hashCode();
    }

    @Override
    public String toString() {
        String name = getName();
        String type = getType().getName();
        // The capacity matches the output exactly: two flag characters and a space, the name, "
        // (", the type name and ")". For example, a read-only property named size of type int
        // gives "R* size (int)".
        StringBuffer buf = new StringBuffer(3+name.length()+2+type.length()+1);
        String result;
        synchronized (buf) {
            if (isReadable())
                buf.append('R');
            else
                buf.append('*');
            if (isWriteable())
                buf.append('W');
            else
                buf.append('*');
            buf.append(' ');
            buf.append(name);
            buf.append(" (");
            buf.append(type);
            buf.append(')');
            result = buf.toString();
        }
        return result;
    }

}
