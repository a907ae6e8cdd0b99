/*
 * Holds labeled constants for the comparisons and sort directions a query can use. Unlike the
 * field types, these carry only a label and no JDBC code. Lookup by text goes through the
 * com.ixderio.Enum base class, keyed by this class.
 */
package com.ixderio.sql;

public class SqlOperator extends com.ixderio.Enum {

    private static final String XMLTYPE_XMLNS = "http://db.soapstation.ixderio.com";
    
    public static final String _GREATER_THAN_OR_EQUAL_TO = "GREATER_THAN_OR_EQUAL_TO";
    public static final String _LESS_THAN_OR_EQUAL_TO = "LESS_THAN_OR_EQUAL_TO";
    public static final String _EQUAL_TO = "EQUAL_TO";
    public static final String _CONTAINS = "CONTAINS";
    public static final String _DOES_NOT_CONTAIN = "DOES_NOT_CONTAIN";
    public static final String _SORT_ASCENDING = "SORT_ASCENDING";
    public static final String _SORT_DESCENDING = "SORT_DESCENDING";

    public static final SqlOperator GREATER_THAN_OR_EQUAL_TO = new SqlOperator(_GREATER_THAN_OR_EQUAL_TO);
    public static final SqlOperator LESS_THAN_OR_EQUAL_TO = new SqlOperator(_LESS_THAN_OR_EQUAL_TO);
    public static final SqlOperator EQUAL_TO = new SqlOperator(_EQUAL_TO);
    public static final SqlOperator CONTAINS = new SqlOperator(_CONTAINS);
    public static final SqlOperator DOES_NOT_CONTAIN = new SqlOperator(_DOES_NOT_CONTAIN);
    public static final SqlOperator SORT_ASCENDING = new SqlOperator(_SORT_ASCENDING);
    public static final SqlOperator SORT_DESCENDING = new SqlOperator(_SORT_DESCENDING);

    /**
     * Protected, so new operators come from this class's constants or from a subclass; the label
     * is all the base class stores.
     */
    protected SqlOperator(String value) {
         super(value);
    }

    /**
     * Lookup is delegated to com.ixderio.Enum, keyed by this class.
     */
    public static SqlOperator fromValue(String value) throws IllegalStateException {
        return com.ixderio.Enum.fromValue(SqlOperator.class, value);
    }

    /**
     * Same delegation as fromValue, using the base class's string-based lookup.
     * IllegalStateException is unchecked, so callers are not forced to catch it.
     */
    public static SqlOperator fromString(String value) throws IllegalStateException {
        return com.ixderio.Enum.fromString(SqlOperator.class, value);
    }
}
