/*
 * Wraps Java reflection calls for cloning objects and reading or writing fields, turning each
 * argument or access exception from reflection into an APIException carrying a catalog message. A
 * static initializer resolves the protected Object.clone once and opens it for access, so
 * cloneObject can copy an object through it without the object needing a public clone method.
 */
package com.ixderio.util;

import com.ixderio.APIException;
import com.ixderio.Log;
import com.ixderio.catalog.ApplicationMessages;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Reflection {
    
    private static Method itsCloneMethod =null;
    
    static {
        try {
            itsCloneMethod = Object.class.getDeclaredMethod("clone", (Class<?>[]) null);
            // Opening access is needed because Object.clone is protected; any exception from this
            // call or from the lookup falls to the catch below.
            itsCloneMethod.setAccessible(true);
        } catch (Exception ex) {
            // If lookup fails, the field stays null and cloneObject uses the object's own
            // public clone method instead.
            itsCloneMethod = null;
            Log.log(ApplicationMessages.EXCEPTION, ex);
        }
    }
    public static <T> T cloneObject(T obj) throws APIException {
        try {
            Method cloneMethod = itsCloneMethod != null ? itsCloneMethod : obj.getClass().getMethod("clone");
            // An object not implementing Cloneable makes Object.clone throw
            // CloneNotSupportedException, which arrives wrapped and is reported as
            // INVOCATION_TARGET_EX.
            return (T)cloneMethod.invoke(obj, (Object[]) null);
        } catch (IllegalArgumentException ex) {
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException | NoSuchMethodException ex) {
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ACCESS_EX);
        } catch (InvocationTargetException ex) {
            // Unwraps so the APIException carries the exception the clone itself threw, not the
            // reflection wrapper.
            throw new APIException(ex.getTargetException(), ApplicationMessages.INVOCATION_TARGET_EX);
        }
    }
    
    public static Object getField(Field field, Object object) throws APIException {
        try {
            return field.get(object);
        } catch (IllegalArgumentException ex) {
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException ex) {
            // Only this access failure adds the field name to the message.
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ACCESS_EX_NAME, field.getName());
        }
    }
    
    public static void setField(Field field, Object object, Object value) throws APIException {
        try {
            field.set(object,value);
        } catch (IllegalArgumentException ex) {
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ARGUMENT_EX);
        } catch (IllegalAccessException ex) {
            throw new APIException(ex, ApplicationMessages.ILLEGAL_ACCESS_EX);
        }
    }
    
}
