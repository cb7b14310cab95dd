/*
 * Builds, reads, compares and writes the main PostgreSQL settings file as an ordered key-to-value
 * map. current() derives the wanted settings from the server config, and parse() reads an existing
 * file, tolerating '=' or whitespace separators, quoted values and trailing comments. update()
 * compares the two through map equality, logs per-key differences and writes the wanted settings
 * unless they already match or updates are suppressed.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThrowingPrintWriter;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class PostgresqlConf
{
    private static Log LOG = Log.makeLog();
    public static final String FILE_NAME = "postgresql.conf";
    private static final boolean ENABLE_STATEMENT_LOGGING = false;
    
    /**
     * Values are kept as they appear in the file, with quotes still on string values. Insertion
     * order decides write order, but Map equality ignores order, so reordering alone never causes
     * a rewrite.
     */
    private Map<String, String> values = new LinkedHashMap<String, String>();

    @Override
    public boolean equals( Object obj )
    {
        return obj == this || ( obj instanceof PostgresqlConf && this.values.equals( ((PostgresqlConf)obj).values ) );
    }
    @Override
    public int hashCode()
    {
        return values.hashCode();
    }
    public void log()
    {
        for ( Map.Entry<String, String> e : values.entrySet() )
        {
            LOG.info( "%s = %s", e.getKey(), e.getValue() );
        }
    }
    /**
     * Logs how this existing config would change to become other: keys only in other are added,
     * keys only here are removed, and shared keys with unequal values are modified. E.g. this
     * {a=1,b=2} against other {b=3,c=4} logs c = 4 added, a = 1 removed and b = 2 -> 3.
     */
    public void logDiffs( PostgresqlConf other )
    {
        Set<String> add = CollectionUtil.subtract( other.values.keySet(), values.keySet() );
        if ( !add.isEmpty() )
        {
            LOG.info( "Adding..." );
            for ( String key : add )
            {
                LOG.info( "%s = %s", key, other.values.get( key ) );
            }
        }
        
        Set<String> remove = CollectionUtil.subtract( values.keySet(), other.values.keySet() );
        if ( !remove.isEmpty() )
        {
            LOG.info( "Removing..." );
            for ( String key : remove )
            {
                LOG.info( "%s = %s", key, values.get( key ) );
            }
        }

        Set<String> modify = CollectionUtil.intersection( values.keySet(), other.values.keySet() );
        // Removing through the iterator drops shared keys whose values are equal, leaving only the
        // changed keys in modify.
        Iterator<String> it = modify.iterator();
        while ( it.hasNext() )
        {
            String key = it.next();
            if ( values.get( key ).equals( other.values.get( key ) ) )
            {
                it.remove();
            }
        }
        if ( !modify.isEmpty() )
        {
            LOG.info( "Modifying..." );
            for ( String key : modify )
            {
                LOG.info( "%s = %s -> %s", key, values.get( key ), other.values.get( key ) );
            }
        }        
    }    
    /**
     * Writes a dated comment line, which parse skips, then one 'key = value' line per entry in map
     * order.
     */
    public void write( File file ) throws IOException
    {
        LOG.info( "Writing new %s", file );
        try ( ThrowingPrintWriter pw = IoUtil.utf8PrintWriter( file ) )
        {
            pw.print( "# " );
            pw.print( file.getName() );
            pw.print( " automatically generated " );
            pw.println( new Date() );
            for ( Map.Entry<String, String> e : values.entrySet() )
            {
                pw.print( e.getKey() );
                pw.print( " = " );
                pw.println( e.getValue() );
            }
            pw.closeAndCheckError();
        }
    }
    /**
     * Builds the wanted settings. listen_addresses is wrapped in single quotes and max_connections
     * is stored as plain digits, matching how parse keeps quoted and unquoted values, so an
     * unchanged file parses back equal.
     */
    public static PostgresqlConf current( PssDatabaseServerConfig config )
    {
        PostgresqlConf conf = new PostgresqlConf();
        
        conf.values.put( "listen_addresses", "'" + config.listenAddresses + "'" );
        
        conf.values.put( "max_connections", "" + config.maxConnections );
        
        conf.values.put( "shared_buffers", OsUtil.getPgSharedBuffers() );

        conf.values.put( "datestyle", "'iso, dmy'" );
        conf.values.put( "default_text_search_config", "'pg_catalog.english'" );
        
        // Only a JUnit run gets these two extra keys, so test and normal configs differ in key
        // count.
        if ( OsUtil.RUNNING_IN_JUNIT )
        {
            // may lose data on power failure / crash, but much faster
            conf.values.put( "fsync", "false" );
            conf.values.put( "full_page_writes", "false" );
        }
        
        return conf;
    }
    /**
     * Parses lines of key and value separated by '=', whitespace or both. Lines that cannot be
     * parsed are skipped, most with a warning, so the result can lack keys the file has.
     */
    public static PostgresqlConf parse( File file ) throws IOException
    {
        try ( LineNumberReader reader = new LineNumberReader( IoUtil.utf8Reader( file ) ) )
        {
            PostgresqlConf conf = new PostgresqlConf();
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                line = line.trim();
                if ( line.isEmpty() || line.charAt( 0 ) == '#' )
                    continue; // skip blank lines and comments

                // Finds the end of the key. Since the line was trimmed, -1 means a single word
                // with nothing after it, skipped silently, and 0 happens only when the line starts
                // with '='.
                int i = StringUtil.indexOfAnyCharacter( line, "= \t" );
                if ( i == -1 )
                {
                    // no value -- skip line
                    continue;
                }
                else if ( i == 0 )
                {
                    // bare key -- skip line
                    LOG.warn( "%s: syntax error at line %s: bare key", file, reader.getLineNumber() );
                    continue;
                }
                
                // parse key
                boolean foundEq = line.charAt( i ) == '=';
                String key = line.substring( 0, i );
                line = line.substring( i + 1 );

                // move to value
                while ( StringUtil.indexOfAnyCharacter( line, foundEq ? " \t" : "= \t" ) == 0 )
                {
                    if ( !foundEq && line.charAt( 0 ) == '=' )
                        foundEq = true;
                    line = line.substring( 1 );
                }
                
                line = line.trim();
                if ( line.isEmpty() || line.charAt( 0 ) == '#' )
                {
                    // no value -- skip line
                    LOG.warn( "%s: syntax error at line %s: no value", file, reader.getLineNumber() );
                    continue;
                }
                
                // parse value
                String value;
                // A quoted value ends at the next single quote; the quotes stay part of the value
                // so it compares equal to the quoted values that current() builds.
                if ( line.charAt( 0 ) == '\'' )
                {
                    // string value
                    i = line.indexOf( '\'', 1 );
                    if ( i == -1 )
                    {
                        LOG.warn( "%s: syntax error at line %s: unterminated string value", file, reader.getLineNumber() );
                        // skip line
                        continue;
                    }
                    
                    // parse value (quotes included)
                    value = line.substring( 0, i + 1 );
                    line = line.substring( i + 1 );
                    
                    // check no other content (other than whitespace / comment)
                    i = line.indexOf( '#' );
                    if ( i != -1 )
                        line = line.substring( 0, i );
                    line = line.trim();
                    if ( ! line.isEmpty() )
                    {
                        LOG.warn( "%s: syntax error at line %s: trailing content after string value", file, reader.getLineNumber() );
                        // skip line
                        continue;
                    }
                }
                else
                {
                    // other value -- skip any trailing content (e.g. comments)
                    i = line.indexOf( '#' );
                    if ( i != -1 )
                        line = line.substring( 0, i );
                    value = line.trim();
                    if ( value.isEmpty() )
                    {
                        LOG.warn( "%s: syntax error at line %s: empty value", file, reader.getLineNumber() );
                        // skip line
                        continue;
                    }
                }
                
                // A repeated key keeps its first position in the map but takes the last value
                // read.
                conf.values.put( key, value );
            }

            return conf;
        }
    }    
    /**
     * Follows the same flow as the pg_hba update: an equal parse means no write, and a difference
     * logs per-key changes through logDiffs and is written unless suppressed. Without a check, the
     * suppression flag only adds a warning before the write.
     */
    public static void update( PssDatabaseServerConfig config, boolean checkExisting ) throws IOException
    {
        File file = new File( config.dbDir, FILE_NAME );
        
        PostgresqlConf current = current( config );
        if ( checkExisting && file.exists() )
        {
            PostgresqlConf existing = parse( file );
            if ( existing.equals( current ) )
                return; // no need to update
        
            LOG.info( "%s out of date ...", FILE_NAME );
            existing.logDiffs( current );

            if ( config.suppressConfigFileUpdates )
            {
                LOG.warn( "Config prevents update of %s", file );
                return;
            }
        }
        
        if ( config.suppressConfigFileUpdates )
        {
            LOG.warn( "Config prevents update of %s, but file has been overwritten anyway", file );
        }
        current.write( file );
    }
    /**
     * Parses the file named by the first argument and logs each setting; any failure is printed
     * rather than thrown.
     */
    public static void main( String[] args )
    {
        try
        {
            String fn = args[0];
            parse( new File( fn ) ).log();
        }
        catch ( Throwable e )
        {
            e.printStackTrace();
        }
    }
}
