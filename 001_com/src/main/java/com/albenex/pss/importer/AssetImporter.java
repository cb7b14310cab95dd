/*
 * Uploads a directory of files to a server's import API from the command line and exits with a
 * numeric status code. `execute` parses the options, builds an HTTP client with digest
 * authentication and logs in, then either lists import profiles or runs an import. An import walks
 * the directory into file parts and splits them into one group of general files plus one group per
 * recovery-file pair. For each group it opens an import job, uploads every file against the job id
 * on a thread pool, then asks the server to run the job. Failures are turned into exit codes
 * through the shared `exit` methods.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.manager.webserver.api.dto.ImportProfileAdto;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.common.base.CharMatcher;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.DigestAuthentication;
import org.eclipse.jetty.client.util.MultiPartRequestContent;
import org.eclipse.jetty.client.util.PathRequestContent;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpMethod;

public class AssetImporter
{
    /**
     * Size of the thread pool for groups of general files; recovery groups always use a single
     * thread instead.
     */
    private static final int CONCURRENT_UPLOADS = 4; // Number of concurrent uploads

    private HttpClient httpClient;
    /**
     * Default target when no `-h` option is given; `getUriBase` replaces it when a host is
     * supplied.
     */
    private URI baseUri = URI.create ( "http://localhost:9080" );
    private boolean verbose = false;

    /**
     * Used for every request and response body, so field names in the request and response objects
     * must match what the web API expects.
     */
    private Gson gson = MetadataGsonBuilder.createWebApiGson ( true );

    static final String API_INIT = "/api/imports";
    static final String API_UPLOAD = "/api/imports/upload";
    // The synchronous "/api/imports/start" is retired: the server asks for "start-async".
    static final String API_IMPORT = "/api/imports/start-async";
    /**
     * Every path here is resolved against `baseUri`, so only the host part of `-h` matters for
     * where the API lives.
     */
    static final String API_LIST = "/api/import-profiles";

    // Errors - 0 success
    static final int ERROR_OPTIONS = 1;
    static final int ERROR_PROFILES = 2;
    static final int ERROR_INIT = 3;
    static final int ERROR_IMPORT_INIT = 4;
    static final int ERROR_IMPORT_UPLOAD = 5;
    static final int ERROR_IMPORT = 6;
    static final int ERROR_NO_FILES = 7;
    static final int ERROR_PROCESSING_FILES = 8;
    static final int ERROR_URL = 9;
    static final int ERROR_INVALID_PATH = 10;

    public static void main ( String[] args ) {
        AssetImporter assetImport = new AssetImporter ();
        assetImport.execute ( args );
    }

    /**
     * Runs after `processCli`, so `verbose` is already set and any later exit can print a stack
     * trace; `init` must succeed before either listing or importing, because both need the
     * logged-in `httpClient`.
     */
    void execute ( String... args ) {
        CommandLine cmd = processCli ( args );

        if ( cmd == null )
            return;

        try {
            init ( cmd.getOptionValue ( "h" ), cmd.getOptionValue ( "k" ), cmd.getOptionValue ( "s" ) );
        }
        catch ( Throwable e ) {
            exit ( ERROR_INIT, "Error initialising importer.", e );
        }

        try {
            // If `-l` and `-p` are both given, listing wins and no import is run.
            if ( cmd.hasOption ( "l" ) )
                listProfiles ();
            else
                runImport ( cmd.getOptionValue ( "i" ), cmd.hasOption ( "d" ), cmd.getOptionValue ( "p" ) );
        }
        catch ( AssertionError e ) {
            // Assertion failures are rethrown rather than converted into an exit code, so they
            // surface as an uncaught exception.
            throw new RuntimeException ( e );
        }
        catch ( Throwable e ) {
            exit ( -2, "Problem with importer.", e );
        }
    }

    /**
     * Returns null only when `exit` returns, because option errors go through `exit`, which
     * normally ends the process.
     */
    CommandLine processCli ( String... args ) {
        Option profile = Option.builder ( "p" )
                .longOpt ( "profile" )
                .desc ( "An import profile name" )
                .hasArg ()
                .argName ( "PROFILE_NAME" )
                .build ();

        Option importDir = Option.builder ( "i" )
                .longOpt ( "import" )
                .desc ( "The directory to import" )
                .hasArg ()
                .argName ( "IMPORT_DIR" )
                .build ();

        Option username = Option.builder ( "k" )
                .longOpt ( "key" )
                .desc ( "" )
                .hasArg ()
                .required ( true )
                .argName ( "KEY" )
                .build ();

        Option pass = Option.builder ( "s" )
                .longOpt ( "secret" )
                .desc ( "" )
                .hasArg ()
                .required ( true )
                .argName ( "SECRET" )
                .build ();

        Option host = Option.builder ( "h" )
                .longOpt ( "host" )
                .desc ( "VideoManager Host Uri" )
                .hasArg ()
                .argName ( "HOST" )
                .build ();

        // A flag with no argument; when set, file names are left out of the initial request so
        // that the server takes the files from the import directory itself.
        Option upload = Option.builder ( "d" )
                .longOpt ( "direct" )
                .desc ( "The server should attempt to import the files directly from IMPORT_DIR on the filesystem." )
                .argName ( "DIRECT" )
                .build ();

        Option list = Option.builder ( "l" )
                .longOpt ( "list" )
                .desc ( "List available profiles" )
                .argName ( "LIST" )
                .build ();

        Option vb = Option.builder ( "v" )
                .longOpt ( "verbose" )
                .desc ( "Verbose errors" )
                .argName ( "VERBOSE" )
                .build ();

        Options options = new Options ();
        options.addOption ( profile );
        options.addOption ( importDir );
        options.addOption ( username );
        options.addOption ( pass );
        options.addOption ( host );
        options.addOption ( upload );
        options.addOption ( list );
        options.addOption ( vb );

        CommandLine cmd = null;
        try {
            CommandLineParser parser = new DefaultParser ();
            cmd = parser.parse ( options, args );

            // Set before the extra checks below, so a usage error already honours `-v` when it
            // prints its exception.
            verbose = cmd.hasOption ( "v" );

            // Commons CLI cannot express these cross-option rules, so they are checked by hand:
            // either list mode, or a profile together with an import directory.
            if ( !cmd.hasOption ( "l" ) && !cmd.hasOption ( "p" ) ) {
                throw new IllegalArgumentException ( "Missing required option : PROFILE_NAME" );
            }

            if ( cmd.hasOption ( "p" ) && !cmd.hasOption ( "i" ) ) {
                throw new IllegalArgumentException ( "Missing required option : IMPORT_DIR" );
            }

            return cmd;
        }
        catch ( IllegalArgumentException | ParseException e ) {
            printUsage ( options );
            exit ( ERROR_OPTIONS, null, e );
        }

        return null;
    }

    void printUsage ( Options options ) {
        HelpFormatter usage = new HelpFormatter ();
        usage.setWidth ( 100 );
        usage.printHelp ( "AssetImport -i <IMPORT_DIR> [-d] -p <PROFILE_NAME> [-h <HOST>] -k <KEY> -s <SECRET>\n" +
                "AssetImport -l [-h <HOST>] -k <KEY> -s <SECRET>", options );
    }

    /**
     * Each group gets its own executor and its own import job on the server; one group failing
     * does not stop the rest, and the exit code is taken from the first failure.
     */
    void runImport ( String importDir, boolean directImport, String profileName )
            throws Throwable {
        if (importDir != null) {
            Path importPath = Paths.get(importDir);

            if (!Files.exists(importPath))
                exit(ERROR_INVALID_PATH, "Import path not found : " + importDir, null);
        } else {
            exit(ERROR_INVALID_PATH, "Import path not provided.", null);
            return;
        }

        List<FilePart> parts = new ArrayList<> ();
        buildPartsList ( Paths.get ( importDir ), parts );

        if (parts.isEmpty())
            exit (ERROR_NO_FILES, "No files to upload", null);

        List<List<FilePart>> groups = new ArrayList<> ();
        buildGroups(parts, groups);

        if ( groups.size () > 1)
            System.out.println ("Will upload files in "+groups.size ()+" groups.");

        int errorState = 0;

        for (List<FilePart> partsBlock : groups) {
            ExecutorService executorService = null;

            try {
                // `buildGroups` puts a recovery group's metadata file at index 0. A single thread
                // runs the tasks in submission order, so the metadata is uploaded before its data
                // file.
                FilePart filePart = partsBlock.get ( 0 );
                // If the first item is a recovery file, use 1 thread
                if ( filePart.fileType == PssFileType.PSS_RECOVERY_META || filePart.fileType == PssFileType.PSS_RECOVERY_DATA) {
                    executorService = Executors.newSingleThreadExecutor ();
                }
                else {
                    executorService = Executors.newFixedThreadPool ( CONCURRENT_UPLOADS );
                }

                doImport ( importDir, directImport, profileName, executorService, partsBlock );
            }
            catch ( ImportException e ) {
                System.out.println ( "Upload problem : " + e.getMessage () );
                // Keeps the code of the first failing group only, so later failures are printed
                // but never change the final exit status.
                if ( errorState == 0 )
                    errorState = e.errorState;
            }
            finally {
                if ( executorService != null )
                    executorService.shutdownNow ();
            }
        }

        if ( errorState != 0 )
            exit ( errorState );
    }

    /**
     * Recovery files are paired by their name without the extension: `a.x` and `a.y` share the key
     * `a`. General files form one group that is added first; recovery groups follow in `HashMap`
     * order, which is not defined.
     */
    private void buildGroups ( List<FilePart> parts, List<List<FilePart>> groups ) {
        List<FilePart> generalFiles = new ArrayList<> ();
        Map<String, List<FilePart>> recoveryMap = new HashMap<> ();

        for ( FilePart file : parts ) {
            String filename = file.location.getFileName ().toString ();

            if ( file.fileType == PssFileType.PSS_RECOVERY_META || file.fileType == PssFileType.PSS_RECOVERY_DATA ) {
                String recoveryId = FilenameUtils.removeExtension ( filename );
                List<FilePart> recList = recoveryMap.computeIfAbsent ( recoveryId, recoveryKey -> new ArrayList<> () );

                // The first file of a key is appended; after that, a data file is appended and a
                // metadata file is inserted at index 0. Whichever order the directory lists the
                // pair in, the metadata therefore ends up first.
                if ( recList.isEmpty () || file.fileType == PssFileType.PSS_RECOVERY_DATA )
                    recList.add ( file );
                else
                    // Put the recovery metadata file first in the pair
                    recList.add ( 0, file );
            }
            else {
                generalFiles.add ( file );
            }
        }

        if ( !generalFiles.isEmpty () )
            groups.add ( generalFiles );

        if ( !recoveryMap.isEmpty () ) {
            for ( List<FilePart> recoveryParts : recoveryMap.values () ) {
            	// A key with one file, or with three or more, is reported and left out of the
            	// import; only exact pairs become groups.
            	if (recoveryParts.size() != 2) {
            		FilePart part = recoveryParts.get ( 0 );
            		String filename = part.location.getFileName ().toString ();
            		System.out.println ("Expected pair of files for "+FilenameUtils.removeExtension ( filename )+". Not importing.");
            	} else {
            		groups.add ( recoveryParts );
            	}
            }

        }
    }

    /**
     * Follows a fixed order: create the job (`API_INIT`), upload each file with the returned job
     * id (`API_UPLOAD`), wait for every upload to finish, then start the job (`API_IMPORT`). Every
     * failure leaves as an `ImportException` that carries an exit code.
     */
    void doImport ( String importDir, boolean directImport, String profileName, ExecutorService executorService, List<FilePart> parts)
            throws ImportException {
        System.out.println ( "Files for import :" );
        parts.forEach ( filePart -> System.out.println ( "        " + filePart.location ) );
        System.out.println ();

        boolean upload = !directImport;

        try {
            Request.Content contentProvider = buildInitialRequest ( importDir, upload, profileName, parts );
            // A timeout of 0 means the request has no time limit, so a slow server during job
            // creation does not abort the run.
            ContentResponse res = httpClient.newRequest ( baseUri.resolve ( API_INIT ) )
                    .timeout ( 0, TimeUnit.SECONDS )
                    .method ( HttpMethod.POST )
                    .body ( contentProvider )
                    .send ();

            if ( res.getStatus () != 200 )
                throw new ImportException ( ERROR_IMPORT_INIT, "Error with import. " + res.getStatus (), null );

            // `response.id` names the server-side job; every upload and the run request refer to
            // it.
            AssetImportResponseAdto response = gson.fromJson ( res.getContentAsString (), AssetImportResponseAdto.class );

            System.out.println ( "Uploading files...." );

            // Synchronized because the pool threads append to it concurrently.
            List<ImportException> errors = Collections.synchronizedList ( new ArrayList<> () );

            for ( FilePart part : parts ) {
                executorService.submit ( () -> {
                    try {
                        uploadFile ( response.id, part );
                    }
                    catch ( Throwable uploadError ) {
                        errors.add ( new ImportException ( ERROR_IMPORT_UPLOAD, "Problem uploading : " + part.location + " : " + uploadError.getMessage (), uploadError ) );
                        // The first failed upload cancels queued uploads and interrupts running
                        // ones, so a broken job is not fed the rest of its files.
                        executorService.shutdownNow ();
                    }
                } );
            }

            // Stops new submissions so that `awaitTermination` can return once the queued tasks
            // have finished or been cancelled.
            executorService.shutdown ();

            // Waits with no overall limit, checking once a minute, because large uploads can take
            // a long time.
            while ( !executorService.awaitTermination ( 1, TimeUnit.MINUTES ) ) {
            }

            if ( !errors.isEmpty () )
                throw errors.get ( 0 );

            System.out.println ( "Running import...." );

            ContentResponse runResponse = httpClient.newRequest ( baseUri.resolve ( API_IMPORT ) )
                    .timeout ( 0, TimeUnit.SECONDS )
                    .method ( HttpMethod.POST )
                    .body ( buildRunRequest ( response.id ) )
                    .send ();


            switch ( runResponse.getStatus () ) {
                // 201 means the import finished within this request; a summary is printed only
                // when the response has a non-empty signature.
                case 201:
                    System.out.println ( "Completed." );

                    AssetImportEndResponseAdto responseAdto = gson.fromJson ( runResponse.getContentAsString (), AssetImportEndResponseAdto.class );

                    if ( !StringUtil.isEmpty ( responseAdto.signature ) )
                        importSummary ( responseAdto );

                    break;

                case 202:
                    // Started: the server imports the uploaded files in the background.
                    System.out.println ( "Import started." );
                    break;

                // 200 means the job exists but has not completed. When the body reports FAILED,
                // its reason is added to the error message.
                case 200:
                    AssetImportEndResponseAdto responseAdto2 = gson.fromJson ( runResponse.getContentAsString (), AssetImportEndResponseAdto.class );
                    String message = "";
                    if ( responseAdto2 != null && responseAdto2.state == ImportJob.ImportJobState.FAILED )
                        message = responseAdto2.reason;
                    throw new ImportException ( ERROR_IMPORT, "Unexpected state. Import has not completed. " + message, null );

                default:
                    throw new ImportException ( ERROR_IMPORT, "Error with import. (" + runResponse.getStatus () + ")", null );
            }
        }
        catch ( Throwable e ) {
            if ( e instanceof ImportException )
                throw ( ImportException ) e;

            // Restores the interrupt flag cleared by `awaitTermination` before the exception is
            // wrapped, so callers can still see the interruption.
            if ( e instanceof InterruptedException ) {
                Thread.currentThread ().interrupt ();
            }

            throw new ImportException ( ERROR_IMPORT, "Error with import. ", e );
        }
    }

    /**
     * An upload succeeds only with HTTP 200 and a JSON state other than FAILED. Either failure
     * throws `UploadException`, which `doImport` wraps with the file path.
     */
    void uploadFile ( String id, FilePart part )
            throws Throwable {
        System.out.println ( "Starting upload of " + part.location );

        Request.Content contentProvider = buildUploadContentProvider ( id, part );

        ContentResponse res = httpClient.newRequest ( baseUri.resolve ( API_UPLOAD ) )
                .timeout ( 0, TimeUnit.SECONDS )
                .method ( HttpMethod.POST )
                .body ( contentProvider )
                .send ();

        if ( res.getStatus () == 200 ) {
            AssetImportUploadResponseAdto responseAdto = gson.fromJson ( res.getContentAsString (), AssetImportUploadResponseAdto.class );

            if ( responseAdto.state == ImportJob.ImportJobState.FAILED ) {
                throw new UploadException ( responseAdto.reason );
            }

            System.out.println ( "  Uploaded " + part.location );
        }
        else {
            throw new UploadException ( "Error with upload : " + part.location + " : " + res.getStatus () );
        }
    }

    /**
     * Recurses depth-first through subdirectories, so every regular file at any depth becomes one
     * part. An empty directory adds nothing, and the caller then exits with `ERROR_NO_FILES`.
     */
    void buildPartsList ( Path location, List<FilePart> parts )
            throws Throwable {
        if ( Files.isDirectory ( location ) ) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream ( location )) {
                for (Path path : stream) {
                    buildPartsList(path, parts);
                }
            }
        }
        else {
            FilePart filePart = new FilePart ();
            // The random part name is the key that ties this file together across the `files`
            // list, the multipart field name and the `lastModifiedMap`, so it must be unique per
            // file.
            filePart.name = "file_" + UUID.randomUUID ();
            filePart.location = location;
            // The type decides whether the file is grouped as a recovery file or as a general
            // file.
            filePart.fileType = PssFileType.fromFileName ( location.getFileName ().toString () );
            parts.add ( filePart );
        }
    }

    Request.Content buildInitialRequest ( String importDir, boolean upload, String profileName, List<FilePart> parts ) {
        AssetImportRequestAdto importRequest = new AssetImportRequestAdto ();
        importRequest.profileName = profileName;
        // The server reserves import space for the total size of the files.
        importRequest.size = parts.stream ().mapToLong ( part -> part.location.toFile ().length () ).sum ();

        if ( upload ) {
            // Sent only in upload mode; for a direct import the server is given no file names.
            importRequest.files = new ArrayList<> ( parts.size () );
            parts.forEach ( part -> importRequest.files.add ( part.name ) );
        }

        return new StringRequestContent ( "application/json", gson.toJson ( importRequest ), StandardCharsets.UTF_8 );
    }

    Request.Content buildRunRequest ( String id ) {
        AssetImportUploadRequestAdto request = new AssetImportUploadRequestAdto ( id );
        return new StringRequestContent ( "application/json", gson.toJson ( request ), StandardCharsets.UTF_8 );
    }

    /**
     * Builds a two-part multipart body: an `import` JSON field carrying the job id and the file's
     * last-modified time in milliseconds, then the file itself under its part name.
     */
    Request.Content buildUploadContentProvider ( String id, FilePart part ) {
        AssetImportUploadRequestAdto importRequest = new AssetImportUploadRequestAdto ( id );
        importRequest.lastModifiedMap = new HashMap<> ();
        // A random UUID is used as the multipart boundary, so the boundary string will not appear
        // in the file data.
        MultiPartRequestContent multiPartContentProvider = new MultiPartRequestContent ( UUID.randomUUID ().toString () );

        try {
            importRequest.lastModifiedMap.put ( part.name, Files.getLastModifiedTime ( part.location ).toMillis () );

            multiPartContentProvider.addFieldPart ( "import", new StringRequestContent ( gson.toJson ( importRequest ) ), null );
            multiPartContentProvider.addFilePart ( part.name, part.location.getFileName ().toString (),
                    new PathRequestContent ( part.location ), null );
        }
        catch ( Throwable e ) {
            // A failure reading the file's metadata ends the whole process rather than only this
            // upload.
            exit ( ERROR_PROCESSING_FILES, "Error collating files for upload.", e );
        }
        finally {
            // Closing marks the multipart content as complete; no more parts can be added after
            // this, and the body can then be sent.
            multiPartContentProvider.close ();
        }
        return multiPartContentProvider;
    }

    private void importSummary ( AssetImportEndResponseAdto response ) {
        System.out.println ( '\n' );
        System.out.println ( "Import : " + response.signature );
        System.out.println ( "Status : " + response.state );
        if ( response.state == ImportJob.ImportJobState.FAILED )
            System.out.println ( "Reason : " + response.reason );
        System.out.println ();
        System.out.println ( "Files :" );
        // Prints one block per file result, and adds a reason line only for files whose state is
        // FAILED.
        for ( AssetImportResultAdto result : response.results ) {
            System.out.println ( "    File   : " + result.path );
            System.out.println ( "    Status : " + result.state );
            if ( result.state == ImportMediaFile.ImportMediaFileState.FAILED )
                System.out.println ( "    Reason : " + result.reason );
            System.out.println ();
        }
    }

    /**
     * Parsing with `URL` first rejects hosts without a valid scheme; an invalid host exits with
     * `ERROR_URL`. A null host keeps the default `baseUri`.
     */
    private URI getUriBase ( String host )
            throws Exception {
        try {
            if ( host != null ) {
                URL hostUrl = new URL ( host );
                baseUri = new URI ( hostUrl.toString () );
            }
        }
        catch ( Exception e ) {
            exit ( ERROR_URL, "A valid URL is required : " + host, e );
        }

        return baseUri;
    }

    /**
     * Must run before any other request: it fixes `baseUri`, creates the shared `httpClient` and
     * registers the digest credentials for the auth URI and realm "API Login", so later requests
     * to that URI can answer the server's challenge.
     */
    private void init ( String host, String key, String secret )
            throws Throwable {
        baseUri = getUriBase ( host );
        httpClient = HttpUtil.getHttpClient ();

        httpClient.getAuthenticationStore ().addAuthentication (
                new DigestAuthentication ( baseUri.resolve ( "/api/account/auth" ), "API Login", key, secret ) );

        login ();
    }

    private void login ()
            throws Throwable {
        // Login waits at most 30 seconds; every other request has timeout 0 so large uploads and
        // long imports are not cut off.
        // An empty JSON body: the API takes only JSON, and the client would send an empty body as
        // application/octet-stream.
        Response response = httpClient.newRequest ( baseUri.resolve ( "/api/account/auth" ) )
                .timeout ( 30, TimeUnit.SECONDS )
                .method ( HttpMethod.POST )
                .body ( new StringRequestContent ( "application/json", "" ) )
                .send ();

        // A rejected login throws, and `execute` turns that into `ERROR_INIT`. The cast holds
        // because a blocking `send()` returns a `ContentResponse`.
        if ( response.getStatus () != 200 ) {
            throw new IllegalArgumentException ( "Failed to login : " + response.getStatus () + " : " + ( (ContentResponse) response ).getContentAsString () );
        }
    }

    /**
     * A non-200 response exits with `ERROR_PROFILES`. A null list, for example from an empty body,
     * prints only the heading.
     */
    private void listProfiles ()
            throws Throwable {
        ContentResponse res = httpClient.newRequest ( baseUri.resolve ( API_LIST ) )
                .timeout ( 0, TimeUnit.SECONDS )
                .method ( HttpMethod.GET )
                .send ();

        if ( res.getStatus () == 200 ) {
            Type listType = new TypeToken<ArrayList<ImportProfileAdto>> () {}.getType ();
            List<ImportProfileAdto> profiles = gson.fromJson ( res.getContentAsString (), listType );
            System.out.println ( "\nAvailable Import Profiles :" );

            if ( profiles != null )
                profiles.forEach ( profile -> System.out.println ( "    " + quote ( profile.name ) ) );

            System.out.println ( "" );
        }
        else {
            exit ( ERROR_PROFILES, "Error. Failed to retrieve profiles. " + res.getStatus (), null );
        }
    }

    /**
     * Prints "message : exception text", leaving out whichever half is null. The stack trace is
     * printed only when `-v` was given.
     */
    void exit ( int code, String message, Throwable e ) {
        System.out.println ( ( message != null ? message + " : " : "" ) + ( e != null ? ExceptionUtil.getSanitisedMessage ( e, null ) : "" ) );

        if ( verbose && e != null ) {
            e.printStackTrace ();
        }

        exit ( code );
    }

    /**
     * The only place that calls `System.exit`, so every exit path, including the two-argument
     * form, goes through it.
     */
    void exit ( int code ) {
        System.exit ( code );
    }

    /**
     * One file to import: `name` is the unique multipart and request key, `location` is its path
     * on disk, and `fileType` drives the grouping.
     */
    static class FilePart {
        String name;
        Path location;
        PssFileType fileType;
    }

    public static class ImportException
            extends Exception {
        private static final long serialVersionUID = -363965436697733549L;
        /**
         * The process exit code that `runImport` uses when this is the first failure.
         */
        public int errorState;

        public ImportException ( int errorState, String message, Throwable e ) {
            super ( message, e );
            this.errorState = errorState;
        }
    }

    /**
     * Thrown by `uploadFile` and caught on the pool thread, where it becomes an `ImportException`
     * with `ERROR_IMPORT_UPLOAD`.
     */
    public static class UploadException
            extends Exception {
        private static final long serialVersionUID = -2313730820382622774L;

        public UploadException ( String message ) {
            super ( message );
        }
    }

    private String quote ( String text ) {
        if ( CharMatcher.whitespace ().matchesAnyOf ( text ) )
            return "\"" + text + "\"";

        return text;
    }
}
