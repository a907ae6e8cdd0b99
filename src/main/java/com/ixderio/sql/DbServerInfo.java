package com.ixderio.sql;

import com.ixderio.NVPair;
import com.ixderio.TypedVector;

import java.io.Serializable;
import java.util.Collection;

/**
 * Type used for database server info.
 */
public class DbServerInfo implements Serializable, Cloneable {
  /**
   * Type-safe vector for <code>DbServerInfo</code> objects.
   */
  public static class VectorOf extends TypedVector<DbServerInfo> {
    public VectorOf() {
    }

    public VectorOf(int aCapacity) {
      super(aCapacity);
    }

    public VectorOf(Collection<? extends DbServerInfo> aCollection) {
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
    public DbServerInfo typedGet(int anIndex) {
      // The generic base lets this return get without a cast.
      return get(anIndex);
    }
  }

  // schema attributes

  protected String itsHost;

  /**
   * An Integer rather than an int, so the port can be left null.
   */
  protected Integer itsPort;

  protected String itsDatabaseName;

  protected NVPair.VectorOf itsAdditionalProperties;

  // accessors

  /** <code>host</code> property */
  public String getHost() {
    return itsHost;
  }

  /** sets <code>host</code> property */
  public void setHost(String anHost) {
    itsHost = anHost;
  }

  /** <code>port</code> property */
  public Integer getPort() {
    return itsPort;
  }

  /** sets <code>port</code> property */
  public void setPort(Integer aPort) {
    itsPort = aPort;
  }

  /** <code>databaseName</code> property */
  public String getDatabaseName() {
    return itsDatabaseName;
  }

  /** sets <code>databaseName</code> property */
  public void setDatabaseName(String aDatabaseName) {
    itsDatabaseName = aDatabaseName;
  }

  /** <code>additionalProperties</code> property */
  public NVPair.VectorOf getAdditionalProperties() {
    // Returns the stored vector itself, not a copy; changes through it change this object.
    return itsAdditionalProperties;
  }

  /** sets <code>additionalProperties</code> property */
  public void setAdditionalProperties(NVPair.VectorOf aAdditionalProperties) {
    // Keeps the vector as given, null included; later changes by the caller show through.
    itsAdditionalProperties = aAdditionalProperties;
  }

}
