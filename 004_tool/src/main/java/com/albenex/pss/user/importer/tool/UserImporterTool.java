package com.albenex.pss.user.importer.tool;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.db.DatabaseManager;
import com.albenex.pss.user.importer.tool.export.Exporter;
import com.albenex.pss.user.importer.tool.model.FileData;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.readers.CSVReader;
import com.albenex.pss.user.importer.tool.readers.SpreadsheetReader;
import com.albenex.pss.user.importer.tool.readers.SqlDatasourceReader;
import com.albenex.pss.user.importer.tool.readers.ad.AuthenticationProvider;
import com.albenex.pss.user.importer.tool.report.State;
import com.albenex.pss.user.importer.tool.util.DataValidator;
import com.albenex.pss.user.importer.tool.util.FlatHandler;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.util.sql.ConnectionManager;
import com.albenex.pss.user.importer.tool.web.client.PooledClientProvider;
import com.albenex.pss.user.importer.tool.web.client.WebApiClient;
import com.albenex.pss.user.importer.tool.web.client.WebApiService;
import com.albenex.pss.user.importer.tool.web.client.model.AuthRequestAdto;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.security.auth.login.Configuration;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;

/**
 * Retrieves groups and users from different data sources from a config file specified as a starting parameter or
 * automatically based on existing configurations, validates them and imports/exports them according to the properties in the file.
 */
public class UserImporterTool {

    /**
     * Log instance
     */
    private static final Log LOG;

    static {
        // The JAAS login configuration is installed before the logger is created, so it is in
        // place before any Active Directory reader asks for a login context.
        Configuration.setConfiguration(new AuthenticationProvider.UitLoginConfiguration());
        LOG = Log.makeLog();
    }

    /**
     * Main method which checks properties in config file, retrieves users and groups from different data sources,
     * validates them and imports/exports them in VideoManager according to the config file.
     *
     * @param args Additional parameter which is the path of the config file.
     */
    public static void main(String[] args) {

        try {
            // Initialise command line options for reading.
            Options options = initialiseCommandLineOptions();
            CommandLineParser parser = new DefaultParser();
            HelpFormatter formatter = new HelpFormatter();
            CommandLine cmd;

            try {
                cmd = parser.parse(options, args);
            } catch (ParseException e) {
                LOG.error(e.getMessage());
                formatter.printHelp("UserImportTool", options);
                InternalConfiguration.logCodeAndExit(LOG,2);
                return;
            }

            boolean exportMode = cmd.hasOption("export");
            String[] exportOptions = null;
            if (exportMode) {
                // The value must have exactly two comma-separated parts, for example
                // "single,test.csv". A value such as "a,b,c" or "single" is rejected with exit
                // code 2.
                exportOptions = cmd.getOptionValue("export").split(",");
                if (exportOptions.length != 2) {
                    LOG.error("Invalid value for option 'export': " + cmd.getOptionValue("export"));
                    formatter.printHelp("UserImportTool", options);
                    // logCodeAndExit is expected to end the process here. If it returned,
                    // exportOptions would still have the wrong length and would be passed on to
                    // the exporter.
                    InternalConfiguration.logCodeAndExit(LOG,2);
                }
            }

            // Initialise config and logging objects
            String configPathString = "";
            // Only the first positional argument is used as the config path. With none given, an
            // empty path is passed, and loadConfiguration decides the fallback.
            if (!cmd.getArgList().isEmpty()) {
                configPathString = cmd.getArgList().get(0);
            }
            com.albenex.pss.user.importer.tool.config.Configuration configuration = new com.albenex.pss.user.importer.tool.config.Configuration().loadConfiguration(configPathString);
            if(configuration == null)
            {
                LOG.error("An error has occurred while loading the configuration file.");
                InternalConfiguration.logCodeAndExit(LOG, 2);
                return;
            }

            if(!StringsUtil.isNullOrEmpty(configuration.getLogPath()))
            {
                // Overwrite default log configs with the config file
                updateLogConfiguration(configuration.getLogPath());
            }

            // Export mode reads from VideoManager rather than from any configured source, so it
            // skips the data-source check.
            if (!exportMode && !isValidConfig(configuration)) {
                LOG.error("No import data configuration was found");
                LOG.error("User Import Tool cannot continue, please make sure you add the files and try again");
                InternalConfiguration.logCodeAndExit(LOG,2);
                return;
            }

            // Password auth is only allowed together with audit logging disabled. If the audit
            // entry were sent with password auth, it would fail later.
            if (!configuration.isDigestAuthEnabled() && !configuration.isDisableAuditLogging()) {
                LOG.error("Cannot currently use Audit Logging when authorising with a password, VideoManager cannot do this.  Please amend your config and try again.");
                InternalConfiguration.logCodeAndExit(LOG, 2);
                return;
            }

            String version = displayVersion();
            LOG.info("User Import Tool has started. Version " + version);
            LOG.info("Connecting to API...");

            // Each pooled client gets its own auth callback bound to that client, so
            // re-authentication happens per client. A failure inside the callback ends the process
            // with code 2 rather than returning to the caller.
            Supplier<WebApiClient> factory = () -> {
                WebApiClient c = new WebApiClient(configuration.getApiUrl(), configuration.getTimeoutSecs(), configuration.getLimit(), configuration.isAnonEnabled());

                c.setAuthCallback(() -> {
                    try {
                        authenticate(configuration, c, cmd);
                    } catch (Throwable authException) {
                        LOG.error("An error has occurred while authenticating: " + authException.getMessage());
                        LOG.trace(authException, authException.getMessage());
                        InternalConfiguration.logCodeAndExit(LOG, 2);
                    }
                });
                return c;
            };

            // The pool size follows the maximum number of user-processing threads, so each worker
            // can hold its own client.
            PooledClientProvider clientProvider = new PooledClientProvider(configuration.getMaxUserProcessThreads(), factory);
            WebApiService api = new WebApiService(clientProvider);
            State userImportState = new State(configuration);

            ProcessImportData processImportData = new ProcessImportData(api, userImportState);
            // The audit entry is the first API call, so it is also the first point where the auth
            // callback can run.
            if(!configuration.isDisableAuditLogging())
            {
                api.sendAuditEntryWithMessage("User Import Tool has started. Version " + version);
            }

            if (exportMode) {
                Exporter exporter = new Exporter(api, userImportState);
                exporter.processUsersOrGroupsToExport(exportOptions);
            } else {
                //Prepare Map of valid/invalid data, for reading information from files
                Map<String, UserOrGroupData> allUserOrGroupMapData = new LinkedHashMap<>();
                Map<String, UserOrGroupData> allUserOrGroupMapInvalidData = new LinkedHashMap<>();

                /*Read from database flat file (in case data is presented in a complex manner)*/
                if (configuration.isAdvancedMappingMode()) {
                    readDataFromAdvancedMapping(userImportState, allUserOrGroupMapData);
                }
                /*Read from SQL datasource (in case data is available from a database)*/
                if (configuration.getSqlConnection() != null) {
                    readDataFromSqlDatasource(userImportState, allUserOrGroupMapData);
                }
                /*Read from files defined in the config file (csv and/xlsx)*/
                if (configuration.getFilesData() != null && !configuration.getFilesData().isEmpty()) {
                    readDataFromFiles(userImportState, allUserOrGroupMapData);
                }

                //Select valid/invalid data
                allUserOrGroupMapData = DataValidator.getValidData(allUserOrGroupMapData, allUserOrGroupMapInvalidData);

                // Flattening runs after validation, so only valid groups are expanded into users.
                if (configuration.isFlattenGroups()) {
                    LOG.info("Flattening groups into users.");
                    FlatHandler.flatGroupToUser(allUserOrGroupMapData);
                }
                processImportData.processUsersOrGroupsToImport(allUserOrGroupMapData, allUserOrGroupMapInvalidData, cmd.hasOption("stats"));
            }

            InternalConfiguration.logCodeAndExit(LOG,0);
        } catch (Throwable e) {
            LOG.error("An error has occurred: " + e.getMessage() + ". Please, see the logs for more information");
            LOG.trace(e, e.getMessage());
            InternalConfiguration.logCodeAndExit(LOG,2);
        }
    }

    /**
     * Initialises either standard password auth on the client if digest auth is disabled, or
     * digest auth with api key authorization if enabled.
     * @param configuration The configuration from the Json in the file passed to the tool.
     * @param webApiClient The WebApiClient object which has the AuthCallback.
     * @param cmd The command line parameters.
     * @throws Throwable An error has occured during the authentication.
     */
    private static void authenticate(com.albenex.pss.user.importer.tool.config.Configuration configuration, WebApiClient webApiClient, CommandLine cmd)
            throws Throwable {
        // Only digest auth can carry an impersonation request. With password auth,
        // --impersonateUser is ignored.
        if (configuration.isDigestAuthEnabled()) {
            AuthRequestAdto authRequest = getAuthRequestIfRequired(cmd);
            webApiClient.initialiseApiKeyAuth(configuration.getApiKey(), configuration.getApiSecret(), false, true, authRequest);
        } else {
            webApiClient.initialisePasswordAuth(configuration.getUsername(), configuration.getPassword());
        }
    }

    /**
     * Gets the Authorisation request, which is only needed if the apikey is required to impersonate someone else.
     * @param cmd The command line parameters.
     * @return AuthRequestAdto
     */
    private static AuthRequestAdto getAuthRequestIfRequired(CommandLine cmd) {
        // This returns null when --impersonateUser is absent, and that null is passed straight to
        // initialiseApiKeyAuth.
        AuthRequestAdto authRequest = null;
        if (cmd.hasOption("impersonateUser")) {
            UserOrGroupName userOrGroupName = new UserOrGroupName();
            userOrGroupName.setName(cmd.getOptionValue("impersonateUser"));
            authRequest = new AuthRequestAdto();
            authRequest.impersonateUser = userOrGroupName;
            LOG.info("Authenticating to the server as '%s'", authRequest.impersonateUser.getName());
        }
        return authRequest;
    }

    /**
     * Method used to assign the correct reader object to each file, based on its file extension.
     *
     * @param fileData    Object containing file name and mapping information.
     * @param userImportState Contains the report and configuration current instances
     * @param csvReader   CSVReader object which enables the import processing of csv files
     * @param spreadsheetReader SpreadsheetReader object which enables the import processing of xls and xlsx files
     */
    private static void selectReadMethodFromFileExtension(FileData fileData, State userImportState,
                                                          CSVReader csvReader, SpreadsheetReader spreadsheetReader) {
        // The extension is matched case-insensitively, so "Users.XLSX" is read as a spreadsheet. A
        // file with no extension yields "" and falls to the unsupported branch.
        switch (FilenameUtils.getExtension(fileData.getPath()).toLowerCase()) {
            case "csv":
                csvReader.readFile(fileData);
                break;
            case "xls":
            case "xlsx":
                spreadsheetReader.readFile(fileData);
                break;
            default:
                LOG.error("File extension unsupported");
                // An unsupported file is recorded as an error and skipped; the remaining files are
                // still processed.
                userImportState.getUserImportReport().getUserImportError().addError("The extension '" + FilenameUtils.getExtension(fileData.getPath()) +
                        "' is not supported by the User Import Tool. Omitting file from the import", false);
                break;
        }
    }

    /**
     * Method that handles all the data retrieving from the sql database datasource and maps it into User and Group objects.
     *
     * @param userImportState        Contains the report and configuration current instances
     * @param allUserOrGroupMapData Map of all valid data mapped into User and Group objects
     */
    private static void readDataFromSqlDatasource(State userImportState, Map<String, UserOrGroupData> allUserOrGroupMapData) {
        SqlDatasourceReader sqlDatasourceReader = new SqlDatasourceReader(userImportState);
        sqlDatasourceReader.initialiseConnectionFromConfiguration(ConnectionManager.getConnection(userImportState.getConfiguration()));
        sqlDatasourceReader.connectAndReadData();
        allUserOrGroupMapData.putAll(sqlDatasourceReader.getUserOrGroupsMap());
    }

    /**
     * Method that calls the appropriate method to handle the given file data and
     * maps it into User and Group objects.
     *
     * @param userImportState        Contains the report and configuration current instances
     * @param allUserOrGroupMapData Map of all valid data mapped into User and Group objects
     */
    private static void readDataFromFiles(State userImportState, Map<String, UserOrGroupData> allUserOrGroupMapData) {
        // Create an instance for each file extension
        CSVReader csvReader = new CSVReader(userImportState);
        SpreadsheetReader spreadsheetReader = new SpreadsheetReader(userImportState);

        // For each File object in the config file, process them according to the file extensions
        userImportState.getConfiguration().getFilesData().forEach(fd -> {
            // Blank or null paths are skipped silently, with no error recorded.
            if (!StringsUtil.isNullOrWhiteSpace(fd.getPath())) {
                LOG.info("Processing file: " + fd.getPath());
                // Default mapping values are applied just before reading, so the reader sees the
                // completed mapping.
                fd.mapDefaultValues();
                selectReadMethodFromFileExtension(fd, userImportState, csvReader, spreadsheetReader);
            }
        });
        //Adds all the read data into a single map
        allUserOrGroupMapData.putAll(csvReader.getUserOrGroupsMap());
        allUserOrGroupMapData.putAll(spreadsheetReader.getUserOrGroupsMap());
    }

    /**
     * Method that handles all the data retrieving from the flat database and maps it into User and Group objects.
     *
     * @param userImportState        Contains the report and configuration current instances
     * @param allUserOrGroupMapData Map of all valid data mapped into User and Group objects
     */
    private static void readDataFromAdvancedMapping(State userImportState, Map<String, UserOrGroupData> allUserOrGroupMapData) {
        DatabaseManager databaseManager = new DatabaseManager(userImportState);
        // The database must be created before the optional interactive shell runs, so the shell
        // works on the created tables.
        databaseManager.createDatabase();
        if (userImportState.getConfiguration().getDatabaseMapping().getInteractiveMode()) {
            databaseManager.runInteractiveShell();
        }
        databaseManager.processInputTableData();
        allUserOrGroupMapData.putAll(databaseManager.getUserOrGroupsMap());
        // The connection is closed only after the results are copied out. An exception earlier in
        // this method leaves it open.
        databaseManager.closeConnection();
    }

    /**
     * Returns the version of the User Import Tool from the jar manifest, or the package version as a fallback.
     */
    private static String displayVersion()
    {
        try
        {
            // The cast throws if the class loader is not a URLClassLoader. The catch below then
            // turns that into the package-version fallback.
            URLClassLoader urlClassLoader = (URLClassLoader)UserImporterTool.class.getClassLoader();
            // findResource returns the first manifest this loader finds, not necessarily the tool
            // jar's own. If it returns null, openStream throws and the fallback is used.
            URL url = urlClassLoader.findResource("META-INF/MANIFEST.MF");
            Manifest manifest = new Manifest(url.openStream());
            Attributes mainAttributes = manifest.getMainAttributes();
            // This can be null if the manifest has no Specification-Version attribute. The
            // fallback applies only when an exception is thrown.
            return mainAttributes.getValue("Specification-Version");
        }
        catch (Exception e)
        {
            Package uitPackage = UserImporterTool.class.getPackage();
            // "DEVELOPMENT" is reported when no specification version is available, such as when
            // running outside a packaged jar.
            return (uitPackage.getSpecificationVersion() == null ? "DEVELOPMENT" : uitPackage.getSpecificationVersion());
        }
    }

    /**
     * Method to override default log configurations with config file log configurations.
     *
     * @param logPath Path to the new log configuration directory
     */
    private static void updateLogConfiguration(String logPath)
    {
        Log.LoggingSetting loggingSetting = new Log.LoggingSetting();
        // Only the log directory is set; every other logging setting takes the default from a
        // fresh LoggingSetting.
        loggingSetting.logDir = new File(logPath);
        Log.initialiseLogging(loggingSetting);
    }

    /**
     * Creates a list of options to be used for the terminal/command prompt.
     *
     * @return Options instance
     */
    private static Options initialiseCommandLineOptions()
    {
        final Options options = new Options();

        Option export = new Option("export", "export", true, "Retrieves all users and groups (including their roles and relationships)" +
                " from VideoManager and export them into CSV file(s). e.g. --export single,test.csv");
        export.setRequired(false);
        options.addOption(export);

        Option stats = new Option("stats", "stats", false, "Sends stats for the number of users added, updated and deleted");
        stats.setRequired(false);
        options.addOption(stats);

        Option impersonateUser = new Option("impersonateUser", "impersonateUser", true,
                "VideoManager user to be impersonated by the UIT API key");
        impersonateUser.setRequired(false);
        options.addOption(impersonateUser);

        return options;
    }

    /**
     * Checks if data model configuration is set.
     *
     * @param configuration Instance of the Configuration object
     * @return Data source status
     */
    private static boolean isValidConfig(com.albenex.pss.user.importer.tool.config.Configuration configuration) {
        // Any one configured source is enough. An empty files list counts as unset, but Azure
        // Active Directory, SQL and database mapping only need to be non-null.
        return (configuration.getFilesData() != null && !configuration.getFilesData().isEmpty()) ||
                configuration.getAzureActiveDirectory() != null ||
                configuration.getSqlConnection() != null ||
                configuration.getDatabaseMapping() != null;
    }
}
