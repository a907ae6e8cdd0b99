/*
 * Builds a SELECT of the given columns from one table, with a WHERE clause made from parallel
 * arrays of fields and values. computeSelectParts writes the placeholders, and populate binds
 * values in the same order, so the two must stay in step. A null value becomes IS NULL with no
 * parameter. A List becomes IN with one placeholder per element. Any other value becomes =?. The
 * conditions are joined by AND, the default, or by OR.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public abstract class SqlSelectRecordFieldsStatement extends SqlSelectStatement {

    /**
     * When set, this replaces the SQL text as the cache key, so every instance given the same ID
     * reuses one prepared statement.
     */
    private Object itsUniqueID;
    private String itsTableName;
    private Record.SqlField[] itsSelectFields;
    private Record.SqlField[] itsWhereFields;
    /**
     * Its size drives both loops, so whereFields must have at least as many entries, matched by
     * position.
     */
    private List itsWhereValues;
    private String itsWhereOperator;
    
    public SqlSelectRecordFieldsStatement(Object uniqueID, String tableName, Record.SqlField[] selectFields, Record.SqlField[] whereFields, List whereValues) {
        this(uniqueID, tableName, selectFields, whereFields, whereValues, true);    // default to AND
    }
    
    public SqlSelectRecordFieldsStatement(Object uniqueID, String tableName, Record.SqlField[] selectFields, Record.SqlField[] whereFields, List whereValues, boolean andWhere) {
        itsUniqueID = uniqueID;
        itsTableName = tableName;
        itsSelectFields = selectFields;
        itsWhereFields = whereFields;
        itsWhereValues = whereValues;
        itsWhereOperator = andWhere ? " AND " : " OR ";
    }
    
    public String getTableName() {
        return itsTableName;
    }

    public Record.SqlField[] getSelectFields() {
        return itsSelectFields;
    }

    /**
     * A caller-supplied ID skips rebuilding the SQL string just to look up the cache.
     */
    public Object getPreparedStatementKey(DBType type) throws APIException {
        // Use itsUniqueID as object key to database prepared statement
        if (itsUniqueID != null) {
            return itsUniqueID;
        }
        // Unique ID not defined -- so use unique function in parent class
        return super.getPreparedStatementKey(type);
    }

    public void computeSelectParts(ISelectParts parts) throws APIException {
        // Words for Selection
        
        int size = BaseUtil.length(itsSelectFields);
        // The capacity is only a guess of about 15 characters per column name; the buffer grows as
        // needed.
        StringBuffer buf = new StringBuffer(size * 15);
        
        synchronized (buf) {
            for (int i=0; i < size; i++) {
                if (i > 0) {
                    buf.append(',');
                }
                buf.append(itsSelectFields[i].getName());
            }
            parts.setFields(buf.toString());
        }
        
        // Set From clause
        parts.setFromClause(itsTableName);
        
        // Build [Where] clause
        size = BaseUtil.size(itsWhereValues);
        // Example with fields a, b, c, values [null, [1,2], 5] and AND: this produces "a IS NULL
        // AND b IN (?,?) AND c=?".
        buf = new StringBuffer(size * 15);
        
        synchronized (buf) {
            for (int i=0; i < size; i++) {
                if (i > 0) {
                    buf.append(itsWhereOperator);
                }
    
                buf.append(itsWhereFields[i].getName());
                Object obj = itsWhereValues.get(i);
                
                if (obj == null) {
                    buf.append(" IS NULL");
                } else if (obj instanceof List) {
                    // Special case for "<name> IN (A,B,C)" clause
                    
                    // Get the number of elements in the list
                    int num = ((List) obj).size();
                    // An empty list breaks the rule of at least one element, but this is checked
                    // only when assertions are enabled.
                    if (num <= 0) {
                        assert(false) : "Expected at least one element in list";
                    }
                    
                    buf.append(" IN (");
                    for (int j=0; j < num; j++) {
                        if (j > 0) {
                            buf.append(",");
                        }
                        buf.append("?");
                    }
                    buf.append(")");
                } else {
                    // Otherwise just bind to "=?"
                    buf.append("=?");    
                }
            }
            
            // Set Where clause
            parts.setWhereClause(buf.toString());
        }
    }

    /**
     * Null values are skipped because IS NULL has no placeholder, which keeps the indexes matched
     * to the "?" marks. With the example values [null, [1,2], 5] starting at index 1, the values 1
     * and 2 are bound at 1 and 2, the 5 at 3, and the method returns 4.
     */
    protected int populate(SqlConnection connection, PreparedStatement pstmt, int index) throws SQLException, APIException {
        int numIn = BaseUtil.size(itsWhereValues);
        
        for (int i=0; i < numIn; i++) {
            Record.SqlField field = itsWhereFields[i];
            
            // An auto-increment primary key has its placeholder in the where clause like any
            // other field, so it is bound too.
            Object obj = itsWhereValues.get(i);
            if (obj != null) {
                if (obj instanceof List) {
                    // Special case to populate "IN" clause 
                    List list = (List) obj;
                    int size = BaseUtil.size(list);
                    for (int j=0; j < size; j++) {
                        field._setField(pstmt, index++, list.get(j));
                    }
                } else {
                    // Normal case
                    field._setField(pstmt, index++, itsWhereValues.get(i));
                }
            }
        }
        // The next unused index is returned so that a union can keep binding the following
        // branch's parameters.
        return index;
    }
}
