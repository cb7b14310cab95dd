/*
 * Implements the application-wide mutex as a PostgreSQL session-level advisory lock on one fixed
 * key, taken and released over the connection given to the constructor. Because the lock belongs
 * to that database session, release has to run on the same connection that acquired it.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.util.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class PostgresMutexImpl implements DatabaseMutex
{
    private static final Log LOG = Log.makeLog();

    private static final long LOCK_ID = 50159747054L;
    
    private final Connection connection;
    
    public PostgresMutexImpl( Connection connection )
    {
        this.connection = connection;
    }

    @Override
    public int tryAcquire() throws SQLException
    {
        try ( Statement statement = connection.createStatement() )
        {
            // pg_try_advisory_lock returns at once, true when this session now holds the key; true
            // maps to 1, while false or no row maps to -1.
            ResultSet result = statement.executeQuery( "SELECT pg_try_advisory_lock( " + LOCK_ID + " )" );
            if ( ! result.next() )
                return -1;
            
            return result.getBoolean( 1 ) ? 1 : -1;
        }
    }

    @Override
    public void release() throws SQLException
    {
        try ( Statement statement = connection.createStatement() )
        {
            // pg_advisory_unlock returns false when this session does not hold the lock; both
            // outcomes are only logged, never thrown.
            ResultSet result = statement.executeQuery( "SELECT pg_advisory_unlock( " + LOCK_ID + " )" );
            if ( result.next() )
            {
                if ( ! result.getBoolean( 1 ) )
                    LOG.info( "Failed to release database app mutex" );
                else
                    LOG.info( "Released database app mutex" );
            }
        }
    }

    @Override
    public PreparedStatement getKeepAliveStatement( int durationInSeconds ) throws SQLException
    {
        // A trivial query that returns immediately, which is why isKeepAliveStatementBlocking
        // reports false.
        return connection.prepareStatement( "SELECT 1" );
    }

    @Override
    public boolean isKeepAliveStatementBlocking()
    {
        return false;
    }
}
