/*
 * Data type with text, an Integer, a colour list, typed plain and masked parent/child lists, a
 * friend reference, general one and many references, and one-way single and many TestData
 * references. Getters call the inherited get() before returning a field, and setters wrap the
 * assignment in preSet() and postSet(). Static FieldInfo entries pair fields by naming the
 * opposite field: children with parents, masked children with masked parents, one-ref with
 * many-ref, and the friend field with itself. The BaseData validation hooks are overridden:
 * subValidate calls acervate and lightValidate does nothing.
 */
package com.ixderio.test;

import com.ixderio.APIException;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;

import java.util.List;
import java.util.Vector;

 public class TestData extends BaseData {
    
    /**
     * TypedVector specialised to TestData and used for every list-of-TestData field here; each
     * constructor forwards its argument to TypedVector unchanged.
     */
    public static class VectorOf extends TypedVector<TestData> {
        /**
         * Default constructor or TypedVector.
         */
        public VectorOf()
        {
            super();
        }

        /**
         * Create a TypedVector with a known size.
         * 
         * @param size is the size of this vector
         */
        public VectorOf( int size)
        {
            super( size);
        }

        /**
         * Create a TypedVector with an existing data structure. This vector does not
         * have to contain items of type T, but after converted to an ArrayList<T> the
         * underlying data structure must hold only objects of type T.
         * 
         * @param list is a vector containing items of type T.
         */
        public VectorOf( Vector<? extends TestData> list)
        {
            super( list);
        }
        
        /**
         * Return element as type T.
         * 
         * @param index is the index
         * @return the element as type T.
         */
        public TestData typedGet(int index)
        {
            // The return compiles without a cast, so the inherited get already yields TestData
            // through the type parameter.
            return super.get(index);
        }
    }
    
    protected String itsText;
    protected VectorOf itsChildren;
    protected VectorOf itsChildrenMasked;
    protected VectorOf itsParents;
    protected VectorOf itsParentsMasked;
    protected TestData itsFriend;
    protected BaseData itsOneRef;
    protected BaseData.VectorOf itsManyRef;
    protected VectorOfString itsColors;
    protected Integer itsNumber;
    /**
     * The one-way reference fields, like itsColors, have no FieldInfo entry, unlike the paired
     * references.
     */
    protected TestData itsOneUniRef;
    protected VectorOf itsManyUniRef;

    /**
     * The text and number entries differ only in their first flag: false for text, true for
     * number.
     */
    static final FieldInfo itsTextInfo = new FieldInfo(false, true);
    static final FieldInfo itsNumberInfo = new FieldInfo(true, true);
    /**
     * The second argument is 0 for the plain pair and for itsFriend, and 1 for the masked pair, so
     * the masked entries differ from the plain ones only in that number and in the field they
     * name.
     */
    static final FieldInfo itsChildrenInfo = new FieldInfo("itsParents", 0);
    static final FieldInfo itsChildrenMaskedInfo = new FieldInfo("itsParentsMasked", 1);
    static final FieldInfo itsParentsInfo = new FieldInfo("itsChildren", 0);
    static final FieldInfo itsParentsMaskedInfo = new FieldInfo("itsChildrenMasked", 1);
    /**
     * itsFriendInfo names its own field, making the friend relation its own counterpart.
     */
    static final FieldInfo itsFriendInfo = new FieldInfo("itsFriend", 0);
    /**
     * itsOneRef and itsManyRef name each other without the extra number used by the TestData
     * pairs, and both hold BaseData rather than TestData.
     */
    static final FieldInfo itsOneRefInfo = new FieldInfo("itsManyRef");
    static final FieldInfo itsManyRefInfo = new FieldInfo("itsOneRef");

    /**
     * Validation delegates to acervate().
     */
    @Override
    protected void subValidate(List<APIException> errstack) throws APIException {super.acervate();}
    /**
     * lightValidate adds nothing to errstack and throws nothing, while subValidate ignores
     * errstack and can report only through an exception from acervate.
     */
    @Override
    protected void lightValidate(List<APIException> errstack) throws APIException {}

    public String getText() throws APIException {
        get();
        return this.itsText;
    }

    public void setText(String param) throws APIException {
        // preSet comes before and postSet after the assignment, the same order that every setter
        // in this class follows.
        this.preSet();
        this.itsText = param;
        this.postSet();
    }

    public VectorOf getParents() throws APIException {
        get();
        return this.itsParents;
    }

    public void setParents( VectorOf param) throws APIException {
        this.preSet();
        // The field stores the caller's vector reference as passed, so later changes to that
        // vector through the caller also show through getParents.
        this.itsParents = param;
        this.postSet();
    }

    public VectorOf getParentsMasked() throws APIException {
        get();
        return this.itsParentsMasked;
    }

    public void setParentsMasked( VectorOf param) throws APIException {
        this.preSet();
        this.itsParentsMasked = param;
        this.postSet();
    }

    public VectorOf getChildren() throws APIException {
        get();
        return this.itsChildren;
    }

    public void setChildren( VectorOf param) throws APIException {
        this.preSet();
        this.itsChildren = param;
        this.postSet();
    }

    public VectorOf getChildrenMasked() throws APIException {
        get();
        return this.itsChildrenMasked;
    }

    public void setChildrenMasked( VectorOf param) throws APIException {
        this.preSet();
        this.itsChildrenMasked = param;
        this.postSet();
    }

    public TestData getFriend() throws APIException {
        get();
        return this.itsFriend;
    }

    public void setFriend( TestData param) throws APIException {
        this.preSet();
        this.itsFriend = param;
        this.postSet();
    }

    public BaseData getOneRef() throws APIException {
        get();
        return this.itsOneRef;
    }

    public void setOneRef( BaseData param) throws APIException {
        this.preSet();
        this.itsOneRef = param;
        this.postSet();
    }

    public BaseData.VectorOf getManyRef() throws APIException {
        get();
        return this.itsManyRef;
    }

    public void setManyRef( BaseData.VectorOf param) throws APIException {
        this.preSet();
        this.itsManyRef = param;
        this.postSet();
    }

    public VectorOfString getColors() throws APIException {
        get();
        return this.itsColors;
    }

    public void setColors( VectorOfString param) throws APIException {
        this.preSet();
        this.itsColors = param;
        this.postSet();
    }

    public Integer getNumber() throws APIException {
        get();
        return this.itsNumber;
    }

    public void setNumber( Integer param) throws APIException {
        this.preSet();
        this.itsNumber = param;
        this.postSet();
    }

    public TestData getOneUniRef() throws APIException {
        get();
        return this.itsOneUniRef;
    }

    public void setOneUniRef( TestData param) throws APIException {
        this.preSet();
        this.itsOneUniRef = param;
        this.postSet();
    }

    public VectorOf getManyUniRef() throws APIException {
        get();
        return this.itsManyUniRef;
    }

    public void setManyUniRef( VectorOf param) throws APIException {
        this.preSet();
        this.itsManyUniRef = param;
        this.postSet();
    }
  }
