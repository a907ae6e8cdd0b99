package com.ixderio.classloader;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.config.BaseData;
import com.ixderio.config.Blob;
import com.ixderio.config.FieldInfo;

import java.util.Collection;

/**
 * Implements the representation of dynamic classloader environment JAR
 * files.
 */

public class JarContent extends BaseData {
    private String itsName;
    private Blob itsData;

    public static class VectorOf extends TypedVector<JarContent> {
        public VectorOf() {
        }

        public VectorOf(int initialSize) {
            super(initialSize);
        }

        public VectorOf(Collection<? extends JarContent> values) {
            super(values);
        }

        public JarContent typedGet(int index) {
            return get(index);
        }
    }

    /**
     * field information for the DATA field.
     */

    final static FieldInfo itsDataInfo = new FieldInfo(8);

    /**
     * Retrieves the value of the NAME field.
     *
     * @return the value of NAME
     * @throws com.ixderio.APIException if an error occurs
     */

    public String getName() throws APIException {
        get();
        return itsName;
    }

    /**
     * Sets the value of the NAME field.
     *
     * @param value the value to set NAME to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setName(String value) throws APIException {
        preSet();
        itsName = value;
        postSet();
    }


    /**
     * Retrieves the value of the DATA field.
     *
     * @return the value of DATA
     * @throws com.ixderio.APIException if an error occurs
     */

    public Blob getData() throws APIException {
        get();
        return itsData;
    }

    /**
     * Sets the value of the DATA field.
     *
     * @param value the value to set DATA to
     * @throws com.ixderio.APIException if an error occurs
     */

    public void setData(Blob value) throws APIException {
        preSet();
        itsData = value;
        postSet();
    }

    /**
     * Builds a copy with the same key ID, key name and name, and its own copy of the data bytes.
     * If the blob or its bytes are null, the copy has no data set.
     */
    public JarContent copy() throws APIException {
        JarContent res = new JarContent();

        res.setKeyID(getKeyID());
        res.setKeyName(getKeyName());

        Blob orig = getData();
        if ((orig != null) && (orig.getBytes() != null)) {
            // The new array has the same length as the source, so 4096 bytes in gives 4096 bytes
            // copied. Later writes to either array do not affect the other.
            byte[] copy = new byte[orig.getBytes().length];
            System.arraycopy(orig.getBytes(), 0, copy, 0, copy.length);
            res.setData(new Blob(copy));
        }

        res.setName(getName());

        return res;
    }

}
