package com.ixderio.sql;

import com.ixderio.TypedVector;

import java.util.Arrays;
import java.util.Collection;

/**
 * Enumeration class for database functionality types.
 * <p>
 * Values:
 * <ul>
 * <li> SERVER
 * <li> INTERMEDIARY
 * <li> AGENT
 * <li> OTHER
 * </ul>
 * 
 * @see com.ixderio.Enum
 */
public class DBFunctionalityType extends com.ixderio.Enum {
  /**
   * Type-safe vector for <code>DBFunctionalityType</code> objects.
   */
  public static class VectorOf extends TypedVector {
    public VectorOf() {
    }

    public VectorOf(int aCapacity) {
      super(aCapacity);
    }

    public VectorOf(Collection aCollection) {
      super(aCollection);
    }

    /**
     * Retrieve object from the collection.
     * 
     * @param anIndex
     *            Index of value to retrieve.
     * 
     * @return Object of the vector.
     */
    public DBFunctionalityType typedGet(int anIndex) {
      // Throws ClassCastException if an element of another type was added, since the base vector
      // is used without a type argument here.
      return (DBFunctionalityType) super.get(anIndex);
    }
  }

  /**
   * Enumeration Value: SERVER.
   */
  public static final String _SERVER = "SERVER";
  /**
   * Enumeration Value: INTERMEDIARY.
   */
  public static final String _INTERMEDIARY = "INTERMEDIARY";
  /**
   * Enumeration Value: AGENT.
   */
  public static final String _AGENT = "AGENT";
  /**
   * Enumeration Value: OTHER.
   */
  public static final String _OTHER = "OTHER";
  /**
   * Static singleton instance: SERVER.
   */
  public static final DBFunctionalityType SERVER = new DBFunctionalityType("SERVER", "Server", 3);
  /**
   * Static singleton instance: INTERMEDIARY.
   */
  public static final DBFunctionalityType INTERMEDIARY = new DBFunctionalityType("INTERMEDIARY", "Intermediary", 2);
  /**
   * Static singleton instance: AGENT.
   */
  public static final DBFunctionalityType AGENT = new DBFunctionalityType("AGENT", "Agent", 1);
  /**
   * Static singleton instance: OTHER.
   */
  public static final DBFunctionalityType OTHER = new DBFunctionalityType("OTHER", "Other", 0);

  /**
   * Statically sorted Vector containing all of the ordered DBFunctionalityType objects.
   */
  private static final DBFunctionalityType.VectorOf ALL_DB_FUNCTIONALITY_TYPES = new DBFunctionalityType.VectorOf(
      Arrays.asList(new DBFunctionalityType[] { DBFunctionalityType.SERVER,
          DBFunctionalityType.INTERMEDIARY,
          DBFunctionalityType.AGENT,
          DBFunctionalityType.OTHER }));

  private String itsName;
  /**
   * SERVER is 3, INTERMEDIARY 2, AGENT 1 and OTHER 0; equals and compareTo use only this value.
   */
  private int itsOrder;

  /**
   * Get the value of the name attribute.
   * 
   * @return value of name.
   */
  public String getName() {
    return itsName;
  }

  /**
   * <code>DBFunctionalityType</code> constructor.
   * 
   * @param aValue
   *            Enumeration value for the database functionality type.
   * @param aName
   *            Name of the database functionality type.
   * @param anOrder
   *            Order of the database functionality type.
   */
  protected DBFunctionalityType(String aValue, String aName, int anOrder) {
    super(aValue);
    itsName = aName;
    itsOrder = anOrder;
  }

  /**
   * Retrieve the ordering attribute value.
   * 
   * @return the order of the database functionality type.
   */
  public int getOrder() {
    return itsOrder;
  }

  /**
   * <code>DBFunctionalityType</code> ValueOf method.
   * 
   * @param aValue
   *            Enumeration value of the database functionality type.
   * 
   * @return Static singleton instance of DBFunctionalityType.
   */
  public static DBFunctionalityType fromValue(String aValue) {
    return com.ixderio.Enum.fromValue(DBFunctionalityType.class, aValue);
  }

  /**
   * <code>DBFunctionalityType</code> valueOf method.
   * 
   * @param anExpr
   *            Enumeration name of the database functionality type.
   * 
   * @return Static singleton instance of DBFunctionalityType.
   */
  public static DBFunctionalityType fromString(String anExpr) {
    return com.ixderio.Enum.fromString(DBFunctionalityType.class, anExpr);
  }

  /**
   * Static Vector accessor of all of the statically defined DBFunctionalityType objects.
   * 
   * @return Ordered vector of all of the DBFunctionalityType objects.
   */
  public static DBFunctionalityType.VectorOf getAllDbFunctionalityTypes() {
    // Returns the shared vector itself, listed from highest order to lowest (SERVER to OTHER), the
    // reverse of compareTo; a change made through it is seen by every caller.
    return ALL_DB_FUNCTIONALITY_TYPES;
  }

  /**
   * Compares the current DBFunctionalityType instance with the passed object to determine if they are equal.
   * 
   * @param anObject
   *            Object reference.
   * 
   * @return boolean result of equality.
   */
  public boolean equals(Object anObject) {
    if (!(anObject instanceof DBFunctionalityType)) {
      return false;
    }

    // Equality rests only on the order, so names and values are ignored.
    return (this.getOrder() == ((DBFunctionalityType) anObject).getOrder());
  }

  /**
   * Compares this object to the specified object.
   * 
   * @param anObject
   *            Object reference.
   * 
   * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
   * 
   * @throws ClassCastException
   *             if the specified object's type prevents it from being compared to this Object.
   */
  public int compareTo(Object anObject) throws ClassCastException {
    // Any other type, null included, returns -1 instead of throwing.
    if (!(anObject instanceof DBFunctionalityType)) {
      return -1;
    }

    return this.compareTo((DBFunctionalityType) anObject);
  }

  /**
   * Compares this object to the specified object.
   * 
   * @param anObject
   *            DBFunctionalityType instance to compare to.
   * 
   * @return a negative integer, zero, or a positive integer as this object is less than, equal to, or greater than the specified object.
   * 
   * @throws ClassCastException
   *             if the specified object's type prevents it from being compared to this Object.
   */
  public int compareTo(DBFunctionalityType anObject) throws ClassCastException {
    // Ascending by order, so OTHER sorts first and SERVER last; SERVER against AGENT gives 3 - 1 =
    // 2. Orders 0 to 3 can't overflow the subtraction.
    return itsOrder - anObject.itsOrder;
  }
}
