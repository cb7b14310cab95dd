/*
 * Builds, reads, compares and writes the PostgreSQL host-based authentication file. current()
 * produces the wanted rule list from the server config and one auth method, and parse() rebuilds a
 * rule list from an existing file. update() compares the two through equals, where rule order,
 * fields and options all count, and writes the wanted rules when they differ or when no check is
 * asked for. Rules render themselves as whitespace-padded columns under RULES_HEADER, and the
 * parser reads that same whitespace-separated layout back.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThrowingPrintWriter;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.StringTokenizer;

public class PgHbaConf
{
    private static Log LOG = Log.makeLog();
    /**
     * Column header written above the rules; its widths line up with the padding in Rule.toString
     * (10, 10, 10 and 20, then 10 for the method when options follow).
     */
    private static final String RULES_HEADER = "# TYPE     DATABASE   USER       CIDR-ADDRESS         METHOD     OPTIONS";
    public static final String FILE_NAME = "pg_hba.conf";

    /**
     * Order matters: equals compares this list element by element, so the same rules in a
     * different order count as a different file and cause a rewrite.
     */
    private List<Rule> rules = new ArrayList<Rule>();

    /**
     * Constant names are written out and parsed back verbatim as the method column, so valueOf in
     * parse accepts only these exact lowercase spellings.
     */
    public enum Method
    {
        trust, reject,
        md5, password, gss, sspi, krb5, ident, peer,
        ldap,
        radius,
        cert,
        pam;
    }

    /**
     * Used verbatim like Method; local is the only type without an address column.
     */
    private enum ConnectionType
    {
        local, host, hostssl, hostnossl;
    }

    private static class Rule
    {
        private ConnectionType connectionType;
        private String database;
        private String user;
        private String cidrAddress; // may be null for local connectionType
        private Method method;
        /**
         * Never null, so equals, hashCode and toString can use it directly; an empty list means
         * the rule has no options.
         */
        private List<Option> options = new ArrayList<Option>();

        public Rule( ConnectionType connectionType, String database, String user, String cidrAddress, Method method, List<Option> options )
        {
            // check that cidrAddress is null exactly when local
            assert( connectionType == ConnectionType.local ) == ( cidrAddress == null ); 
            
            // The assert above only runs when assertions are enabled; otherwise a mismatched type
            // and address are stored as given.
            this.connectionType = connectionType;
            this.database = database;
            this.user = user;
            this.cidrAddress = cidrAddress;
            this.method = method;
            
            // The caller's list is copied into this rule's own list, so later changes to it do not
            // affect the rule; null means no options.
            if ( options != null )
                this.options.addAll( options );
        }
        public Rule( ConnectionType connectionType, String database, String user, String cidrAddress, Method method )
        {
            this( connectionType, database, user, cidrAddress, method, null );
        }
        /**
         * Field-by-field equality: cidrAddress may be null and goes through Objects.equals, while
         * database and user are dereferenced and must be non-null; options compare as an ordered
         * list.
         */
        @Override
        public boolean equals( Object obj )
        {
            if ( obj == this )
                return true;
            if ( ! ( obj instanceof Rule ) )
                return false;
            Rule r = ( Rule )obj;
            return connectionType == r.connectionType &&
                    database.equals( r.database ) &&
                    user.equals( r.user ) &&
                    Objects.equals( cidrAddress, r.cidrAddress ) &&
                    method == r.method &&
                    Objects.equals( options, r.options );
        }
        /**
         * Built from the same fields as equals, so equal rules hash alike.
         */
        @Override
        public int hashCode()
        {
            return Objects.hash( connectionType, database, user, cidrAddress, method, options );
        }
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append( String.format( "%-10s %-10s %-10s %-20s ", 
                                      connectionType, database, user, ( cidrAddress == null ? "" : cidrAddress ) ) );
            // Without options the method ends the line unpadded, e.g. a loopback rule ends in
            // 'md5'; with options the method is padded to ten characters, followed by a space and
            // each 'key=value' pair.
            if ( options.isEmpty() )
            {
                sb.append( method );
            }
            else
            {
                sb.append( String.format( "%-10s", method ) );
                for ( Option option : options )
                {
                    sb.append( ' ' );
                    sb.append( option );
                }
            }
            return sb.toString();
        }
    }
    
    /**
     * One key=value pair after the method column; when built by parse, both parts are non-empty.
     */
    private static class Option
    {
        private String key;
        private String value;
        
        public Option( String key, String value )
        {
            this.key = key;
            this.value = value;
        }
        @Override
        public boolean equals( Object obj )
        {
            if ( obj == this )
                return true;
            if ( ! ( obj instanceof Option ) )
                return false;
            Option o = ( Option )obj;
            // Both key and value are dereferenced here, so an Option must hold non-null parts to
            // be compared.
            return key.equals( o.key ) &&
                    value.equals( o.value );
        }
        @Override
        public int hashCode()
        {
            return Objects.hash( key, value );
        }
        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }
        
    /**
     * Two files match when their rule lists are equal in the same order; update relies on this to
     * decide whether to rewrite.
     */
    @Override
    public boolean equals( Object obj )
    {
        return obj == this || ( obj instanceof PgHbaConf && this.rules.equals( ((PgHbaConf)obj).rules ) );
    }
    @Override
    public int hashCode()
    {
        return rules.hashCode();
    }
    /**
     * Logs the header and every rule in the same layout that write uses, so logged output lines up
     * with the file.
     */
    public void log()
    {
        LOG.info( "%s", RULES_HEADER );
        for ( Rule rule : rules )
            LOG.info( "%s", rule );
    }    
    /**
     * Overwrites the file with a dated comment line, the header and one line per rule; parse skips
     * comment lines, so the date never affects equality.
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
            pw.println( RULES_HEADER );
            for ( Rule rule : rules )
                pw.println( rule );
            pw.closeAndCheckError();
        }
    }
    public static PgHbaConf current( PssDatabaseServerConfig config, Method auth )
    {
        PgHbaConf conf = new PgHbaConf();

        if ( OsUtil.unixDomainSocketsSupported() )
        {
            // local unix socket (if supported)
            conf.rules.add( new Rule( ConnectionType.local, "all", "all", null, auth ) );
        }
        
        // localhost access (always supported)
        conf.rules.add( new Rule( ConnectionType.host, "all", "all", "127.0.0.1/32", auth ) );
        conf.rules.add( new Rule( ConnectionType.host, "all", "all", "::1/128", auth ) );

        // additional address access (if configured)
        if ( config.additionalAcceptAddresses != null )
        {
            // Each comma-separated piece becomes one host rule exactly as written, without
            // trimming.
            for ( String cidrAddress : config.additionalAcceptAddresses.split( "," ) )
            {
                conf.rules.add( new Rule( ConnectionType.host, "all", "all", cidrAddress, auth ) );
            }
        }
        
        return conf;
    }
    /**
     * Reads rules back from a file. A line that fails to parse is logged with its line number and
     * left out, so the result can hold fewer rules than the file and then differs from current().
     */
    public static PgHbaConf parse( File file ) throws IOException
    {
        try ( LineNumberReader reader = new LineNumberReader( IoUtil.utf8Reader( file ) ) )
        {
            PgHbaConf conf = new PgHbaConf();
            String line;
            // The label lets the option loop abandon the whole rule from inside the inner loop.
            lines:
            while ( ( line = reader.readLine() ) != null )
            {
                line = line.trim();
                if ( line.isEmpty() || line.charAt( 0 ) == '#' )
                    continue; // skip blank lines and comments

                // Fields are split on whitespace only; a token starting with '#' begins an inline
                // comment, so reaching one before the method counts as a missing token.
                StringTokenizer st = new StringTokenizer( line );
                try
                {
                    String token;
                    
                    // connectionType
                    token = st.nextToken();
                    if ( token.startsWith( "#" ) )
                        throw new NoSuchElementException();
                    // valueOf throws IllegalArgumentException for an unknown name, which the catch
                    // below logs as an invalid token.
                    ConnectionType conectionType = ConnectionType.valueOf( token );
                    
                    // database
                    String database = st.nextToken();
                    if ( database.startsWith( "#" ) )
                        throw new NoSuchElementException();
                    
                    // user
                    String user = st.nextToken();
                    if ( user.startsWith( "#" ) )
                        throw new NoSuchElementException();
                    
                    // cidrAddress (optional)
                    String cidrAddress;
                    // Local rules have no address column, so the next token is the method.
                    if ( conectionType == ConnectionType.local )
                    {
                        cidrAddress = null;
                    }
                    else
                    {
                        cidrAddress = st.nextToken();
                        if ( cidrAddress.startsWith( "#" ) )
                            throw new NoSuchElementException();
                    }
                    
                    // method
                    token = st.nextToken();
                    if ( token.startsWith( "#" ) )
                        throw new NoSuchElementException();
                    Method method = Method.valueOf( token );
                    
                    // options
                    List<Option> options = new ArrayList<Option>();
                    // Each remaining token must be key=value with a non-empty key and value. For
                    // 'a=b' the '=' sits at index 1 and passes; '=b' (index 0), 'a=' (index + 1
                    // equals the length) or a token with no '=' (index -1) drop the whole line.
                    while ( st.hasMoreTokens() )
                    {
                        String option = st.nextToken();
                        int i = option.indexOf( '=' );
                        if ( i <= 0 || i + 1 >= option.length() )
                        {
                            LOG.warn( "%s: syntax error at line %s: invalid option", file, reader.getLineNumber() );
                            // skip line (and hence rule)
                            continue lines;
                        }
                        String key = option.substring( 0, i );
                        String value = option.substring( i + 1 );
                        options.add( new Option( key, value ) );
                    }
                    
                    // Reached only once every field and option has parsed.
                    conf.rules.add( new Rule( conectionType, database, user, cidrAddress, method, options ) );
                }
                catch ( NoSuchElementException e )
                {
                    LOG.warn( "%s: syntax error at line %s: missing token", file, reader.getLineNumber() );
                }
                catch ( IllegalArgumentException e )
                {
                    LOG.warn( "%s: syntax error at line %s: invalid token", file, reader.getLineNumber() );
                }
            }

            return conf;
        }
    }    
    /**
     * Writes the wanted rules into dbDir. With checkExisting and an existing file, an equal parse
     * result means no write; a differing one logs both versions and is then written unless
     * suppressConfigFileUpdates is set.
     */
    public static void update( PssDatabaseServerConfig config, Method auth, boolean checkExisting ) throws IOException
    {
        File file = new File( config.dbDir, FILE_NAME );
        
        PgHbaConf current = current( config, auth );
        if ( checkExisting && file.exists() )
        {
            PgHbaConf existing = parse( file );
            if ( existing.equals( current ) )
                return; // no need to update
        
            LOG.info( "%s out of date ...", FILE_NAME );
            LOG.info( "existing ... " );
            existing.log();
            LOG.info( "current ... " );
            current.log();
            
            if ( config.suppressConfigFileUpdates )
            {
                LOG.warn( "Config prevents update of %s", file );
                return;
            }
        }
        
        // With suppression set, this is reached only when the existing file was not checked
        // (checkExisting false or no file); the write still happens, and the warning records that.
        if ( config.suppressConfigFileUpdates )
        {
            LOG.warn( "Config prevents update of %s, but file has been overwritten anyway", file );
        }
        current.write( file );
    }    
    /**
     * Parses the file named by the first argument and logs its rules; any failure, including a
     * missing argument, is printed rather than thrown.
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
