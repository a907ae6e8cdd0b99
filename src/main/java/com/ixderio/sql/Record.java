/*
 * Record holds a vector of string field values, and its nested SqlField types move single column
 * values between Java objects and JDBC. Values go in through prepared statement parameters
 * (_setField, _setNullField), go into updatable result sets (_updateField), and come back out of
 * result sets (_getField). Each subclass changes how one kind of column is bound or read: strings
 * (with length trimming and optional character streaming), integers, longs, doubles, timestamps
 * read as Date, and blobs passed as InputStream. A field's stored index is used only by the
 * overloads that take no index, so callers using those must set it first. SqlOperation pairs a
 * field with an operator and a string value.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.APIIOException;
import com.ixderio.BaseUtil;
import com.ixderio.Log;
import com.ixderio.VectorOfString;
import com.ixderio.catalog.ApplicationMessages;
import com.ixderio.catalog.SqlMessages;
import com.ixderio.config.BaseData;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;

public class Record implements Serializable
{
 // ........ public constants   ..............................................

  public static class VectorOf extends com.ixderio.TypedVector<Record>
  {
    public VectorOf() {}
    public VectorOf(final Collection<? extends Record> coll){super(coll);}
    public VectorOf(final int initialCapacity){super(initialCapacity);}
    public Record typedGet(final int index){return get(index);}
  }

  public static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";

  protected static String PK = "pk";
  /**
   * The array is built when the class loads, so it holds the "pk" name even if PK is changed
   * later. Its LongSqlField reads values back as Long and has index -1, so callers must pass the
   * index explicitly.
   */
  public static final SqlField[] WHERE_PK = new SqlField[] { new LongSqlField(null, PK) };

 // ........ private / protected members ......................................

  private VectorOfString itsFieldValues;


  public static class SqlField implements Serializable
  {
    // ........ public constants   ................................................
    public static class VectorOf extends com.ixderio.TypedVector<SqlField>
    {
      public VectorOf() {}
      public VectorOf(final Collection<? extends SqlField> coll){super(coll);}
      public VectorOf(final int initialCapacity){super(initialCapacity);}
      public SqlField typedGet(final int index){return get(index);}
    }

    public static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";

    public static final Class<?>[] DEPENDENCIES = new Class[]
                                                  {
                                                    StringSqlField.class,
                                                    BlobSqlField.class,
                                                  };

    // ........ private / protected members ......................................
    protected String   itsName;
    protected SqlFieldType itsType;
    /**
     * JDBC parameter index (1-based) used by the overloads that take no index. The two- and
     * three-argument constructors store whatever they are given, and the two-argument ones store
     * -1.
     */
    protected int itsIndex;

    public String getName() { return itsName; }
    public void setName(String a) { itsName = a;  }
    public SqlFieldType getType() { return itsType; }
    public void setType(SqlFieldType a) { itsType = a;  }
    public int getIndex() { return itsIndex; }
    public void setIndex(int a) { itsIndex = a;  }

    // ........ constructors .....................................................

    public SqlField() { } //default constructor

    /**
     * Class constructor
     * @param  name  field name
     */

    public SqlField (String name, SqlFieldType type )
    {
      this (name, type, -1 );
    }

    public SqlField (String name, SqlFieldType type, int index )
    {
      this.itsName = name;
      itsType = type;
      itsIndex = index;
    }

    // ........ public methods ...................................................

    /**
     * Set the SQL field to null
     * @param  s  statement (prepared or select cursor)
     */

    public void _setNullField(PreparedStatement s) throws SQLException, APIException
    {
      _setNullField(s, itsIndex);
    }

    public void _setNullField(PreparedStatement s, int index) throws SQLException, APIException
    {
      // The type code comes from itsType, so a field built with the default constructor and no
      // setType fails here with a NullPointerException.
      s.setNull(index,itsType.getCode());
    }

    /**
     * Copy a value into a SQL field
     * @param  s  statement (prepared or select cursor)
     * @param v :  value to copy to Sql field
     */

    public void _setField(PreparedStatement s, Object v) throws SQLException, APIException
    {
      _setField(s, itsIndex, v);
    }

    public void _setField(PreparedStatement s, int index, Object v) throws SQLException, APIException
    {
      _setField(s, index, v, null);
    }

    /**
     * The base implementation ignores dbType. Only BlobSqlField in this class changes its binding
     * per database.
     */
    public void _setField(PreparedStatement s, int index, Object v,
                          DBType dbType) throws SQLException, APIException
    {
      if ( v == null )
      {
        _setNullField( s, index  );
      }
      else
      {
        // Passing the field's type code lets the driver convert v to that SQL type instead of
        // inferring one from the Java class.
        s.setObject( index, v, itsType.getCode() );
      }
    }

    /**
     * Set the value of an updateable result set field
     * @param  rs  updateable ResultSet
     * @param v :  value to copy to update
     */

    public void _updateField (  ResultSet rs, Object v, int index   ) throws SQLException,APIException
    {
      if    ( v == null   )
        rs.updateNull       ( index  );
      else
      {
        // No type code is given here, so the driver picks the SQL type from v's Java class, unlike
        // _setField.
        rs.updateObject     ( index, v  );
      }
    }

    /**
     * Get the value of a SQL field
     * @param  rs  result set from a SELECT
     * @return v :  value from Sql Field
     */

    public Object _getField (  ResultSet rs, int index   ) throws SQLException,APIException
    {
      return rs.getObject( index );
    }

    /**
     * This is a two-argument comparison helper, not an override of Object.equals. StringSqlField
     * overrides it to compare values as they would be stored.
     */
    public boolean equals( Object o1, Object o2 ) throws SQLException, APIException
    {
      return BaseUtil.equals( o1, o2 );
    }

    public String toString()
    {
      return itsName;
    }

  } // end class SqlField

  public static class StringSqlField extends SqlField
  {
    // ........ public constants   ................................................

    public static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";

    // ........ private / protected members ......................................

    private static int STREAM_STRING_MIN_THRESHOLD;

    /**
     * Reads the streaming threshold once per JVM. When the property is unset, the default -1 turns
     * streaming off. If the read throws, the failure is logged and the field keeps its default 0,
     * so every non-empty string would be streamed.
     */
    static
    {
      try
      {
        STREAM_STRING_MIN_THRESHOLD = Integer.getInteger("com.ixderio.db.StreamStringMinThreshold", -1).intValue();
      }
      catch( Throwable t )
      {
        Log.log( ApplicationMessages.EXCEPTION, t );
      }
    }


    protected int itsLength; // default length of string
    protected String itsTable;

    public int getLength() { return itsLength; }
    public void setLength(int a) { itsLength = a;  }
    public String getTable() { return itsTable; }
    public void setTable(String a) { itsTable = a;  }

    public static StringSqlField create(   String table, String field, int len   )
    {
      return create         ( table,   field,   len,   -1 );
    }

    /**
     * A system property can override the length per table and field. For example, table "t" and
     * field "f" read "com.ixderio.soapstation.db.monitoring.t.f.len" and fall back to deft_len.
     */
    public static StringSqlField create(   String table, String field, int deft_len, int index   )
    {
      // the length may be overridden by a system property
      int len = BaseData.intValue(   Integer.getInteger( "com.ixderio.soapstation.db.monitoring."+table+"."+field+".len", deft_len )   );
      // Only logs when the property actually changed the length.
      if    ( len != deft_len   )
        Log.log( SqlMessages.TRUNCATING_FIELD, table, field, new Integer(deft_len), new Integer(len)   );

      return new StringSqlField(   table, field, len, index   );
    }

    // ........ constructors .....................................................

    public StringSqlField() { } //default constructor


    /**
     * Class constructor
     * @param  length default size of the field
     */

    public StringSqlField(String table, String name, int length)
    {
     this( table, name, length, -1 );
    }

    public StringSqlField(String table, String name, int length, int index )
    {
      super(name, SqlFieldType.STRING, index);
      itsLength = length;
      itsTable = table;
    }

    // ........ public methods ...................................................
    protected String trimString( String s, boolean log ) throws APIException
    {
      if( s == null ) // Check for null
        return null;
      if( itsLength > 0 && s.length() > itsLength ) // no limit when itsLength is not positive
      {
        // The untrimmed value is kept only for the truncation log message.
        String original = s;
        // This keeps itsLength characters: with itsLength 10, a 12-character value becomes 10
        // characters.
        s = s.substring( 0, itsLength ) ;
        // equals passes false so that comparisons never write truncation messages.
        if( log )
        {
          Log.log( SqlMessages.TRUNCATED_VAR, itsName, itsTable, original );
        }
      }
      return s;
    }


  // Overridden methods for String -> String
    public void _setField(PreparedStatement s, int index, Object v, DBType dbType) throws SQLException, APIException
    {
      String str_val;
      if ( v == null )
      {
        _setNullField( s, index );
        return;
      }

      // The value is trimmed before the threshold test, so the streaming decision uses the stored
      // length. A non-String value fails here with a ClassCastException.
      str_val = trimString( (String)v, true );

      // if STREAM_STRING_MIN_THRESHOLD = -1 it means that the system property has not been set
      if (STREAM_STRING_MIN_THRESHOLD != -1 && str_val.length() > STREAM_STRING_MIN_THRESHOLD )
      {
        // With the threshold property at 4000, a trimmed value of 4001 characters is streamed
        // through a StringReader, while one of 4000 characters goes to setString.
        s.setCharacterStream( index,
                              new StringReader( str_val ),
                              str_val.length() );
      }
      else
      {
        s.setString( index, str_val );
      }
    }

    public void _updateField ( ResultSet rs, Object v, int index   ) throws SQLException,APIException
    {
      if    ( v == null   )
      {
        // Null skips trimming and uses the base updateNull.
        super._updateField( rs, v, index   );
      }
      else
      {
        String str_val = trimString( (String)v, true );
        // Same trim-then-threshold rule as _setField, so inserts and updates store identical text.
        if (STREAM_STRING_MIN_THRESHOLD != -1 && str_val.length() > STREAM_STRING_MIN_THRESHOLD)
        {
          rs.updateCharacterStream(index, new StringReader(str_val), str_val.length() );
        }
        else
        {
          rs.updateString( index, str_val );
        }
      }
    }

    public Object _getField (  ResultSet rs, int index   ) throws SQLException,APIException
    {
      String str_val = rs.getString(index);
      if(rs.wasNull())
        return null;
      // wasNull makes a SQL NULL column come back as Java null rather than whatever the driver put
      // in str_val.
      return str_val;
    }

    // compare the values as they would be stored
    public boolean equals( Object o1, Object o2 ) throws SQLException, APIException
    {
      // A value longer than itsLength equals its stored prefix. With itsLength 3, "abcd" and "abc"
      // compare equal.
      return super.equals( trimString( (String)o1, false ), trimString( (String)o2, false ));
    }

  } // end class StringSqlField

  public static class IntegerSqlField extends SqlField
  {
    public IntegerSqlField(String table, String name)
    {
      // The table argument is not stored, and this constructor leaves the index at -1.
      super(name, SqlFieldType.NUMERIC);
    }

    // Overridden methods for int -> Integer
    public Object _getField(  ResultSet rs, int index   ) throws SQLException,APIException
    {
      int i = rs.getInt(index);
      // getInt returns 0 for SQL NULL, so wasNull is what tells a NULL column apart from a real 0.
      if( rs.wasNull() )     return null;
      return BaseUtil.IntegerValue( i );
    }
  } // end class IntegerSqlField

  public static class LongSqlField extends SqlField
  {
    public LongSqlField(  String table, String name   )
    {
      super(  name, SqlFieldType.NUMERIC  );
    }

    // Overridden methods for long -> Long
    public Object _getField(  ResultSet rs, int index   ) throws SQLException,APIException
    {
      long l = rs.getLong(  index  );
      // getLong returns 0 for SQL NULL, so wasNull separates NULL from 0.
      if( rs.wasNull() )     return null;
      return BaseUtil.LongValue( l );
    }
  } // end class LongSqlField

  public static class DoubleSqlField extends SqlField
  {
    public DoubleSqlField(  String table, String name   )
    {
      super(  name, SqlFieldType.NUMERIC  );
    }

    public Object _getField(  ResultSet rs, int index   ) throws SQLException,APIException
    {
      double d = rs.getDouble(  index  );
      // getDouble returns 0.0 for SQL NULL, so wasNull separates NULL from zero.
      if( rs.wasNull() )     return null;
      return new Double( d );
    }
  } // end class DoubleSqlField

  public static class DateSqlField extends SqlField
  {
    public DateSqlField(  String table, String name   )
    {
      super(  name, SqlFieldType.DATETIME  );
    }

    public Object _getField(  ResultSet rs, int index   ) throws SQLException,APIException
    {
      Timestamp addTime = rs.getTimestamp(   index   );
      if    ( addTime == null   )
        return null;

      // Converts to java.util.Date through milliseconds, so any nanosecond part of the Timestamp
      // beyond whole milliseconds is dropped.
      return new Date( addTime.getTime()  );
    }
  } // end class DateSqlField

  public static class BlobSqlField extends SqlField
  {
    public static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";


    public BlobSqlField() { } //default constructor

    public BlobSqlField( String name )
    {
      this( name, -1 );
    }

    public BlobSqlField(String name, int index )
    {
      super(  name, SqlFieldType.BLOB, index  );
    }

    public void _setField(PreparedStatement s, int index, Object v, DBType dbType) throws SQLException, APIException
    {
      InputStream ins;

      if( v == null )
      {
        _setNullField( s, index  );
        return;
      }

      try
      {
        // Callers must pass an InputStream. Any other non-null type fails with a
        // ClassCastException, which neither catch block handles.
        ins = (InputStream)v;
        if( dbType == DBType.DB_DB2 )
        {
          // DB2 gets the stream as a BLOB object
          s.setObject( index, ins, Types.BLOB );
        }
        else
        {
          // The length is taken from available(). For in-memory streams such as
          // ByteArrayInputStream, that equals the remaining byte count.
          s.setBinaryStream( index, ins, ins.available() );
        }
      }
      catch( IOException e )
      {
        // Both failure kinds are rewrapped so callers see the library's own exception types.
        throw new APIIOException( e );
      }
      catch( SQLException e )
      {
        throw new SqlException( e );
      }
    }
  } // end class BlobSqlField

  public static class SqlOperation implements Serializable
  {
    // ........ public constants   ................................................
    public static class VectorOf extends com.ixderio.TypedVector<SqlOperation>
    {
      public VectorOf() {}
      public VectorOf(final Collection<? extends SqlOperation> coll){super(coll);}
      public VectorOf(final int initialCapacity){super(initialCapacity);}
      public SqlOperation typedGet(final int index){return get(index);}
    }

    public static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";

    // ........ private / protected members ......................................
    private SqlField itsField;
    private String itsValue;
    private SqlOperator itsOperator;

    public SqlField getField() { return itsField; }
    public void setField(SqlField a) { itsField = a;  }
    public String getValue() { return itsValue; }
    public void setValue(String a) { itsValue = a;  }
    public SqlOperator getOperator() { return itsOperator; }
    public void setOperator(SqlOperator a) { itsOperator = a;  }

    // ........ constructors .....................................................

    public SqlOperation() { } //default constructor


    public SqlOperation( SqlField field, String value, SqlOperator operator )
    {
      itsField = field;
      itsValue = value;
      itsOperator = operator;
    }

    /**
     * Copies references only, so the copy and the original share the same SqlField instance.
     */
    public SqlOperation( SqlOperation that )
    {
      this.itsField = that.getField();
      this.itsValue = that.getValue();
      this.itsOperator = that.getOperator();
    }

    // ........ public methods ...................................................

    public String toString()
    {
      // Produces field name, operator and value separated by single spaces, for example "pk = 5";
      // null parts print as "null".
      StringBuffer b = new StringBuffer();
      synchronized( b )
      {
        b.append( itsField );
        b.append( ' ' );
        b.append( itsOperator );
        b.append( ' ' );
        b.append( itsValue );
        return b.toString();
      }
    }


  } // end class SqlOperation

  public com.ixderio.VectorOfString getFieldValues()
  {
    // Returns the stored vector itself, so changes made through it change this Record.
    return itsFieldValues;
  }

  public void setFieldValues(com.ixderio.VectorOfString a)
  {
    itsFieldValues = a;
  }

} // end class Record
