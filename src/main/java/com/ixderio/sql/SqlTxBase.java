/*
 * Adapts the ISqlTx interface call to a typed SqlConnection method that subclasses implement,
 * passing API and SQL exceptions through and wrapping every other exception.
 */
package com.ixderio.sql;

import com.ixderio.APIException;
import com.ixderio.InternalErrorException;
import com.ixderio.soapstation.plugin.inproc.ISqlConnection;
import com.ixderio.soapstation.plugin.inproc.ISqlTx;

import java.sql.SQLException;

public abstract class SqlTxBase implements ISqlTx
{
    public final void execute(ISqlConnection cis) throws Exception
    {
        try {
            // The cast sits inside the try, so a connection that is not a SqlConnection raises
            // ClassCastException, which ends up wrapped in InternalErrorException.
            execute((SqlConnection) cis);
        } catch (APIException ae) {
            throw ae;
        } catch (SQLException se) {
            throw se;
        } catch (Exception e) {
            throw new InternalErrorException("Unexpected exception executing SQL transaction: ", e);
        }
    }

    public abstract void execute(SqlConnection c) throws SQLException, APIException;
}
