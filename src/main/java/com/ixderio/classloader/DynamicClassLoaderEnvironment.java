package com.ixderio.classloader;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;
import com.ixderio.util.AbstractEquivalenceKey;
import com.ixderio.util.DigestUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collection;

/**
 * The dynamic class loading environment.
 */

public class DynamicClassLoaderEnvironment extends BaseData {

    private JarContent.VectorOf itsJars;
    private String itsClassPath;
    private Boolean itsDelegateToParentFirst;
    private String itsLoadOrder;
    private Long itsTimestamp;
    private Boolean itProcessesEndorsed;
    private Boolean itsDebugOn;

    /**
     * Transient, so it is not serialized and is rebuilt after deserialization. Setters never reset
     * it, so the key reflects the field values at the first fetch.
     */
    private transient volatile EnvironmentEquivalenceKey itsEquivalenceKey;

    /**
     * Builds a detached copy that keeps the key ID and key name. The timestamp is not carried
     * over, and the copy builds its own equivalence key on first fetch.
     */
    public DynamicClassLoaderEnvironment copy() throws APIException {
        DynamicClassLoaderEnvironment res = new DynamicClassLoaderEnvironment();

        res.setKeyID(getKeyID());
        res.setKeyName(getKeyName());

        // With no jar list the copy's jars are never set, so the copy has no jar list either.
        if (getJars() != null) {
            JarContent.VectorOf jarsIn = getJars();
            JarContent.VectorOf jarsOut = new JarContent.VectorOf();
            for (int i = 0; i < jarsIn.size(); i++) {
                // Each jar is copied through JarContent.copy, so the copy never shares JarContent
                // objects or their byte arrays with this environment.
                jarsOut.add(jarsIn.typedGet(i).copy());
            }
            res.setJars(jarsOut);
        }
        res.setDelegateToParentFirst(getDelegateToParentFirst());
        res.setClassPath(getClassPath());
        res.setLoadOrder(getLoadOrder());
        res.setProcessesEndorsed(getProcessesEndorsed());
        res.setDebugOn(getDebugOn());

        return res;
    }

    /**
     * Typed list whose typedGet returns an environment without a cast.
     */
    public static class VectorOf extends TypedVector<DynamicClassLoaderEnvironment> {
        public VectorOf() {
        }

        public VectorOf(int initialSize) {
            super(initialSize);
        }

        public VectorOf(Collection<? extends DynamicClassLoaderEnvironment> values) {
            super(values);
        }

        public DynamicClassLoaderEnvironment typedGet(int index) {
            return get(index);
        }
    }

    /**
     * field information for the JARS field.
     */

    final static FieldInfo itsJarsInfo = new FieldInfo(8);

    /**
     * Retrieves the value of the JARS field.
     *
     * @return the value of JARS
     * @throws com.ixderio.APIException if an error occurs
     */

    public JarContent.VectorOf getJars() throws APIException {
        get();
        return itsJars;
    }

    /**
     * Sets the value of the JARS field.
     *
     * @param value the value to set JARS to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setJars(JarContent.VectorOf value) throws APIException {
        preSet();
        itsJars = value;
        postSet();
    }

    /**
     * Retrieve the value of the CLASS_PATH field.
     *
     * @return the value of the field. May be null.
     * @throws APIException If an error occurs.
     */

    public String getClassPath() throws APIException {
        get();
        return itsClassPath;
    }

    /**
     * Sets the value of the CLASS_PATH field.
     *
     * @param value the value to set CLASS_PATH to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setClassPath(String value) throws APIException {
        preSet();
        itsClassPath = value;
        postSet();
    }

    /**
     * Indicates whether the class loader will delegate loading of classes to parent
     * class loader or use JAR's first.
     *
     * @return Boolean indicating parent delegation.
     * @throws APIException
     */

    public Boolean getDelegateToParentFirst() throws APIException {
        get();
        return itsDelegateToParentFirst;
    }

    /**
     * Sets the value of the DELEGATE_TO_PARENT_FIRST field.
     *
     * @param value the value to set DELEGATE_TO_PARENT_FIRST to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setDelegateToParentFirst(Boolean value) throws APIException {
        preSet();
        itsDelegateToParentFirst = value;
        postSet();
    }

    /**
     * Retrieves the value of the TIMESTAMP field.
     *
     * @return the value of TIMESTAMP
     * @throws APIException
     */

    public Long getTimestamp() throws APIException {
        get();
        return itsTimestamp;
    }

    /**
     * Sets the value of the TIMESTAMP field.
     *
     * @param value the value to set TIMESTAMP to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setTimestamp(Long value) throws APIException {
        preSet();
        itsTimestamp = value;
        postSet();
    }


    /**
     * Retrieves the value of the PROCESSES_ENDORSED field.
     *
     * @return Boolean indicating endorsed processes.
     * @throws APIException
     */

    public Boolean getProcessesEndorsed() throws APIException {
        get();
        return itProcessesEndorsed;
    }

    /**
     * Sets the value of the PROCESSES_ENDORSED field.
     *
     * @param value the value to set PROCESSES_ENDORSED to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setProcessesEndorsed(Boolean value) throws APIException {
        preSet();
        itProcessesEndorsed = value;
        postSet();
    }

    /**
     * Retrieve the value of the LOAD_ORDER field.
     *
     * @return the value of the field. May be null.
     * @throws APIException If an error occurs.
     */

    public String getLoadOrder() throws APIException {
        get();
        return itsLoadOrder;
    }

    /**
     * Sets the value of the LOAD_ORDER field.
     *
     * @param value the value to set LOAD_ORDER to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setLoadOrder(String value) throws APIException {
        preSet();
        itsLoadOrder = value;
        postSet();
    }

    /**
     * Indicates whether the class loader will produce debug output.
     *
     * @return Boolean indicating debug output.
     * @throws APIException
     */

    public Boolean getDebugOn() throws APIException {
        get();
        return itsDebugOn;
    }

    /**
     * Sets the value of the DEBUG_ON field.
     *
     * @param value the value to set DEBUG_ON to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setDebugOn(Boolean value) throws APIException {
        preSet();
        itsDebugOn = value;
        postSet();
    }


    /**
     * Builds the key lazily. The second null check inside the lock keeps two threads that both saw
     * null from each building a key.
     */
    public EnvironmentEquivalenceKey fetchEquivalenceKey() throws APIException {
        if (itsEquivalenceKey == null) {
            synchronized (this) {
                if (itsEquivalenceKey == null)
                    itsEquivalenceKey = new EnvironmentEquivalenceKey(this);
            }
        }
        return itsEquivalenceKey;
    }


    /**
     * Identity is the key ID plus an MD5 over jars, class path, parent delegation, load order,
     * endorsed processing and debug flag. The timestamp and key name are not hashed, so
     * environments that differ only in those get the same digest.
     */
    public static class EnvironmentEquivalenceKey extends AbstractEquivalenceKey {
        private EnvironmentEquivalenceKey(DynamicClassLoaderEnvironment env)
                throws APIException {
            super(env.getKeyID());

            try {
                // The update order is part of the digest: reordering these calls changes every key
                // computed from now on.
                MessageDigest md5 = DigestUtils.newMD5();
                DigestUtils.update(md5, env.getJars());
                DigestUtils.update(md5, env.getClassPath());
                DigestUtils.update(md5, env.getDelegateToParentFirst());
                DigestUtils.update(md5, env.getLoadOrder());
                DigestUtils.update(md5, env.getProcessesEndorsed());
                DigestUtils.update(md5, env.getDebugOn());

                // The digest is stored in the inherited itsMD5 field.
                itsMD5 = md5.digest();
            } catch (UnsupportedEncodingException ex) {
                // An encoding failure from DigestUtils.update is rethrown as an APIException, so
                // callers see one exception type.
                throw new APIException(ex, ApplicationMessages.UNSUPPORTED_ENCODING_EX);
            }

        }


    }
}
