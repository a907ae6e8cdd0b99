/*
 * Builds SQL query strings for several database dialects. generateSelect wraps the dialect's
 * DBType and the caller's ISqlSelectBuilder in a SelectParts, lets the builder fill in the clause
 * strings through computeSelectParts, then hands the parts to the dialect's doBuildSelect. Each
 * select writes SELECT, DISTINCT, the fields, FROM, WHERE, GROUP BY and ORDER BY in that order,
 * and the subclasses add a row limit as LIMIT/OFFSET, TOP or a ROWNUM wrapper. Queries for a
 * sequence's current value go through buildSequenceCurValSelect, which only the overriding
 * dialects can answer.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;

public class SqlBuilder {
    /**
     * Assigned only through setDBType and passed on to every SelectParts; getMaxResults
     * dereferences it whenever a positive limit is asked for.
     */
    protected DBType itsDBType;

    protected SqlBuilder() {
    }

    public DBType getDBType() {
        return itsDBType;
    }

    void setDBType(DBType dbType) {
        itsDBType = dbType;
    }

    /**
     * Returns true if this database supports 'max records' in a query.
     */
    public boolean supportsMaxRecords() {
        return false;
    }

    /**
     * Returns true if this database supports 'offset' in a query.
     */
    public boolean supportsOffset() {
        return false;
    }

    /**
     * The parts must be filled by computeSelectParts before doBuildSelect reads them, since the
     * builder is the only source of the fields, FROM and optional clauses.
     */
    public String generateSelect(ISqlSelectBuilder builder) throws APIException {
        SelectParts parts = new SelectParts(itsDBType, builder);
        builder.computeSelectParts(parts);
        StringBuffer buffer = new StringBuffer(1024);

        String result;
        synchronized (buffer) {
            doBuildSelect(buffer, parts);
            result = buffer.toString();
        }

        return result;
    }

    /**
     * The default implementation builds a plain SELECT query. Other SQL dialects
     * need to override this method to modify the query to achieve "Max records".
     */
    protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {
        buffer.append("SELECT ");
        if (parts.getDistinct())
            buffer.append("DISTINCT ");

        parts.writeFields(buffer);

        buffer.append(" FROM ");
        parts.writeFromClause(buffer);

        addWhereClause(buffer, parts);

        addGroupByClause(buffer, parts);

        addOrderByClause(buffer, parts);
    }

    public boolean supportsSeqCurVal() {
        return false;
    }

    /**
     * Builds a "SELECT Seq.currval" query
     */
    public String buildSequenceCurValSelect(String klass) {
        StringBuffer buffer = new StringBuffer(1024);
        String result;

        synchronized (buffer) {
            doBuildSequenceCurValSelect(buffer, klass);
            result = buffer.toString();
        }

        return result;
    }

    /**
     * Dialects without sequence support leave this in place, so buildSequenceCurValSelect throws a
     * NullPointerException for them; check supportsSeqCurVal first.
     */
    protected void doBuildSequenceCurValSelect(StringBuffer buffer, String klass) {
        throw new NullPointerException("Not supported.");
    }

    /**
     * The condition is wrapped in parentheses; the return value tells whether a WHERE was written,
     * and the clause is skipped when BaseUtil.isBlank reports it blank.
     */
    protected boolean addWhereClause(StringBuffer buffer, SelectParts parts) {
        if (parts.hasWhereClause()) {
            buffer.append(" WHERE (");
            parts.writeWhereClause(buffer);
            buffer.append(") ");
            return true;
        }
        return false;
    }

    protected boolean addOrderByClause(StringBuffer buffer, SelectParts parts) {
        if (parts.hasOrderByClause()) {
            buffer.append(" ORDER BY ");
            parts.writeOrderByClause(buffer);
            return true;
        }
        return false;
    }

    protected boolean addGroupByClause(StringBuffer buffer, SelectParts parts) {
        if (parts.hasGroupByClause()) {
            buffer.append(" GROUP BY ");
            parts.writeGroupByClause(buffer);
            return true;
        }
        return false;
    }

    /**
     * Holds the clause strings the builder computes and forwards DISTINCT, offset, limit and
     * prefix fields straight to that builder, so those values are read live at each call.
     */
    public static class SelectParts implements ISqlSelectBuilder.ISelectParts {
        protected DBType itsDBType;
        protected ISqlSelectBuilder itsBuilder;

        protected long itsOffSet;
        protected String itsFields;
        protected String itsFromClause;
        protected String itsWhereClause;
        protected String itsOrderByClause;
        protected String itsGroupByClause;

        protected SelectParts(DBType dbType,
                ISqlSelectBuilder builder) {
            itsDBType = dbType;
            itsBuilder = builder;
        }

        public DBType getDBType() {
            return itsDBType;
        }

        public String getWhereClause() {
            return itsWhereClause;
        }

        public void setFields(String clause) {
            itsFields = clause;
        }

        public void setFromClause(String clause) {
            itsFromClause = clause;
        }

        public void setWhereClause(String clause) {
            itsWhereClause = clause;
        }

        public void setOrderByClause(String clause) {
            itsOrderByClause = clause;
        }

        public void setGroupByClause(String clause) {
            itsGroupByClause = clause;
        }

        public int getOffset() {
            return itsBuilder.getOffset();
        }

        /**
         * A limit of zero or less means no limit and is returned unchanged. For a dialect without
         * offset support, a limit of 10 with an offset of 20 becomes 30, and the first 20 rows are
         * left for the caller to drop; a negative offset is clamped to 0 so it never shrinks the
         * limit.
         */
        public int getMaxResults() {
            int maxResults = itsBuilder.getMaxResults();
            // A dialect that can't skip rows in SQL has them skipped by hand, so its limit covers
            // them too.
            if (maxResults > 0 && !itsDBType.fetchSqlBuilder().supportsOffset())
                maxResults += Math.max(itsBuilder.getOffset(), 0);
            return maxResults;
        }

        public boolean getDistinct() {
            return itsBuilder.getDistinct();
        }

        /**
         * The prefix is appended directly before the fields with no separator, so any spacing must
         * be part of the prefix itself.
         */
        public void writeFields(StringBuffer buffer) {
            String prefixFields = itsBuilder.getPrefixFields();
            if (prefixFields != null)
                buffer.append(prefixFields);
            buffer.append(itsFields);
        }

        public void writeFromClause(StringBuffer buffer) {
            buffer.append(itsFromClause);
        }

        public void writeWhereClause(StringBuffer buffer) {
            buffer.append(itsWhereClause);
        }

        public void writeOrderByClause(StringBuffer buffer) {
            buffer.append(itsOrderByClause);
        }

        public void writeGroupByClause(StringBuffer buffer) {
            buffer.append(itsGroupByClause);
        }

        public boolean hasWhereClause() {
            return !BaseUtil.isBlank(itsWhereClause);
        }

        public boolean hasOrderByClause() {
            return !BaseUtil.isBlank(itsOrderByClause);
        }

        public boolean hasGroupByClause() {
            return !BaseUtil.isBlank(itsGroupByClause);
        }

    }

    /**
     * Supports both LIMIT and OFFSET, so getMaxResults passes the limit through unchanged: limit
     * 10 and offset 20 give "... LIMIT 10 OFFSET 20".
     */
    static class Postgres extends SqlBuilder {
        public Postgres() {
        }

        @Override
        public boolean supportsMaxRecords() {
            return true;
        }

        @Override
        public boolean supportsOffset() {
            return true;
        }

        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {
            super.doBuildSelect(buffer, parts);

            // Both clauses come after ORDER BY from the base query, and each is left out when its
            // value is zero or less.
            int maxResults = parts.getMaxResults();

            if (maxResults > 0) {
                buffer.append(" LIMIT ");
                buffer.append(maxResults);
            }

            int offset = parts.getOffset();
            if (offset > 0) {
                buffer.append(" OFFSET ");
                buffer.append(offset);
            }
        }

        @Override
        public boolean supportsSeqCurVal() {
            return true;
        }

        @Override
        protected void doBuildSequenceCurValSelect(StringBuffer buffer, String klass) {
            // The sequence is named after the given class name with "_sq" appended.
            buffer.append("SELECT currval('");
            buffer.append(klass);
            buffer.append("_sq')");
        }
    }

    /**
     * Has no offset support, so any offset is folded into the TOP count by getMaxResults and no
     * OFFSET is written.
     */
    static class MSSqlServer extends SqlBuilder {
        public MSSqlServer() {
        }

        @Override
        public boolean supportsMaxRecords() {
            return true;
        }

        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {
            buffer.append("SELECT ");

            if (parts.getDistinct())
                buffer.append("DISTINCT ");

            int maxResults = parts.getMaxResults();
            // TOP must follow DISTINCT and precede the field list; the trailing space keeps the
            // count apart from the first field.
            if (maxResults > 0) {
                buffer.append(" TOP ");
                buffer.append(maxResults);
                buffer.append(' ');
            }

            parts.writeFields(buffer);

            buffer.append(" FROM ");
            parts.writeFromClause(buffer);

            addWhereClause(buffer, parts);

            addGroupByClause(buffer, parts);

            addOrderByClause(buffer, parts);
        }
    }

    /**
     * Without offset support the limit again includes the offset, and it is enforced by wrapping
     * the whole query and filtering on ROWNUM outside it.
     */
    static class Oracle extends SqlBuilder {

        public Oracle() {
        }

        @Override
        public boolean supportsMaxRecords() {
            return true;
        }

        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {
            int row_1 = 1;
            int row_num = -1;
            boolean bIndirect = false;
            int max_results = parts.getMaxResults();

            if (max_results > 0) {
                // ROWNUM starts at 1 and the filter is a strict "<", so a limit of 10 gives
                // row_num 11 and "ROWNUM < 11" keeps rows 1 to 10.
                row_num = row_1 + max_results;
            }

            // Limiting the rows requires wrapping the query so ROWNUM applies after ordering
            bIndirect = row_num >= 1;

            if (bIndirect) {
                buffer.append("SELECT * FROM (");
            }

            buffer.append(" SELECT ");

            if (parts.getDistinct())
                buffer.append("DISTINCT ");

            parts.writeFields(buffer);

            buffer.append(" FROM ");
            parts.writeFromClause(buffer);

            addWhereClause(buffer, parts);

            addGroupByClause(buffer, parts);

            addOrderByClause(buffer, parts);

            // The closing parenthesis ends the inner query, so the outer WHERE filters the rows
            // after the inner ORDER BY has sorted them.
            if (bIndirect) {
                buffer.append(") ");

                buffer.append("WHERE ");
                if (row_num >= 1) {
                    buffer.append(" ROWNUM < ");
                    buffer.append(row_num);
                }
            }
        }

        @Override
        public boolean supportsSeqCurVal() {
            return true;
        }

        @Override
        protected void doBuildSequenceCurValSelect(StringBuffer buffer, String klass) {
            buffer.append("SELECT ");
            buffer.append(klass);
            buffer.append("_sq.currval FROM dual");
        }
    }

    /**
     * Same LIMIT/OFFSET form as Postgres, with both clauses appended after the base query; it has
     * no sequence support.
     */
    static class MYSQL extends SqlBuilder {
        public MYSQL() {
        }

        @Override
        public boolean supportsMaxRecords() {
            return true;
        }

        @Override
        public boolean supportsOffset() {
            return true;
        }

        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {

            super.doBuildSelect(buffer, parts);

            int maxResults = parts.getMaxResults();

            if (maxResults > 0) {
                buffer.append(" LIMIT ");
                buffer.append(maxResults);
            }

            int offset = parts.getOffset();
            if (offset > 0) {
                buffer.append(" OFFSET ");
                buffer.append(offset);
            }
        }
    }

    /**
     * Keeps the base false for both limit and offset support, so the query is the plain base
     * SELECT with no row limit added.
     */
    static class DB2 extends SqlBuilder {

        public DB2() {
        }

        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {
            super.doBuildSelect(buffer, parts);
        }
    }

    static class OpenEdge extends SqlBuilder {

        public OpenEdge() {
        }

        @Override
        public boolean supportsMaxRecords() {
            return true;
        }

        /**
         * Like MSSqlServer, the TOP count goes after DISTINCT and before the fields, and includes
         * any offset because offset is unsupported.
         */
        @Override
        protected void doBuildSelect(StringBuffer buffer, SelectParts parts) {

            int maxResults = parts.getMaxResults();

            buffer.append("SELECT ");

            if (parts.getDistinct())
                buffer.append("DISTINCT ");
            if (maxResults > 0) {
                buffer.append("TOP ").append(maxResults).append(" ");
            }

            parts.writeFields(buffer);

            buffer.append(" FROM ");
            parts.writeFromClause(buffer);

            addWhereClause(buffer, parts);

            addGroupByClause(buffer, parts);

            addOrderByClause(buffer, parts);
        }

        @Override
        public boolean supportsSeqCurVal() {
            return true;
        }

        @Override
        protected void doBuildSequenceCurValSelect(StringBuffer buffer, String klass) {
            // The sequence name gets a "pub." prefix and "_sq" suffix, and is read through a query
            // on the system table sysprogress.syscalctable.
            buffer.append("SELECT pub.").append(klass);
            buffer.append("_sq.CURRVAL FROM sysprogress.syscalctable"); //$NON-NLS-1$
        }

    }

    static class Derby extends SqlBuilder {

        public Derby() {
        }

        @Override
        public boolean supportsSeqCurVal() {
            return true;
        }

        @Override
        protected void doBuildSequenceCurValSelect(StringBuffer buffer, String klass) {
            // The class name is ignored; IDENTITY_VAL_LOCAL() returns the last identity value
            // generated in the session rather than a named sequence.
            buffer.append("values IDENTITY_VAL_LOCAL()"); //$NON-NLS-1$
        }

    }

}
