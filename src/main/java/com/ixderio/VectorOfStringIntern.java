/*
 * A VectorOfString whose add, set, insert and addAll overrides pass each incoming string through
 * BaseUtil.InternString, or String.intern for whole collections, before storing it. Each such
 * override is synchronized on the vector and delegates to the superclass with the converted
 * argument.
 */
package com.ixderio;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@SuppressWarnings("serial")
public class VectorOfStringIntern extends VectorOfString {

    public VectorOfStringIntern() {
        super();
    }

    public VectorOfStringIntern(int inSize) {
        super(inSize);
    }

    @Override
    public String typedGet(int index) {
        return get(index);
    }

    public VectorOfStringIntern(Collection<String> col) {
        super(col);
    }

    /**
     * Hides VectorOfString.create(String): a null argument yields an empty vector, and the
     * declared return type stays VectorOfString although the object is a VectorOfStringIntern.
     */
    public static VectorOfString create(String inStr) {
        VectorOfStringIntern ret = new VectorOfStringIntern();
        if (inStr != null) {
            ret.add(inStr.intern());
        }
        return ret;
    }

    /**
     * equalsIgnoreCase two collections
     */
    public boolean equalsIgnoreCase(VectorOfStringIntern that) {
        // Overloads rather than overrides the VectorOfString method, so it runs only when the
        // argument's static type is VectorOfStringIntern; it holds this vector's lock, then that
        // one's, while comparing element by element.
        synchronized (this) {
            synchronized (that) {
                if (this == that) {
                    return true;
                }
    
                if (this.size() != that.size()) {
                    return false;
                }
    
                boolean bEqual = true;
                int i = 0;
                while (i < size() && bEqual) {
                    bEqual = BaseUtil.equalsIgnoreCase(typedGet(i), that.typedGet(i));
                    i++;
                }
    
                return bEqual;
            }
        }
    }

    @Override
    public synchronized void setElementAt(String inStr, int index) {
        super.setElementAt(BaseUtil.InternString(inStr), index);
    }

    @Override
    public synchronized void insertElementAt(String obj, int index) {
        super.insertElementAt(BaseUtil.InternString(obj), index);
    }

    @Override
    public synchronized void addElement(String obj) {
        super.addElement(BaseUtil.InternString(obj));
    }

    @Override
    public synchronized String set(int index, String element) {
        return super.set(index, BaseUtil.InternString(element));
    }

    @Override
    public synchronized boolean add(String e) {
        return super.add(BaseUtil.InternString(e));
    }

    @Override
    public synchronized boolean addAll(Collection<? extends String> c) {
        return super.addAll(InternCollection(c));
    }

    @Override
    public synchronized boolean addAll(int index, Collection<? extends String> c) {
        return super.addAll(index, InternCollection(c));
    }

    /**
     * An empty collection is returned as is; otherwise a new list is filled from toArray,
     * interning each non-null element and keeping nulls in place. A non-String element fails the
     * cast with ClassCastException.
     */
    private Collection<? extends String> InternCollection(Collection<? extends String> c) {
        int nSize = c.size();
        if (0 == nSize) {
            return c;
        }

        List<String> res = new ArrayList<String>(nSize);
        Object[] arr = c.toArray();
        for (int i = 0; i < arr.length; ++i) {
            String s = (String) arr[i];
            if (null != s) {
                s = s.intern();
            }
            res.add(s);
        }

        return res;
    }
}
