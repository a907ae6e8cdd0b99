package com.ixderio;

import com.ixderio.config.Util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

//
// Name/Value pair.
//
// A whole collection of utilities are included here, just to keep them in one place.
//
// If you have lots of name-values (like, say, 20 or more), this may not be the best data
// structure to use.

/**
 * Name/Value pair.
 * 
 * For the most part, it's better to use the concrete {@link Map} or {@link Collection} classe directly rather than
 * this class, however, some Methods may return this class and getters are provided.
 * 
 */
public class NVPair
        implements Serializable, Cloneable
{
  protected String itsName;
  protected Object itsValue;

  //
  // A vector of NVPairs.  The order will be preserved, and there may be duplicates.
  //
  public static class VectorOf extends TypedVector<NVPair>
  {
    public VectorOf ()
    {
    }

    public VectorOf (final int theSize)
    {
      super(theSize);
    }

    public VectorOf( final Collection<? extends NVPair>  that )
    {
      super(that);
    }

    /**
     * Same result as get; the element type is already NVPair.
     */
    public NVPair typedGet(final int theIndex)
    {
      return get(theIndex);
    }
  }

  public NVPair()
  {
  }

  public NVPair(final String theName, final Object theValue)
  {
    itsName = theName;
    itsValue = theValue;
  }

  public final String getName()
  {
    return itsName;
  }

  public final void setName(final String theName)
  {
    itsName = theName;
  }

  public final Object getValue()
  {
    return itsValue;
  }

  public final void setValue(final Object theValue)
  {
    itsValue = theValue;
  }

  //
  // If the name cannot be found in the list, null is returned.
  //
  public static NVPair findPair( final VectorOf theList, final String theName )
  {
    if ( theList == null )
      return null;

    int n = theList.size();

    for ( int i = 0; i < n; i++ )
    {
      NVPair aPair = theList.get(i);
      if ( aPair.getName() != null && aPair.getName().equals(theName) )
        return aPair;
    }

    return null;
  }

  //
  // If the name cannot be found in the list, null is returned.
  //
  public static Object findValue( final VectorOf theList, final String theName )
  {
    // Null means either no such name or a pair whose value is null.
    NVPair aPair = findPair(theList, theName);

    if ( aPair == null )
      return null;

    return aPair.getValue();
  }

  //
  // Allocate an array of NVPair's out of the list of them.
  //
  public static NVPair [] toArray( final VectorOf theList )
  {
    // A null list gives null, not an empty array.
    if ( theList == null )
      return null;

    NVPair [] anArray = new NVPair[theList.size()];
    theList.toArray(anArray);
    return anArray;
  }

  //
  // Allocate a map of NVPair's out of the list of them.
  //
  public static Map<String, Object> toMap( final VectorOf theList )
  {
    if ( theList == null )
      return null;

    // With duplicate names the later pair wins. For [("a",1),("a",2)] the map holds a=2, while
    // findValue returns 1.
    Map<String, Object> aMap = new HashMap<String, Object>();

    int n = theList.size();

    for ( int i = 0; i < n; i++ )
    {
      NVPair aPair = theList.typedGet(i);

      aMap.put(aPair.itsName, aPair.itsValue);
    }

    return aMap;
  }

  //
  // Allocate a list of NVPair's out of the entries of a map.
  //
  public static VectorOf fromMap( final Map<String, Object> theMap )
  {
    if ( theMap == null )
      return null;

    Set<Map.Entry<String, Object>> aSet = theMap.entrySet();
    // The list follows the map's entry iteration order.
    VectorOf aList = new VectorOf(aSet.size());

    for ( Map.Entry<String, Object> anEntry: aSet )
    {
      aList.add( new NVPair(anEntry.getKey(), anEntry.getValue()) );
    }

    return aList;
  }

  //
  // If the name is already there, just set the new value.
  // If not, append a new NV pair.
  // If the list is null, create one with a new pair in it.
  //
  public static VectorOf setPair(VectorOf theList, final String theName, final Object theValue)
  {
    if ( theList == null )
    {
      theList = new VectorOf(1);
      theList.add( new NVPair(theName, theValue) );
    }
    else
    {
      // Only the first pair with this name is updated.
      NVPair aPair = findPair(theList, theName);
      if ( aPair == null )
      {
        theList.add( new NVPair(theName, theValue) );
      }
      else
      {
        aPair.setValue(theValue);
      }
    }

    return theList;
  }

  public boolean equals(final Object theObject)
  {
    if ( theObject == this )
      return true;

    if ( theObject == null )
      return false;

    if ( !(theObject instanceof NVPair) )
      return false;

    NVPair that = (NVPair)theObject;

    // Both name and value must match; either may be null.
    return BaseUtil.equals(getName(), that.getName()) &&
           BaseUtil.equals(getValue(), that.getValue());
  }

  @Override
  public int hashCode()
  {
    // Null parts count as zero. Swapped pairs collide, e.g. ("a","b") and ("b","a") give the same
    // hash.
    int result = 0;

    if ( itsName != null )
      result += itsName.hashCode();
    if ( itsValue != null )
      result += itsValue.hashCode();

    return result;
  }

  @Override
  public String toString()
  {
    String theValueString;

    // Strings are quoted, a null value prints as null, and other values print unquoted.
    if ( itsValue instanceof String )
        theValueString = BaseUtil.quotedString((String)itsValue);
    else if ( itsValue == null )
        theValueString = null;
    else
        theValueString = itsValue.toString();

    return "NVPair(" + BaseUtil.quotedString(itsName) + ", " + theValueString + ')';
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
      // The name is shared. The value is copied through Util.cloneNoThrow only when it is
      // Cloneable, otherwise it is shared too.
      NVPair _this=(NVPair)super.clone();
      if ( this.itsValue instanceof Cloneable )
          _this.itsValue=Util.cloneNoThrow(this.itsValue);
      return _this;
  }
}
