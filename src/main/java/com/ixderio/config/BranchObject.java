/*
 * Implements a tree node with a real name, a parent link and a vector of children. Getters call
 * get() before reading, and setters wrap each assignment in preSet and postSet. Path builds the
 * list of names from the root down to this node. subValidate checks that the parent and child
 * links agree in both directions, and the parent is reported as the node's only garbage-collection
 * parent.
 */
package com.ixderio.config;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.CommonSettings;
import com.ixderio.TypedVector;
import com.ixderio.VectorOfString;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BranchObject extends IDObject {

  protected String itsRealName;
  protected BranchObject itsParent;
  protected BranchObject.VectorOf itsChildren;

  // --------------------------------------------------------------------------------
  public static class VectorOf extends TypedVector.Unsorted<BranchObject> {
    public VectorOf() {
    }

    public VectorOf(int cap) {
      super(cap);
    }

    public VectorOf(Collection<? extends BranchObject> objs) {
      super(objs);
    }

    /**
     * Typed accessor that delegates to the vector's get, which already yields BranchObject.
     */
    public BranchObject typedGet(int x) {
      return get(x);
    }
  }

  // --------------------------------------------------------------------------------

  public static final FieldInfo itsParentInfo = new FieldInfo("itsChildren", false, true, FieldInfo.kDeleteDefault, 256);
  public static final FieldInfo itsChildrenInfo = new FieldInfo("itsParent", false, false, FieldInfo.kDeleteCascade, 256);

  public static final FieldInfo itsRealNameInfo = new FieldInfo(false, true);

  // --------------------------------------------------------------------------------
  // Path, RealName, etc.

  @Override
  public VectorOfString Path() throws APIException {
    // Recurses up the parent chain first and appends this node's name last, so a root named a with
    // a child b gives [a, b] for the child.
    VectorOfString pieces = null;
    acervate();
    if (itsParent != null)
      pieces = itsParent.Path();
    else
      pieces = new VectorOfString(1);

    if (itsRealName != null)
      pieces.add(itsRealName);
    else
      pieces.add("");

    return (pieces);
  }

  @Override
  public String RealName() throws APIException {
    return getRealName();
  }

  // --------------------------------------------------------------------------------
  // RealName

  public String getRealName() throws APIException {
    get();
    return itsRealName;
  }

  public void setRealName(String itsRealName) throws APIException {
    preSet();
    this.itsRealName = itsRealName;
    postSet();
  }

  // --------------------------------------------------------------------------------
  // Parent

  public BranchObject getParent() throws APIException {
    get();
    return itsParent;
  }

  public void setParent(BranchObject itsParent) throws APIException {
    preSet();
    this.itsParent = itsParent;
    postSet();
  }

  // --------------------------------------------------------------------------------
  // Children

  public VectorOf getChildren() throws APIException {
    get();
    return itsChildren;
  }

  public void setChildren(VectorOf itsChildren) throws APIException {
    preSet();
    this.itsChildren = itsChildren;
    postSet();
  }

  // --------------------------------------------------------------------------------

  @Override
  protected void subValidate(List<APIException> aexcps) throws APIException {
    super.subValidate(aexcps);

    // The whole bidirectional check is skipped when this setting is on.
    if (! CommonSettings.DISABLE_BIDIRECT_VALIDATE.isTrue()) {
      VectorOf kids = itsChildren;
      int mkid = BaseUtil.size(kids);
      for (int kx = 0; kx < mkid; kx++) {
        // Each child must name this object as its parent; mismatches are added to aexcps rather
        // than thrown.
        BranchObject kid = kids.typedGet(kx);
        Util.validateEquals(aexcps, this, "children", this, false, kid.getParent());
      }
      if (itsParent != null) {
        // This object must appear in its parent's children vector.
        Util.validateContains(aexcps, itsParent, "children", itsParent.getChildren(), false, this);
      }
    }
  }

  // --------------------------------------------------------------------------------
  // The parent is the only GC parent of this object

  @Override
  protected Iterator<BaseData> fetchBDParentsForGC() throws APIException {
    // Yields the current parent as the only element.
    return new BaseData.SingletonIterator<BaseData>(getParent());
  }

  // --------------------------------------------------------------------------------
}
