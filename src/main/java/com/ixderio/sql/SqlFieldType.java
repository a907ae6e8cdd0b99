/*
 * Defines the fixed set of column kinds, each pairing a text label with a java.sql.Types code that
 * getCode returns for JDBC binding. Lookup by label is left to the com.ixderio.Enum base class,
 * keyed by this class.
 */
package com.ixderio.sql;

import java.sql.Types;

public class SqlFieldType extends com.ixderio.Enum {

    private static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";
    
    public static final String _STRING = "STRING";
    public static final String _NUMERIC = "NUMERIC";
    public static final String _PK_AUTO_INC = "PK_AUTO_INC";
    public static final String _DATETIME = "DATETIME";
    public static final String _ENUMERATION = "ENUMERATION";
    public static final String _BLOB = "BLOB";

    public static final SqlFieldType STRING = new SqlFieldType(_STRING, Types.VARCHAR);
    /**
     * Shares Types.NUMERIC with NUMERIC, and ENUMERATION shares Types.VARCHAR with STRING, so only
     * the label tells these pairs apart.
     */
    public static final SqlFieldType PK_AUTO_INC = new SqlFieldType(_PK_AUTO_INC, Types.NUMERIC);
    public static final SqlFieldType NUMERIC = new SqlFieldType(_NUMERIC, Types.NUMERIC);
    public static final SqlFieldType DATETIME = new SqlFieldType(_DATETIME, Types.TIMESTAMP);
    public static final SqlFieldType ENUMERATION = new SqlFieldType(_ENUMERATION, Types.VARCHAR);
    public static final SqlFieldType BLOB = new SqlFieldType(_BLOB, Types.BLOB);

    private int itsCode;
    
    public int getCode() {
        return itsCode;
    }

    /**
     * The label goes to the Enum base for lookup, and the JDBC code is kept here for getCode.
     */
    protected SqlFieldType(String label, int code) {
        super(label);
        itsCode = code;
    }

    public static SqlFieldType fromValue(String value) {
        return com.ixderio.Enum.fromValue(SqlFieldType.class, value);
    }

    public static SqlFieldType fromString(String value) {
        return com.ixderio.Enum.fromString(SqlFieldType.class, value);
    }
}
