/*
 * Holds an int, a nullable Integer, text, raw bytes, a parent reference and two untyped vectors.
 * Each getter calls the inherited get() before returning its field, and each setter places its
 * assignment between preSet() and postSet(). Three static FieldInfo entries, named after fields
 * with an Info suffix, add settings to the text field and link the children and parent fields to
 * each other.
 */
package com.ixderio.test;

import com.ixderio.APIException;
import com.ixderio.config.BaseData;
import com.ixderio.config.FieldInfo;

public class AllData extends BaseData
{
  private int itsInt = 0;
  private Integer itsIntObj = null;
  private String itsText = null;
  private java.util.Vector itsChildren = null;
  private AllData itsParent = null;
  private java.util.Vector itsNames = null;
  private byte[] itsData;

  /**
   * itsText takes two boolean flags, false then true; the same constructor form appears for the
   * text field in TestData.
   */
  static final FieldInfo itsTextInfo = 
      new FieldInfo(false, true);
  /**
   * itsChildrenInfo names itsParent and itsParentInfo names itsChildren, so each entry points at
   * the other side of one parent/child relation.
   */
  static final FieldInfo itsChildrenInfo = 
      new FieldInfo("itsParent");
  static final FieldInfo itsParentInfo = 
      new FieldInfo("itsChildren");

  public int getInt() throws APIException
  {
    get();
    return itsInt;
  }

  public void setInt(int param) throws APIException
  {
    // preSet must run before the field changes and postSet after it, so a new setter should keep
    // the assignment between the two calls.
    preSet();
    itsInt = param;
    postSet();
  }

  public Integer getIntObj() throws APIException
  {
    get();
    return itsIntObj;
  }

  public void setIntObj(Integer param) throws APIException
  {
    preSet();
    itsIntObj = param;
    postSet();
  }
  
  public String getText() throws APIException
  {
    get();
    return itsText;
  }

  public void setText(String param) throws APIException
  {
    preSet();
    itsText = param;
    postSet();
  }

  public byte[] getData() throws APIException
  {
    get();
    return itsData;
  }

  public void setData(byte[] param) throws APIException
  {
    preSet();
    itsData = param;
    postSet();
  }

  public AllData getParent() throws APIException
  {
    get();
    return itsParent;
  }

  public void setParent(AllData param) throws APIException
  {
    preSet();
    itsParent = param;
    postSet();
  }

  public java.util.Vector getChildren() throws APIException
  {
    get();
    return itsChildren;
  }

  public void setChildren(java.util.Vector param) throws APIException
  {
    preSet();
    itsChildren = param;
    postSet();
  }
  
  public java.util.Vector getNames() throws APIException
  {
    get();
    return itsNames;
  }

  public void setNames(java.util.Vector param) throws APIException
  {
    preSet();
    itsNames = param;
    postSet();
  }
}
