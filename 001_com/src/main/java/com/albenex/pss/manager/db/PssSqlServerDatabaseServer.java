/*
 * Connects the program to the SQL Server that the JDBC connection string in its settings names,
 * and starts the local SQL Server service first when the settings say the server is managed here.
 * initialise checks that the string is set, prepares the data folder and service if managed, then
 * proves the server is reachable with a test connection. The other lifecycle methods report no new
 * install and no upgrade to finish, and leave the server running.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.clientserver.ServerConnectionException.ConErr;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SQL Server that the program connects to with the JDBC connection string of its settings. When
 * the settings say the server is managed here, the local SQL Server service is started and given
 * its data folder first.
 */
public class PssSqlServerDatabaseServer implements PssDatabaseServer
{
    private static final Log LOG = Log.makeLog();

    /**
     * The key must start the string or follow a semicolon, in any letter case; the value runs to
     * the next semicolon, so ";Database= pss ;x=1" captures "pss ".
     */
    private static final Pattern DATABASE_NAME = Pattern.compile( "(?i)(?:^|;)\\s*(?:databaseName|database)\\s*=\\s*([^;]*)" );

    private final InitSettings initSettings;
    private final File dbDir;

    public PssSqlServerDatabaseServer( InitSettings initSettings, File dbDir )
    {
        this.initSettings = initSettings;
        this.dbDir = dbDir;
    }

    public static void testConnection( String connectionString ) throws SQLException
    {
        try ( Connection connection = DriverManager.getConnection( connectionString ) )
        {
            // isValid waits at most 10 seconds; the connection is closed by the try block whether
            // or not it is valid.
            if ( !connection.isValid( 10 ) )
                throw new SQLException( "Connection to SQL Server is not valid" );
        }
    }

    /**
     * The database that a connection string names with databaseName= or database=, e.g.
     * "jdbc:sqlserver://db:1433;databaseName=pss;encrypt=false" gives "pss".
     */
    public static Optional<String> dbNameFromConnectionString( String connectionString )
    {
        if ( connectionString == null )
            return Optional.empty();
        Matcher m = DATABASE_NAME.matcher( connectionString );
        // Only the first matching key counts.
        return m.find() ? Optional.ofNullable( StringUtil.trimToNull( m.group( 1 ) ) ) : Optional.empty();
    }

    @Override
    public void initialise( String loadDataPath ) throws PssDbInitException, VersionUpgradeRequiredException, VersionUpgradeFailed
    {
        String connectionString = initSettings.getJdbcConnectionString();
        // A missing string is reported as VersionUpgradeFailed with SERVER_INIT_FAILED, not as
        // PssDbInitException.
        if ( StringUtil.isEmpty( connectionString ) )
            throw new VersionUpgradeFailed( ConErr.SERVER_INIT_FAILED, "No SQL Server connection string in the settings" );
        try
        {
            if ( initSettings.getDbManageServer() )
            {
                OsUtil.createSqlServerDataDirectory( dbDir );
                // The service is started only when it is not already active; a failed start ends
                // initialise before any connection is tried.
                if ( !OsUtil.isSqlServerActive() && !OsUtil.startSqlServer() )
                    throw new PssDbInitException( "Cannot start the SQL Server service" );
            }
            testConnection( connectionString );
            LOG.info( "Connected to SQL Server database %s", dbNameFromConnectionString( connectionString ).orElse( "(default)" ) );
        }
        catch ( IOException | SQLException e )
        {
            throw new PssDbInitException( "Cannot reach SQL Server: " + e.getMessage(), e );
        }
        catch ( InterruptedException e )
        {
            // Restores the interrupt flag so callers further up still see the interruption.
            Thread.currentThread().interrupt();
            throw new PssDbInitException( "Interrupted starting SQL Server", e );
        }
    }

    /**
     * The server is shared or a system service, so it keeps running.
     */
    @Override
    public void stopServer()
    {
    }

    @Override
    public boolean isNewlyInstalled()
    {
        return false;
    }

    @Override
    public boolean requiredUpgradeFinalization()
    {
        return false;
    }

    @Override
    public void finalizeUpgrade( boolean reindexFailed )
    {
    }
}
