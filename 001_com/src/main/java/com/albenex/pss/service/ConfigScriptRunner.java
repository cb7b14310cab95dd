/*
 * Runs a JavaScript configuration script in the nashorn engine and exposes this object to it as
 * _system. Through it the script can load further scripts, log, read and list files, call the
 * server's HTTP API and manage help files through the remote service. run() must be called first,
 * because it creates the engine that loadScript and loadUtilLibrary evaluate into. HTTP calls
 * resolve their path against the server's main web URI and carry an admin cookie that is fetched
 * once and then cached. Failures surface as ConfigScriptError, whose report rewrites stack frames
 * to point at script files and lines.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.albenex.pss.util.json.Transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.rmi.RemoteException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.security.auth.login.LoginException;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.PathRequestContent;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

public class ConfigScriptRunner {

    private static final Log LOG = Log.makeLog();

    /**
     * Created lazily under the class lock in getScriptEngine and shared by every runner.
     */
    private static ScriptEngineManager SCRIPT_ENGINE_MANAGER;
    private static String              SCRIPT_ENGINE_NAME    = "nashorn";

    private static final Transport   TRANSPORT        = new Transport();

    private final URI                  baseUri;
    private final File                 scriptFile;
    private final File                 scriptsDir;
    private final HttpClient           client;
    private final PssServerRemote      serverRemote;
    private final Map<String, String>  argsMap;

    /**
     * Admin cookie cached by initCookie after the first successful fetch; it stays null if a fetch
     * fails, so the next request tries again.
     */
    private String                     cookie;

    /**
     * Set by run(); loadScript and loadUtilLibrary evaluate into it, so they only work once run()
     * has started.
     */
    private ScriptEngine engine;

    /**
     * Any failure getting the HTTP client or parsing the server URI is wrapped in a
     * RuntimeException, so construction either completes or throws.
     */
    public ConfigScriptRunner( File scriptFile, PssServerRemote serverRemote, String[] commandLineArgs ){

        this.scriptFile = scriptFile;
        this.scriptsDir = scriptFile.getParentFile();
        this.serverRemote = serverRemote;
        this.argsMap = parseArgs( commandLineArgs );

        try{
            this.client = HttpUtil.getHttpClient();
            this.baseUri = new URI( serverRemote.getMainWebUriStr() );
        }catch( Exception e ){
            throw new RuntimeException(e);
        }
    }

    /**
     * Splits each argument at its first '=': "env=prod=x" gives key "env" and value "prod=x",
     * while a bare "verbose" maps to itself. A repeated key throws, and the LinkedHashMap keeps
     * the arguments in the order given.
     */
    public static Map<String, String> parseArgs( String[] args ){

        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        for( String arg: args ){
            String key = arg;
            String value = arg;
            int index = arg.indexOf( "=" );
            if( index != -1 ){
                key = arg.substring( 0, index );
                value = arg.substring( index + 1 );
            }
            if( map.containsKey( key )){
                throw new RuntimeException("Duplicate key in command line args: " + key );
            }
            map.put( key, value );
        }
        return map;
    }

    public int run(){

        engine = getScriptEngine();

        // The helper functions defined next forward to this object, so it must be bound before
        // they are evaluated.
        engine.put( "_system", this );
        try{
            // log() copies the JavaScript arguments object into a real array so it can be passed
            // to log(Object[]).
            engine.eval( "function loadScript( path ) { _system.loadScript( path ); }\n"
                    + "function log() { _system.log( [].slice.call(arguments) ); }" );
        }catch( ScriptException sx ){
            LOG.error( "Error initialising config script runner: " + sx.getMessage() );
            return 1;
        }

        try{
            Object scriptResult = engine.eval( "load( '" + scriptFile.toPath().toUri() + "');");
            // The value of the script's last evaluated statement becomes the exit code: null gives
            // 0, an Integer such as 3 gives 3, and any other value, e.g. a String, gives 1.
            int result = scriptResult == null ? 0
                       : scriptResult instanceof Integer ? ((Integer)scriptResult).intValue()
                       : 1;
            LOG.info( "Script completed with result: %s", result );
            return result;
        }catch( ScriptException sx ){
            LOG.error( "Error: %s", fixConfigScriptName( sx.getMessage() ) );
        }catch( ConfigScriptError x ){
            // Every failure path logs and falls through to return 1; ConfigScriptError is logged
            // through toString so that its frame report is shown.
            LOG.error( "Error: %s", fixConfigScriptName( x.toString() ) );
        }catch( Throwable x ){
            LOG.error( "Error running script: \"" + fixConfigScriptName( ObjectUtil.orElse(x.getMessage(), x.getClass().getName() )) + "\"" );
        }
        return 1;
    }

    /**
     * Engine messages name evaluated code "<eval>"; replacing that with the script file's name
     * makes errors point at the real script.
     */
    private String fixConfigScriptName( String msg ){
        if( msg != null ){
            msg = msg.replace("<eval>", scriptFile.getName() );
        }
        return msg;
    }

    /**
     * Synchronized so concurrent callers create the shared manager only once. When no engine by
     * that name is found, it logs the engines that are available and throws an Error.
     */
    protected static synchronized ScriptEngine getScriptEngine(){

        if( SCRIPT_ENGINE_MANAGER == null ){
            SCRIPT_ENGINE_MANAGER = new ScriptEngineManager();
        }
        ScriptEngine engine = SCRIPT_ENGINE_MANAGER.getEngineByName( SCRIPT_ENGINE_NAME );
        if( engine == null ){
            LOG.error( "Cannot create scripting engine '%s'", SCRIPT_ENGINE_NAME );
            LOG.error( "Available script engines: %s", SCRIPT_ENGINE_MANAGER.getEngineFactories().stream().map( (f) -> f.getEngineName()+" v"+f.getEngineVersion()+" ("+f.getLanguageName()+")").collect(Collectors.joining(",")));
            throw new Error( "Cannot create scripting engine." );
        }
        return engine;
    }

    /**
     * The name "Util", in any case, loads the bundled utilities library instead of a file. Other
     * paths resolve through parsePath, relative to the scripts directory, and must name an
     * existing regular file. The loaded script's result is returned, and any failure is wrapped in
     * ConfigScriptError.
     */
    public Object loadScript( String pathStr ){

        if( "Util".equalsIgnoreCase( pathStr )){
            return loadUtilLibrary();
        }

        Path path = parsePath( pathStr );
        File file = path.toFile();
        if( file.isFile() ){
            try{
                return engine.eval( "load( '" + path.toUri() + "');" );
            }catch( Throwable e ){
                throw new ConfigScriptError("Error loading script file " + path, e, null );
            }
        }else{
            throw new ConfigScriptError("Can't load script "+path, null, null );
        }
    }

    private Object loadUtilLibrary(){

        LOG.info( "Loading ConfigScript utilities library" );
        // Turns the package name into a resource path, giving
        // classpath:com/albenex/pss/service/config-script-utilities.js, which is passed to the
        // engine's load().
        String path = "classpath:" + ConfigScriptRunner.class.getPackage().getName().replace( '.', '/' ) + "/config-script-utilities.js";
        try{
            return engine.eval( "load( '" + path + "');" );
        }catch( Throwable e ){
            throw new ConfigScriptError( "Error loading util library from path:"+path, e, null );
        }
    }

    /**
     * Arguments are joined with single spaces, e.g. log('a', 'b') logs "SCRIPT> a b".
     */
    public void log( Object[] args ){
        LOG.info( "SCRIPT> %s", StringUtil.join( args, " " ) );
    }

    /**
     * Lets a script abort with a message by throwing ConfigScriptError.
     */
    public void fail( String msg ){
        throw new ConfigScriptError(msg, new Error(msg), null );
    }

    public String getServerUri(){
        return baseUri.toString();
    }

    /**
     * Fetches the admin cookie on first use; returns null when that fetch failed with a remote or
     * login error.
     */
    public String getAuthenticationCookie(){
        return initCookie();
    }


    public String getScriptFile(){
        return scriptFile.getAbsolutePath();
    }

    public String getScriptDir(){
        return scriptsDir.getAbsolutePath();
    }

    /**
     * Returns the parsed command-line map as JSON for the script to parse into an object.
     */
    public String getCommandLineArgs(){
        return toJson( argsMap );
    }

    /**
     * Lists only the directory's direct entries, with no recursion, and matches the glob against
     * each entry's file name, so "*.json" finds a.json but never sub/b.json. A null directory
     * means the scripts directory. Returns a JSON array of absolute paths.
     */
    public String listFiles( String directory, String wildcardPattern ){

        Path scriptsPath = parsePath( directory );
        LOG.trace( "findFiles in: "+scriptsPath.toAbsolutePath().toString() + " matching '"+wildcardPattern+"'");

        List<String> matches;
        try{
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher( "glob:"+wildcardPattern );
            try( Stream<Path> stream = Files.list(scriptsPath)){
            matches = stream.filter((p)->{
                return matcher.matches( p.getFileName() );
                }).map( (p)->p.toAbsolutePath().toString() ).collect( Collectors.toList() );
            }
        }catch( IOException iox ){
            throw new ConfigScriptError( "Error finding files matching '" + wildcardPattern + "' in directory '" + scriptsPath + "'", iox, null );
        }

        return toJson( matches );
    }

    public ConfigScriptResponse apiGet( String path ){
        return doApiRequest( HttpMethod.GET, path, null, "application/json", null );
    }

    public ConfigScriptResponse apiPut( String path, String json ){
        return apiPutOrPost( HttpMethod.PUT, path, json );
    }

    public ConfigScriptResponse apiPutFile( String uploadPath, String sourcePathStr, String mediaType ){
        return apiPutOrPostFile( HttpMethod.PUT, uploadPath, sourcePathStr, mediaType );
    }

    public ConfigScriptResponse apiPost( String path, String json ){
        return apiPutOrPost( HttpMethod.POST, path, json );
    }
    public ConfigScriptResponse apiPostFile( String uploadPath, String sourcePathStr, String mediaType ){
        return apiPutOrPostFile( HttpMethod.POST, uploadPath, sourcePathStr, mediaType );
    }

    /**
     * A null json sends the request with no body; otherwise the text goes as UTF-8
     * application/json.
     */
    private ConfigScriptResponse apiPutOrPost( HttpMethod method, String path, String json ){

        StringRequestContent cp = json == null ? null : new StringRequestContent( "application/json", json, StandardCharsets.UTF_8 );
        return doApiRequest( method, path, cp, null, null );
    }

    /**
     * Checks existence and file type first so the script gets a precise error. A null mediaType is
     * guessed from the file suffix, and the file is streamed as the request body.
     */
    public ConfigScriptResponse apiPutOrPostFile( HttpMethod method, String uploadPath, String sourcePathStr, String mediaType ){

        File sourceFile = parsePath( sourcePathStr ).toFile();

        LOG.trace( method+" file: "+sourceFile.getAbsolutePath() );

        if( !sourceFile.exists() ){
            throw new ConfigScriptError( "apiPutOrPostFile: cannot find source file:" + sourceFile.getAbsolutePath(), null, null );
        }
        if( !sourceFile.isFile() ){
            throw new ConfigScriptError( "apiPutOrPostFile: source file is not a file:"+ sourceFile.getAbsolutePath(), null, null );
        }

        Request.Content cp;

        try{
            if( mediaType == null ){
                mediaType = guessMediaType( sourceFile.getName() );
            }
            cp = new PathRequestContent( mediaType, sourceFile.toPath() );
        }
        catch( IOException iox ){
        throw new ConfigScriptError( "apiPutOrPostFile: could not load source file:" + sourceFile.getAbsolutePath(), iox, null );
        }
        return doApiRequest( method, uploadPath, cp, mediaType, null );
    }

    public ConfigScriptResponse apiDelete( String path ){
        return doApiRequest( HttpMethod.DELETE, path, null, null, null );
    }

    /**
     * Posts only metadata, the file's name and byte size, not its content; File.length() reports 0
     * for a missing file, and no existence check is made here.
     */
    public ConfigScriptResponse apiCreateAttachmentRecord( String path, String sourcePathStr ){

        File sourceFile = parsePath( sourcePathStr ).toFile();
        AttachedFileUploadMetadataAdto adto = new AttachedFileUploadMetadataAdto();
        adto.fileName = sourceFile.getName();
        adto.size = sourceFile.length();
        return apiPost( path, toJson( adto ) );
    }

    /**
     * Matching is case-insensitive on the suffix that FileUtil.getSuffix returns: "setup.JS" and
     * "data.json" both give application/json and "a.xml" gives application/xml, while any other
     * suffix or none gives application/octet-stream.
     */
    private String guessMediaType( String filename ){

        String suffix = FileUtil.getSuffix(filename, '.');
        if( suffix != null ){
            switch( suffix.toUpperCase() ){
                case "XML":  return "application/xml";
                case "JS":
                case "JSON": return "application/json";
                case "YAML": return "application/octet-stream";
            }
        }
        return "application/octet-stream";
    }


    /**
     * Makes the same existence and type checks as apiPutOrPostFile, then returns the whole file
     * decoded as UTF-8.
     */
    public String readFile( String sourcePathStr ){

        File sourceFile = parsePath( sourcePathStr ).toFile();

        LOG.info( "Reading file: "+sourceFile.getAbsolutePath() );

        if( !sourceFile.exists() ){
            throw new ConfigScriptError( "readFile: cannot find source file:" + sourceFile.getAbsolutePath(), null, null );
        }
        if( !sourceFile.isFile() ){
            throw new ConfigScriptError( "readFile: source file is not a file:"+ sourceFile.getAbsolutePath(), null, null );
        }

        try{
            return IoUtil.readUtf8File(sourceFile);
        }
        catch( IOException iox ){
            throw new ConfigScriptError( "readFile: could not load source file:" + sourceFile.getAbsolutePath(), iox, null );
        }

    }

    /**
     * Passes the open stream to the remote service, wrapped in RemoteInputStreamImpl, along with
     * the file's name and length. Try-with-resources closes the file once the call returns or
     * throws, and every failure, remote ones included, becomes ConfigScriptError.
     */
    public void uploadHelpFile( String locale, String sourcePath ){

        Path helpFilePath = parsePath( sourcePath );
        File helpFile = helpFilePath.toFile();
        if( !helpFile.isFile() ){
            throw new ConfigScriptError( "uploadHelpFile: could not find source file:"+ helpFile.getAbsolutePath(), null, null );
        }

        try( FileInputStream fis = new FileInputStream( helpFile )){
            serverRemote.uploadHelpFile( new PssServiceAuditSession(), locale, helpFile.getName(), helpFile.length(), new RemoteInputStreamImpl(fis) );
        }
        catch( Throwable t ){
            throw new ConfigScriptError( "uploadHelpFile: Error uploading help file '" + helpFilePath + "' for locale '" + locale + "'", t, null );
        }
    }

    /**
     * Any failure of the remote delete is wrapped in ConfigScriptError naming the locale.
     */
    public void deleteHelpFile( String locale ){
        LOG.info( "deleteHelpFile('%s')", locale );
        try{
            serverRemote.deleteHelpFile( new PssServiceAuditSession(), locale );
        }
        catch( Throwable t ){
            throw new ConfigScriptError( "Error deleting help file for locale '" + locale + "'", t, null );
        }
    }

    /**
     * If pathStr is an absolute path then just use that,
     * If relative then assume a relative path off the scripts directory.
     * A null pathStr gives the scripts directory itself.
     */
    private Path parsePath( String pathStr ){

        // Example: with scripts directory /opt/cfg, "data/a.json" becomes /opt/cfg/data/a.json,
        // while "/tmp/a.json" is kept as is.
        Path path;
        if( pathStr == null ){
            path = scriptsDir.toPath();
        }
        else{
            path = Path.of( pathStr );
            if( !path.isAbsolute() ){
                path = Path.of( scriptsDir.toPath().toAbsolutePath().toString(), pathStr );
            }
        }
        return path;
    }

    private ConfigScriptResponse doApiRequest( HttpMethod method, String path, Request.Content provider, String contentType, HttpFields headers ){

        URI uri = baseUri;
        try{
            if( uri != null ){
                if( StringUtil.isNotEmpty(path) ){
                    uri = uri.resolve( path );
                }
            }
            else{
                uri = new URI( path );
            }
        }catch( URISyntaxException e ){
            throw new ConfigScriptError( "Invalid url path '" + path + "'", e, null );
        }

        // Redirects are not followed, so a 3xx reply falls outside 200-299 and is reported as an
        // error below.
        Request request = client.newRequest( uri )
                .timeout( 0, TimeUnit.SECONDS )
                .idleTimeout( 0, TimeUnit.SECONDS )
                .method( method )
                .followRedirects( false );

        // The cookie is fetched here on the first request and reused for all later ones.
        request.headers( (h) -> h.add( HttpHeader.COOKIE, initCookie() ));
        if( headers != null ){
            request.headers( (h)->h.add( headers ));
        }

        if( provider != null ){
            request.body( provider  );
            if( LOG.doTrace() ){
                LOG.trace( method.asString() + " : " + path + " : " + provider );
            }
        }
        try{
            ContentResponse response = request.send();
            ConfigScriptResponse parsedResponse = ConfigScriptResponse.init( response );
            // Any status outside 200-299 throws, carrying the parsed response so the error report
            // includes the status and a shortened body.
            if( response.getStatus() < 200 || response.getStatus() >= 300 ){
                throw new ConfigScriptError("Bad response status: "+response.getStatus(), null, parsedResponse );
            }
            return parsedResponse;
        }catch( InterruptedException | TimeoutException | ExecutionException e ){
            throw new ConfigScriptError( "Error sending request: " + e.getMessage(), e, null );
        }
    }

    /**
     * Get the authentication cookie or create it if not created yet.
     */
    private String initCookie(){

        // Remote and login errors are logged and leave cookie null, so null is returned and a
        // later call retries; any other Throwable is logged and rethrown.
        if( cookie == null ){
            try{
                cookie = serverRemote.createAdminCookie( new PssServiceAuditSession() );
            }catch( RemoteException e ){
                LOG.error( e, "Error creating admin cookie" );
            }catch( LoginException e ){
                LOG.error( e, "Error trying to login in to retrieve admin cookie" );
            }
            catch( Throwable t ){
                LOG.error( t, "Error trying to retrieve admin cookie" );
                throw t;
            }
        }
        return cookie;
    }


    /**
     * Packs with the Transport's VERSION; a TransportException becomes a ConfigScriptError without
     * a cause.
     */
    private String toJson( Object o ){
        try{
        return TRANSPORT.pack( o, Transport.VERSION );
        }
        catch( Transport.TransportException e ){
            throw new ConfigScriptError( "Error converting result to json", null, null );
        }
    }

    /**
     * Error subclass used for every script-facing failure. It is an inner class because its report
     * reads the runner's scriptFile. The report is built once in the constructor and returned by
     * toString.
     */
    public final class ConfigScriptError extends Error {

        static final long     serialVersionUID = 1L;
        public final String   message;
        public final ConfigScriptResponse response;
        public final String   report;

        public ConfigScriptError( String msg, Throwable srcError, ConfigScriptResponse response ){
            super( msg, srcError );
            this.message = msg;
            this.response = response;
            this.report = buildReport( this, response );
        }

        /**
         * Starts with the message, adds the response if there is one, then appends one "at name
         * (file.js:line)" line per JavaScript frame, e.g. "at script (setup.js:12)" for top-level
         * code. It stops at the first non-JavaScript frame after a JavaScript one. Errors while
         * building are logged, and the report built so far is returned.
         */
        private String buildReport( Throwable t, ConfigScriptResponse response ){
            String report = null;
            try{
                report = t.getMessage();

                if( response != null ){
                    report += "\n\tResponse: " + response;
                }

                // Use the javascript source name instead of the line number inside the java class instrumentation of the javascript
                boolean foundJs = false;
                for( StackTraceElement ste: t.getStackTrace() ){

                    String fileName = ste.getFileName();

                    // Frames of evaluated code are named "<eval>"; they are attributed to the main
                    // script file.
                    if( "<eval>".equals( fileName )){
                        fileName = scriptFile.getName();
                    }

                    // Java frames before the first JavaScript frame are skipped, and only the base
                    // name of the script path is shown.
                    if( fileName != null && fileName.endsWith( "js" ) ){
                        foundJs = true;
                        String methodNamePart = ste.getMethodName() == null || ste.getMethodName().equals( ":program" ) ? "script" : ste.getMethodName();
                        fileName = new File( fileName ).getName();
                        report += "\n\tat " + methodNamePart + " (" + fileName + ":" + ste.getLineNumber() + ")";
                    }else if( foundJs ){
                        // only report until we find the first non-js stack frame
                        break;
                    }
                }
            }catch( Throwable x ){
                LOG.error( x, "Error generating error report." );
            }
            return report;
        }

        @Override
        public String toString(){
            return report != null ? report : super.toString();
        }

    }

    /**
     * Immutable snapshot of a reply, made of status, media type and body text, returned to scripts
     * by the api methods.
     */
    public static final class ConfigScriptResponse {

        public final int    status;
        public final String content;
        public final String mediaType;

        private ConfigScriptResponse( int status, String mediaType, String content ){
            this.status = status;
            this.mediaType = mediaType;
            this.content = content;
        }

        /**
         * Exact string match only, so any other media type value returns false.
         */
        public boolean isJson(){
            return "application/json".equals( mediaType );
        }

        public static ConfigScriptResponse init( ContentResponse resp ){
            return new ConfigScriptResponse( resp.getStatus(), resp.getMediaType(), resp.getContentAsString() );
        }

        @Override
        public String toString(){
            // Content is cut with StringUtil.shorten to 100 so reports stay short; null content
            // prints as null without quotes.
            return String.format( "[Response status=%s, mediaType=%s, content=%s]", status, mediaType, content == null? "null" : "'"+StringUtil.shorten( content, 100)+"'");
        }
    }

}
