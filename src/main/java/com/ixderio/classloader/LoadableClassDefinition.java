package com.ixderio.classloader;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ClzloaderMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;
import com.ixderio.config.Util;

import java.util.Collection;
import java.util.List;

/**
 * Loadable class definition provides all of the information necessary to load a class and
 * then create an instance of that class.
 *
 */
public class LoadableClassDefinition extends BaseData {

    private String itsDescription;
    private String itsClassName;
    private Boolean itIsMgrCachable;

    private DynamicClassLoaderEnvironment itsEnvironment;

    public static class VectorOf extends TypedVector<LoadableClassDefinition> {
        public VectorOf() {
        }

        public VectorOf(int initialSize) {
            super(initialSize);
        }

        public VectorOf(Collection<? extends LoadableClassDefinition> values) {
            super(values);
        }

        public LoadableClassDefinition typedGet(int index) {
            return get(index);
        }
    }

    /**
     * Retrieves the value of the DESCRIPTION field.
     *
     * @return the value of DESCRIPTION
     * @throws com.ixderio.APIException if an error occurs
     */

    public String getDescription() throws APIException {
        get();
        return itsDescription;
    }

    /**
     * Sets the value of the DESCRIPTION field.
     *
     * @param value the value to set DESCRIPTION to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setDescription(String value) throws APIException {
        preSet();
        itsDescription = value;
        postSet();
    }


    /**
     * Retrieves the value of the CLASS_NAME field.
     *
     * @return the value of CLASS_NAME
     * @throws com.ixderio.APIException if an error occurs
     */

    public String getClassName() throws APIException {
        get();
        return itsClassName;
    }

    public void setClassName(String value) throws APIException {
        preSet();
        itsClassName = value;
        postSet();
    }


    /**
     * field information for the ENVIRONMENT field.
     */

    final static FieldInfo itsEnvironmentInfo = new FieldInfo(8);

    /**
     * Retrieves the value of the ENVIRONMENT field.
     *
     * @return the value of ENVIRONMENT
     * @throws com.ixderio.APIException if an error occurs
     */

    public DynamicClassLoaderEnvironment getEnvironment() throws APIException {
        get();
        return itsEnvironment;
    }

    /**
     * Sets the value of the ENVIRONMENT field.
     *
     * @param value the value to set ENVIRONMENT to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setEnvironment(DynamicClassLoaderEnvironment value) throws APIException {
        preSet();
        itsEnvironment = value;
        postSet();
    }

    /**
     * Retrieves the value of the IS_MGR_CACHABLE field.
     *
     * @return the value of IS_MGR_CACHABLE
     * @throws com.ixderio.APIException if an error occurs
     */

    public Boolean getIsMgrCachable() throws APIException {
        get();
        return itIsMgrCachable;
    }

    /**
     * Sets the value of the IS_MGR_CACHABLE field.
     *
     * @param value the value to set IS_MGR_CACHABLE to
     */
    public void setIsMgrCachable(Boolean value) throws APIException
    {
        preSet();
        itIsMgrCachable = value;
        postSet();
    }

//================================================================
// Validation support
//================================================================

    @Override
    protected void subValidate(List<APIException> exceptions)
            throws APIException {
        super.subValidate(exceptions);

        Util
                .validateContainsText(exceptions, this, "keyName", itsKeyName, false);
    }

    @Override
    protected void lightValidate(List<APIException> exceptions)
            throws APIException {
        super.lightValidate(exceptions);

        Util
                .validateContainsText(exceptions, this, "keyName", itsKeyName, true);

        Util
                .validateContainsText(exceptions, this, "className", itsClassName, true);

    }

    /**
     * Transient caches that are not serialized and are rebuilt on demand.
     */
    protected transient ClassLoader itsClassLoader;
    protected transient Class<?> itsClass;
    protected transient Object itsInstance;

    /**
     * Creates the loader once from computeClassLoaderEnvironment. An APIException passes through
     * unchanged. Any other Throwable, including Errors, is wrapped with the key name and the
     * loader class name.
     */
    public synchronized ClassLoader _getClassLoader() throws APIException {
        try {
            if (itsClassLoader == null)
                itsClassLoader = DynamicClassLoader
                        .create(computeClassLoaderEnvironment());

            return itsClassLoader;
        } catch (APIException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new APIException(ex,
                    ClzloaderMessages.CLASS_LOADER_FAILED_CREATE, getKeyName(),
                    DynamicClassLoader.class.getName());
        }
    }

    /**
     * Returns the classloader environment for this definition. This can be
     * overriden to get the environment from elsewhere in the definition.
     */
    public DynamicClassLoaderEnvironment computeClassLoaderEnvironment()
            throws APIException {
        return getEnvironment();
    }

    /**
     * Clears the cached class and class loader.
     */
    public void clearCachedClass()
    {
        // itsInstance is left in place, so initializedPluginInstance can still return an instance
        // of the class that was loaded before.
        synchronized (this) {
            itsClass = null;
            itsClassLoader = null;
        }
    }

    /**
     * Caches the class only after a successful load, so a failed load is retried on the next call.
     * Calling _getClassLoader here re-enters the same monitor.
     */
    public synchronized Class<?> classDef() throws APIException {
        if (itsClass != null)
            return itsClass;

        try {
            // Reads the itsClassName field directly rather than going through getClassName.
            itsClass = _getClassLoader().loadClass(itsClassName);

            return itsClass;
        } catch (APIException ex) {
            throw ex;
        } catch (Throwable ex) {
            throw new APIException(ex,
                    ClzloaderMessages.CLASS_LOADER_FAILED_LOAD, itsKeyName,
                    itsClassName);
        }
    }

    /**
     * Always returns a fresh instance, already passed through initPluginInstance, and never caches
     * it.
     */
    public Object newInitializedPluginInstance() throws APIException
    {
        Object res = newPluginInstance();
        initPluginInstance(res);
        return res;
    }

    public Object initializedPluginInstance() throws APIException
    {
        if (itsInstance != null)
            return itsInstance;

        Object res = newInitializedPluginInstance();
        // The instance is kept only when itIsMgrCachable is set. Otherwise every call builds and
        // initializes a new one.
        if (BaseData.booleanValue(itIsMgrCachable)) {
            itsInstance = res;
        }
        return res;
    }

    public Object newPluginInstance() throws APIException
    {
        return newPluginInstance(classDef());
    }

    /**
     * Makes this definition's loader current while the constructor runs, and restores the previous
     * one in finally even when construction fails. When called directly before any loader exists,
     * itsClassLoader is null here.
     */
    public Object newPluginInstance(Class<?> clzdef) throws APIException
    {
        ClassLoader prior = DynamicClassLoader.setAsCurrent(itsClassLoader);
        try {
            // Needs an accessible no-argument constructor. Checked exceptions thrown by that
            // constructor are not wrapped here.
            return clzdef.newInstance();
        } catch (InstantiationException ex) {
            throw new APIException(ex,
                    ClzloaderMessages.CLASS_LOADER_FAILED_CREATE, itsKeyName,
                    clzdef.getName());
        } catch (IllegalAccessException ex) {
            throw new APIException(ex,
                    ClzloaderMessages.CLASS_LOADER_FAILED_CREATE, itsKeyName,
                    clzdef.getName());
        } finally {
            DynamicClassLoader.restoreClassLoader(prior);
        }
    }

    /**
     * Hook for subclasses that runs on every new instance; the default does nothing.
     */
    public void initPluginInstance(Object instance) throws APIException {
    }

}
