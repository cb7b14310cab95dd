/*
 * Holds entries for a PostgreSQL password file, one host:port:database:username:password line
 * each, writes them out and reads such a file back. An instance starts from given entries or a
 * single password and grows through addEntry. write emits a dated comment line that parse skips.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThrowingPrintWriter;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class PgPassConf
{
    private static Log LOG = Log.makeLog();

    /**
     * Kept in insertion order, which is the order in which write emits the lines.
     */
    private List<Entry> entries = new ArrayList<Entry>();
    
    public PgPassConf( Entry ...entries )
    {
        for ( Entry entry : entries )
            addEntry( entry );
    }
    public PgPassConf( String password )
    {
        this( new Entry( password ) );
    }
    public void addEntry( Entry entry )
    {
        entries.add( entry );
    }
    /**
     * Read-only view; callers add entries through addEntry.
     */
    public List<Entry> getEntries()
    {
        return Collections.unmodifiableList( entries );
    }

    public static class Entry
    {
        private String host;
        private String port;
        private String database;
        private String username;
        private String password;
        
        public Entry( String host, String port, String database, String username, String password )
        {
            this.host = host;
            this.port = port;
            this.database = database;
            this.username = username;
            this.password = password;
        }
        
        /**
         * Wildcards every match field, so the password applies to any host, port, database and
         * user.
         */
        public Entry( String password )
        {
            this( "*", "*", "*", "*", password );
        }
        
        @Override
        public String toString()
        {
            // Joined with ':' in the same column order that parse splits back into the constructor
            // arguments.
            return host + ":" + port + ":" + database + ":" + username + ":" + password;
        }
        
        public String getPassword()
        {
            return password;
        }
    }
    
    public void write( File file ) throws IOException
    {
        LOG.info( "Writing new %s", file );
        try ( ThrowingPrintWriter pw = IoUtil.utf8PrintWriter( file ) )
        {
            pw.print( "# " );
            pw.print( file.getName() );
            pw.print( " automatically generated " );
            pw.println( new Date() );
            for ( Entry entry : entries )
                pw.println( entry );
            pw.closeAndCheckError();
        }
    }

    public static PgPassConf parse( File file ) throws IOException
    {
        try ( LineNumberReader reader = new LineNumberReader( IoUtil.utf8Reader( file ) ) )
        {
            PgPassConf conf = new PgPassConf();
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                line = line.trim();
                if ( line.isEmpty() || line.charAt( 0 ) == '#' )
                    continue; // skip blank lines and comments
    
                // String.split drops trailing empty strings, so a line whose last field is empty
                // yields four fields and is skipped; a password containing ':' gives more than
                // five fields and is skipped too.
                String[] fields = line.split( ":" );
                if ( fields.length != 5 )
                {
                    LOG.warn( "%s: syntax error at line %s: wrong token count", file, reader.getLineNumber() );
                    continue;
                }
                    
                conf.addEntry( new Entry( fields[ 0 ], fields[ 1 ], fields[ 2 ], fields[ 3 ], fields[ 4 ] ) );
            }
            return conf;
        }
    }    
}
