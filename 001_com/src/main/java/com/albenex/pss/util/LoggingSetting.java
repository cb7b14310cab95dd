/*
 * Holds file-rotation, output-format and extra logging options and renders them as
 * java.util.logging properties text. Values come from getDefault or from loadSettings, which reads
 * a properties file and keeps only in-range numbers and valid booleans. generateConfigString then
 * builds a handlers list plus per-handler lines, which Log feeds to LogManager.readConfiguration
 * when no logging.properties file exists. An object made with the no-argument constructor keeps
 * zero size and count, a null log folder and null extra config until loadSettings runs.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.util.TypedProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.stream.Collectors;

public class LoggingSetting {
    private static final String PROP_LOGGING_FILE_SIZE   = "logging.file.size";            //...limit of each log file
    private static final String PROP_LOGGING_FILE_COUNT  = "logging.file.count";           //...number of logs
    private static final String PROP_LOGGING_USE_JSON_OUTPUT  = "logging.output.json";
    private static final String PROP_SYSTEM_TIMEZONE = "system.timezone";
    private static final boolean PROP_LOGGING_USE_JSON_OUTPUT_DEFAULT = false;
    /**
     * Keys with this prefix are passed through, with the prefix removed, as raw logging
     * properties.
     */
    private static final String PROP_LOGGING_CONFIG = "logging.config.";
    private static final String JSON_LOG_FORMATTER_CLASS_NAME = LogJsonMessageFormatter.class.getName();
    private static final String PLAIN_LOG_FORMATTER_CLASS_NAME = LogBriefMessageFormatter.class.getName();
    // fields:
    private long fileSize; // in bytes
    /**
     * Becomes FileHandler.count, the number of rotated files.
     */
    private int fileCount;
    private File logDir;
    /**
     * Null until loadSettings runs; each load rebuilds it from scratch.
     */
    private List<String> extraConfig;
    private boolean useJsonLogging;
    private String systemTimeZone;
//-----------------------------------------------------------------------------

    /**
     * Get the logging setting and assign the default value
     * @param logFolder the logFolder to include in log-config
     * @return the underlying loggingSetting
     */
    public static LoggingSetting getDefault( File logFolder ) {
        // Defaults are 20 files of at most 900,000 bytes each, plain-text output and no time zone.
        LoggingSetting loggingSetting = new LoggingSetting();
        loggingSetting.fileCount = 20;
        loggingSetting.fileSize = 900_000; // default 900k
        loggingSetting.logDir = logFolder;
        loggingSetting.useJsonLogging = PROP_LOGGING_USE_JSON_OUTPUT_DEFAULT;
        loggingSetting.systemTimeZone = null;
        return loggingSetting;
    }
    /**
     * Load the settings from a property file, and reset values if acceptable.
     * @param config the property file
     * @throws IOException
     */
    public void loadSettings( final File config ) throws IOException {
        TypedProperties properties = loadPropsFromFile( config );
        // An absent key resets the zone to null, overwriting any earlier value.
        this.systemTimeZone = properties.getProperty( PROP_SYSTEM_TIMEZONE, null );
        // reset the properties if the input is within the accepted range
        final long fileSize = Long.parseLong( properties.getProperty( PROP_LOGGING_FILE_SIZE, "0", true ) );
        if( isAcceptableSize( fileSize ) ) {
            this.fileSize = fileSize;
        }
        final int fileCount = Integer.parseInt( properties.getProperty( PROP_LOGGING_FILE_COUNT, "0", true ) );
        if( isAcceptableFileCount( fileCount ) ) {
            this.fileCount = fileCount;
        }
        // override existing if present
        if( properties.containsKey( PROP_LOGGING_USE_JSON_OUTPUT ) &&
            isBooleanString( properties.getProperty( PROP_LOGGING_USE_JSON_OUTPUT ) ) ) {
            this.useJsonLogging = Boolean.parseBoolean( properties.getProperty( PROP_LOGGING_USE_JSON_OUTPUT ) );
        }
        // set extraConfig
        this.extraConfig = new ArrayList<String>();
        // Collectors.toMap rejects null values, hence the mapping of null to an empty string; the
        // map is unordered, so extra lines need not follow file order.
        properties.entrySet()
                  .stream()
                  .collect(
                          Collectors.toMap(
                                  e -> e.getKey().toString(),
                                  e -> e.getValue() == null ? "" : e.getValue().toString() ) )
                  .forEach( ( key, value ) -> {
                      setFor( key, value );
                  } );
    }
//-----------------------------------------------------------------------------

    private boolean isBooleanString( String property ) {
        return "true".equalsIgnoreCase( property ) || "false".equalsIgnoreCase( property );
    }
//-----------------------------------------------------------------------------

    private TypedProperties loadPropsFromFile( File config ) throws IOException {
        TypedProperties properties = new TypedProperties();
        try (java.io.FileInputStream fis = new java.io.FileInputStream( config )) {
            properties.load( fis );
        }
        return properties;
    }
//-----------------------------------------------------------------------------

    private void setFor( String key, String value ) {
        if( key.startsWith( PROP_LOGGING_CONFIG ) ) {
            // For example the key "logging.config.org.foo.level" with value FINE becomes the line
            // "org.foo.level=FINE".
            this.extraConfig.add( key.substring( PROP_LOGGING_CONFIG.length() ) + "=" + value );
        }
    }
//-----------------------------------------------------------------------------

    /**
     * Generate a log-configuration
     * @param logFolder the alternative log folder to use.
     * @return the log configuration.
     */
    public String generateConfigString( File logFolder ) {
        // The logFolder argument, not this object's logDir, decides whether a file handler is
        // configured.
        ArrayList<String> handlers = new ArrayList<String>();
        StringBuilder propStr = new StringBuilder();
        final String formatterClassName = getFormatterClassName();
        if( logFolder != null ) {
            System.err.format("Logging messages to folder: %s\n", logFolder.getAbsolutePath());
            // Backslashes become slashes because the properties loader reads a backslash as an
            // escape; %u and %g are FileHandler's unique and generation numbers, giving names such
            // as pss_manager0.0.log for the current file and pss_manager0.1.log for the next older
            // one.
            String path = logFolder.getAbsolutePath().replace('\\', '/') + "/pss_manager%u.%g.log";
            handlers.add("java.util.logging.FileHandler");
            propStr.append("\njava.util.logging.FileHandler.level=ALL");
            propStr.append("\n\njava.util.logging.FileHandler.formatter=").append(formatterClassName);
            propStr.append("\njava.util.logging.FileHandler.pattern=").append(path);
            propStr.append("\njava.util.logging.FileHandler.limit=").append(getFileSize());
            propStr.append("\njava.util.logging.FileHandler.count=").append(getFileCount());
            propStr.append("\njava.util.logging.FileHandler.encoding=").append(StringUtil.UTF8.name());
        }
        // Only the exact lowercase value "true" suppresses the console handler; "TRUE" still adds
        // it.
        if( !System.getProperty( "log.config.noConsoleHandler", "false" ).equals( "true" ) ) {
            // Log to console (stderr) by default (but not if -Dlog.config.noConsoleHandler=true is passed)
            if( logFolder == null ) {
                System.err.println("Logging messages to console");
            }
            final String csName = getConsoleHandlerName();
            handlers.add(csName);
            propStr.append("\n").append(csName).append(".level=ALL");
            propStr.append("\n").append(csName).append(".formatter=").append(formatterClassName);
        }
        // Under tests a TestLogHandler is added with the same formatter as the other handlers.
        if( RunEnvironment.RUNNING_IN_JUNIT ) {
            //. add the test log handler when running in junit
            handlers.add("com.albenex.pss.util.TestLogHandler");
            propStr.append("\ncom.albenex.pss.util.TestLogHandler.level=ALL");
            propStr.append("\ncom.albenex.pss.util.TestLogHandler.formatter=").append(formatterClassName);
        }
        //... set levels for third-party loggers
        propStr.append("\norg.eclipse.jetty.server.session.level=WARNING");

        propStr.append("\norg.hibernate.orm.deprecation.level=SEVERE");

        // Extra lines come last, and when properties are loaded a later duplicate key replaces an
        // earlier one, so extra config can override the fixed third-party levels above.
        if (getExtraConfig() != null) {
            for (String extraConfig : getExtraConfig()) {
                propStr.append("\n").append(extraConfig);
            }
        }
        // The handler names are joined by StringUtil.cList into the single handlers key; each
        // remaining line starts with a newline, so the result reads as one property per line.
        return "handlers=" + StringUtil.cList( handlers ) + propStr;
    }
//-----------------------------------------------------------------------------

    private String getConsoleHandlerName() {
        // Under tests JunitConsoleHandler, a ConsoleHandler subclass, is used instead, and its
        // class name also prefixes the level and formatter keys.
        Class<? extends ConsoleHandler> consoleHandler = RunEnvironment.RUNNING_IN_JUNIT ? JunitConsoleHandler.class : ConsoleHandler.class;
        return consoleHandler.getName();
    }
//-----------------------------------------------------------------------------

    private String getFormatterClassName() {
        // The same formatter class is written for every handler, so JSON and plain output are
        // never mixed across handlers.
        return useJsonLogging() ? JSON_LOG_FORMATTER_CLASS_NAME : PLAIN_LOG_FORMATTER_CLASS_NAME;
    }
//-----------------------------------------------------------------------------

    /**
     * @return the maximum size of the log-file.
     */
    long getFileSize() {
        return fileSize;
    }
//-----------------------------------------------------------------------------

    /**
     *  Max number of files to write to
     * @return the fileCount.
     */
    int getFileCount() {
        return fileCount;
    }
//-----------------------------------------------------------------------------

    /**
     * @return property settings that will be passed directly to LogManager.readConfiguration().
     */
    List<String> getExtraConfig() {
        return extraConfig;
    }

    public File getLogDir() {
        return logDir;
    }

    /**
     * @return flag if json logs should be used or not.
     */
    boolean useJsonLogging() {
        return useJsonLogging;
    }

    /**
     * @return true if an acceptable file size.
     */
    private static boolean isAcceptableSize( long fileSize ) {
        // Both bounds are exclusive: 8192 bytes is rejected, 8193 is accepted, and sizes must stay
        // below 4294967296 bytes.
        return fileSize > 8192 && fileSize < 4294967296L ;
    }

//-----------------------------------------------------------------------------
    /**
     * @return true if an acceptable file count
     */
    private static boolean isAcceptableFileCount( int fileCount ) {
        // Accepts 1 to 99999 files; zero or a negative count keeps the current value.
        return fileCount > 0 && fileCount < 100000;
    }
//-----------------------------------------------------------------------------

    public String getSystemTimeZone() {
        // Null unless loadSettings found the system.timezone key.
        return systemTimeZone;
    }
}
//-----------------------------------------------------------------------------
