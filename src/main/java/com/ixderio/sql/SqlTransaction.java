/*
 * Runs a list of ISqlTx steps in list order on one connection as a single transaction, turning off
 * auto-commit first and committing only after the last step returns.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.BaseUtil;
import com.ixderio.InternalErrorException;
import com.ixderio.soapstation.plugin.inproc.ISqlTx;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class SqlTransaction extends SqlTxBase
{
    protected List<ISqlTx> itsStatements;

    /**
     * The list is stored as given, not copied.
     */
    public SqlTransaction(List<ISqlTx> stmts)
    {
        itsStatements = stmts;
    }

    public SqlTransaction(ISqlTx tx)
    {
        itsStatements = Collections.singletonList(tx);
    }

    @Override
    public void execute(SqlConnection c) throws SQLException, APIException
    {
        // With auto-commit off, changes from earlier steps stay uncommitted until the commit
        // below; for an empty list the loop is skipped and the commit runs at once.
        c.setAutoCommit(false);
        for (int i = 0, n = BaseUtil.size(itsStatements); i < n; i++) {
            final ISqlTx s = itsStatements.get(i);
            // API errors pass through unchanged, SQL errors are wrapped in SqlException and
            // anything else in InternalErrorException; each throw leaves the loop before commit is
            // reached.
            try {
                s.execute(c);
            } catch (APIException ae) {
                throw ae;
            } catch (SQLException se) {
                throw new SqlException(se);
            } catch (Exception e) {
                throw new InternalErrorException("Unexpected exception executing SQL transaction", e);
            }
        }
        c.commit();
    }
}
