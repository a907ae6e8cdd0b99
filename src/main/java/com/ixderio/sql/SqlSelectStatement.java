/*
 * Builds a SELECT whose SQL text comes from the database type's SQL builder, using the parts a
 * subclass supplies in computeSelectParts. The prefix fields let a union add leading columns.
 */
package com.ixderio.sql;

import com.ixderio.APIException;

public abstract class SqlSelectStatement extends SqlSelectStatementBase implements ISqlSelectBuilder {

    protected String itsPrefixFields;
    
    public void setPrefixFields(String prefixFields) {
        itsPrefixFields = prefixFields;
    }
    
    public String getPrefixFields() {
        return itsPrefixFields;
    }
    
    /**
     * This produces the prepared SQL statement. 
     */
    protected String buildSqlStatementString(DBType dbType) throws APIException {
        return dbType.fetchSqlBuilder().generateSelect(this);
    }

    public abstract void computeSelectParts(ISelectParts parts) throws APIException;
    
    /**
     * Rows are skipped by hand only when the builder cannot express an offset in SQL.
     */
    protected boolean doManualOffset(SqlConnection connection) throws APIException {
        return !connection.getDBType().fetchSqlBuilder().supportsOffset();
    }
}
