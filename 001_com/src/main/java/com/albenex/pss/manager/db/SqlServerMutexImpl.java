package com.albenex.pss.manager.db;

import com.albenex.pss.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The database mutex on SQL Server: an exclusive application lock owned by the session of the
 * connection, so it lasts until released or the connection closes.
 */
public class SqlServerMutexImpl implements DatabaseMutex
{
    private static final Log LOG = Log.makeLog();

    /**
     * Name of the application lock. Every process contending for this mutex must use the same
     * value.
     */
    private static final String LOCK_RESOURCE = "pss-app-mutex";

    /**
     * The lock belongs to this connection's session. The connection must stay open while the mutex
     * is held, and release must use the same connection.
     */
    private final Connection connection;

    public SqlServerMutexImpl( Connection connection )
    {
        this.connection = connection;
    }

    /**
     * sp_getapplock returns 0 or 1 when the lock was granted and a negative code otherwise; with
     * a timeout of 0 it does not wait for another holder.
     */
    @Override
    public int tryAcquire() throws SQLException
    {
        // SET NOCOUNT ON keeps row counts from coming before the SELECT's result set, so
        // executeQuery receives the return code.
        return callAppLockProcedure( "SET NOCOUNT ON; DECLARE @r int; EXEC @r = sp_getapplock @Resource = ?, "
                + "@LockMode = 'Exclusive', @LockOwner = 'Session', @LockTimeout = 0; SELECT @r" );
    }

    @Override
    public void release() throws SQLException
    {
        if ( callAppLockProcedure( "SET NOCOUNT ON; DECLARE @r int; EXEC @r = sp_releaseapplock @Resource = ?, "
                + "@LockOwner = 'Session'; SELECT @r" ) < 0 )
            LOG.info( "Failed to release database app mutex" );
        else
            LOG.info( "Released database app mutex" );
    }

    private int callAppLockProcedure( String sql ) throws SQLException
    {
        try ( PreparedStatement statement = connection.prepareStatement( sql ) )
        {
            statement.setString( 1, LOCK_RESOURCE );
            try ( ResultSet result = statement.executeQuery() )
            {
                // No row is reported as -1, which counts as refused.
                return result.next() ? result.getInt( 1 ) : -1;
            }
        }
    }

    /**
     * Waits on the server for the interval, so a lost connection shows up as a failed statement.
     */
    @Override
    public PreparedStatement getKeepAliveStatement( int durationInSeconds ) throws SQLException
    {
        // At least one second. For example, 3725 gives '01:02:05'.
        int secs = Math.max( 1, durationInSeconds );
        return connection.prepareStatement( String.format( "WAITFOR DELAY '%02d:%02d:%02d'", secs / 3600, secs / 60 % 60, secs % 60 ) );
    }

    @Override
    public boolean isKeepAliveStatementBlocking()
    {
        return true;
    }
}
