/*
 * Wraps java.util.logging loggers with printf-style level methods, an optional message prefix and
 * optional collapsing of repeated messages, and sets up the logging system itself. The first Log
 * created, or an explicit initialiseLogging call, configures LogManager. It uses
 * logging.properties from the working directory if that file exists; otherwise it generates
 * properties for a rotating file handler in a checked log folder, a console handler and, under
 * JUnit, a test handler. Errors logged with a Throwable are also passed to the registered
 * exception handlers.
 */
package com.albenex.pss.user.importer.tool.util.log;

import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.apache.poi.util.StringUtil;

public class Log {

    public static final Logger LOG_LOG = Logger.getLogger(Log.class.getName());
    /**
     * Trace maps onto FINER, so a configuration file that wants trace output sets FINER.
     */
    private static final Level TRACE = Level.FINER;

    /**
     * Set at the start of initialiseLogging, so a failed initialisation is not retried by later
     * Log constructors.
     */
    private static boolean initialised;
    /**
     * Stays null when no folder was given or the folder failed the write check; generateLogConfig
     * then adds no file handler.
     */
    private static File logFolder;
    private static final Object lock = new Object();
    
    private final Logger logger;
    private final String prefix;
    /**
     * When set, identical consecutive messages are counted in lastCount instead of logged; lastLog
     * and lastCount are guarded by lastLock.
     */
    private boolean suppressDups;
    private final Object lastLock = new Object();
    private String lastLog;
    private int lastCount;

    private static final ArrayList<LogExceptionHandler> exceptionHandlers = new ArrayList<>();

    public static class LoggingSetting {
        /**
         * fileSize is the byte limit per log file (FileHandler.limit) and fileCount the number of
         * rotating files kept (FileHandler.count).
         */
        public long fileSize = 900_000;
        public int fileCount = 20;
        public File logDir;
        /**
         * Each entry is appended as a raw properties line after the built-in settings, so a later
         * line for the same key overrides them.
         */
        public List<String> extraConfig;

        public LoggingSetting() {
            logDir = new File("UserImportData/logs");
        }
    }

    public static Log makeLog() {
        // Offset 2 skips makeClassLogger and this method in the stack, so the logger is named
        // after the class that called makeLog.
        return new Log(makeClassLogger(2));
    }

    public static Log makeLog(final Logger logger, final String prefix) {
        return new Log(logger, prefix);
    }

    public static Log makeLogForClassName(final String className) {
        return new Log(Logger.getLogger(className));
    }

   
    /**
     * Returns this so it can be chained onto makeLog in a field initialiser.
     */
    public Log suppressDups() {
        this.suppressDups = true;
        return this;
    }
 

    public static Logger makeClassLogger() {
        return makeClassLogger(2);
    }

    private static Logger makeClassLogger(final int stackOffset) {
        // Index 0 of this stack is makeClassLogger itself and index 1 its caller; stackOffset
        // picks the frame whose class names the logger.
        final Exception ex = new Exception();
        final StackTraceElement[] stack = ex.getStackTrace();
        final String classname = stack[stackOffset].getClassName();

        return Logger.getLogger(classname);
    }

    /**
     * sets log Level for a name (often a class name)
     * @param name
     * @param level
     */
    public static void setLogLevel(final String name, final Level level) {
        Logger.getLogger(name).setLevel(level);
    }

    /**
     * After any trace call on this Log this returns true, because log raises the logger's level to
     * FINER.
     */
    public boolean doTrace() {
        return logger.isLoggable(TRACE);
    }

    public boolean doInfo() {
        return logger.isLoggable(Level.INFO);
    }

    public boolean doWarning() {
        return logger.isLoggable(Level.WARNING);
    }

    public static Level traceLevel() {
        return TRACE;
    }

    public static boolean enableTrace(final Class<?> clazz) {
        // Returns false when no existing logger is found for the class or any superclass.
        return setLogLevel(TRACE, clazz);
    }

    public void trace(final String msg, final Object... params) {
        log(TRACE, null, msg, params);
    }

    public void trace(final Throwable thrown, final String msg, final Object... params) {
        log(TRACE, thrown, msg, params);
    }

    public void info(final String msg, final Object... params) {
        log(Level.INFO, null, msg, params);
    }

    public void warn(final String msg, final Object... params) {
        log(Level.WARNING, null, msg, params);
    }

    public void error(final String msg, final Object... params) {
        error(null, msg, params);
    }

    public void error(final Throwable thrown, final String msg, final Object... params) {
        // Handlers run after the record is logged and only when a Throwable is given; an exception
        // thrown by a handler reaches the caller.
        log(Level.SEVERE, thrown, msg, params);
        if (thrown != null) {
            exceptionHandlers.forEach(eh -> eh.handle(thrown));
        }
    }

    public void tick(final Level level) {
        // A single dot, which LogBriefMessageFormatter prints without prefix or line break as a
        // progress tick.
        log(level, ".");
    }

    /**
     * write log
     * @param level
     * @param msg
     * @param params
     */
    public void log(final Level level, final String msg, final Object... params) {
        log(level, null, msg, params);
    }

    private void log(final Level level, final Throwable throwable, String msg, final Object... params) {
        if (level == TRACE) {
            // Any trace call raises this logger's own level to FINER, so its trace records always
            // reach the handlers, which still filter by their own levels.
            logger.setLevel(TRACE);
        }
        if (logger.isLoggable(level)) {
            // Without params the message is used as is, so a literal % in it is harmless; with
            // params it goes through String.format.
            msg = params.length == 0 ? msg : String.format(msg, params);
            if (prefix != null) {
                msg =  prefix + ": " + msg;
            }
            // A repeat of the previous message only increments lastCount. When a different message
            // arrives after more than two repeats, the previous text is logged once with the count
            // before the new one; one or two repeats are dropped. Example: A, A, A, A, B logs A,
            // then "A (repeated 3 times)", then B.
            if (suppressDups) {
                synchronized (lastLock) {
                    if (msg == null || !msg.equals(lastLog)) {
                        if (lastCount > 2) {
                            lastLog += String.format(" (repeated %d times)", lastCount);
                            if (throwable == null) {
                                logger.log(level, lastLog);
                            } else {
                                logger.log(level, lastLog, throwable);
                            }
                        }
                        lastLog = msg;
                        lastCount = 0;
                    } else {
                        lastCount++;
                        return; // don't log it
                    }
                }
            }
            if (throwable == null) {
                logger.log(level, msg);
            } else {
                logger.log(level, msg, throwable);
            }

        }
    }

    /**
     * short code for level used in LogBriefMessageFormatter
     * @param level
     * @return one char or short string
     */
    public static String getLevelShortCode(final Level level) {
        if (level == TRACE) {
            // These codes form the first column written by LogBriefMessageFormatter; INFO shows as
            // a blank, and any other level falls back to its full name, such as FINE.
            return "t";
        } else if (level == Level.INFO) {
            return " ";
        } else if (level == Level.WARNING) {
            return "w";
        } else if (level == Level.SEVERE) {
            return "X";
        }
        return level.getName();
    }

    /**
     * try to find the logger of a class, walking up its superclass hierarchy.
     * @param loggedClazz
     * @return logger found for the class or a superclass, or null
     */
    private static Logger findLogger(final Class<?> loggedClazz) {
        Logger logger = null;

        Class<?> clazz = loggedClazz;
        while (logger == null && clazz != null) {
            // LogManager.getLogger returns only loggers that already exist, so a class without one
            // is skipped and its superclass is tried.
            logger = LogManager.getLogManager().getLogger(clazz.getName());
            if (logger == null) {
                System.err.println("No logger found for class '" + clazz.getName() + "'");
                clazz = clazz.getSuperclass();
            }
        }
        if (logger == null) {
            LOG_LOG.log(Level.WARNING, "Cannot find logger for class '" + loggedClazz + "' (or superclasses)");
        }

        return logger;
    }

    /**
     * Set the log level of a class (or of the nearest superclass that has a logger).
     * Also logs this action at INFO level
     * 
     * @param level      Log level for java.util.logging (FINER is used for TRACE)
     * @param clazz     to set level at
     * @return true if OK
     */
    private static boolean setLogLevel(final Level level, final Class<?> clazz) {
        try {
            // Loading the class runs its static initialisers, which may create its logger so that
            // findLogger can see it.
            Class.forName(clazz.getName());
        } catch (final ClassNotFoundException e) {
           // not important we can still set the level and log
        }

        final Logger logger = findLogger(clazz);
        if (logger != null) {
            logger.setLevel(level);
            final String levelName = level == TRACE ? "TRACE" : level.getName();
            LOG_LOG.log(Level.INFO, String.format("%s level logging enabled for %s", levelName, clazz.getName()));
            return true;
        } else {
            return false;
        }
    }

    public static File getLogFolder() {
        return logFolder;
    }

    /**
     * the application's main messaging.
     * This is sent to stdout
     * (plus a trailing \n is added if necessary)
     *
     * @param msg
     * @param args
     */
    public static void report(final String msg, final Object... args) {
        // always print core messages
        final String s = msg.endsWith("\n")
                ? msg
                : msg + "\n";
        // The message is always used as a printf format, even without args, so a literal % must be
        // written as %%.
        System.out.printf(s, args);
        System.out.flush();
    }

    /**
     * initialises the logging directory.
     *
     * @param dir to use for logging or null
     * @return directory to be used for logging, or null if it is not usable
     */
    private static File initialiseLogFolder(final File dir) {
        if (dir != null) {
            // Is the log directory OK?
            boolean folderOk = false;
            try {
                // The folder must exist or be creatable, and a temporary file must be creatable
                // and deletable in it; any Throwable during the check counts as failure.
                folderOk = dir.exists() || dir.mkdirs();
                if (folderOk) {
                    final File tmpFile = File.createTempFile("log", "test", dir);
                    folderOk = tmpFile.exists() && tmpFile.delete();
                }
            } catch (final Throwable t) {
                folderOk = false;
            }
            if (!folderOk) {
                LOG_LOG.warning("Can't create/delete tmp file in writeToFileFolder: " + dir.getAbsolutePath());
                // can't access the folder so no writing to file.
                return null;
            }
        }

        return dir;
    }

    public static void initialiseLogging(final LoggingSetting loggingSettings) {
        synchronized (lock) {
            // Set first, so the Log constructor triggers this at most once, even if what follows
            // fails.
            initialised = true;

            // check whether a logging properties file exists
            final File propFile = new File("logging.properties");
            final boolean useFile = propFile.exists();
            LOG_LOG.info(propFile.getAbsolutePath() + (useFile ? " exists." : " doesn't exist."));
            try {
                if (loggingSettings.logDir != null) {
                    // Can we write to log dir?
                    logFolder = initialiseLogFolder(loggingSettings.logDir);
                }
				// readConfiguration replaces the whole LogManager configuration, so levels set
				// earlier at runtime are reset by either source.
				if (useFile) {
                    // use properties file
                    readConfigFromFile(propFile);
                } else {
                    // internal properties
                    generateDefaultLogConfig(loggingSettings);
                }

                // Check the configuration of the known log handlers
                sanityCheckHandlers("java.util.logging.ConsoleHandler", "java.util.logging.FileHandler");

                LOG_LOG.info(String.format("Log system initialised from %s",
                        useFile ? propFile.getAbsolutePath() : "default configuration"));
            } catch (final Exception iox) {
                System.err.printf("Error initialising Log system from %s: %s",
                        useFile ? propFile.getAbsolutePath() : "default configuration",
                        iox);
                iox.printStackTrace();
            }

            // Installed even when configuration failed, so uncaught exceptions in any thread are
            // logged as errors and reach the registered exception handlers.
            Thread.setDefaultUncaughtExceptionHandler(Log::logUncaughtException);
        }
    }

    private static void logUncaughtException(final Thread thread, final Throwable error) {
        try {
            // If logging itself fails, the stack trace goes to stderr instead.
            final Log x = Log.makeLogForClassName("uncaught-exception");
            x.error(error, "uncaught exception %s", thread.getName());
        } catch(Throwable t) {
            // If we can't log it, just dump out to StdErr
            error.printStackTrace();
        }
    }

    private static void readConfigFromFile(final File propFile) throws IOException {
        try (InputStream is = new FileInputStream(propFile)) {
            LogManager.getLogManager().readConfiguration(is);
        }
    }

    private static void generateDefaultLogConfig(final LoggingSetting loggingSettings) throws IOException {
        final String propStr = generateLogConfig(loggingSettings);

        try(InputStream is = new ByteArrayInputStream(propStr.getBytes())) {
            LogManager.getLogManager().readConfiguration(is);
        }
    }

    private static void sanityCheckHandlers(final String ... classes) throws ClassNotFoundException {
        for (final String className : classes) {
            final String formatterClassName = LogManager.getLogManager().getProperty(className + ".formatter");
            if (StringsUtil.isNotEmpty(formatterClassName)) {
                // If configured, make sure the class exists because otherwise, there is no warning/error and the formatter is ignored
            	Class.forName(formatterClassName);
            }
            final String encodingSetting = LogManager.getLogManager().getProperty(className + ".encoding");
            if (!StringUtil.UTF8.name().equals(encodingSetting)) {
                LOG_LOG.warning(String.format("Configured encoding for %s is not %s, is %s", className,
                        StringUtil.UTF8.name(), StringsUtil.isEmpty(encodingSetting) ? "not set": encodingSetting));
            }
        }
    }

    private static String generateLogConfig(final LoggingSetting loggingSettings) {

        final List<String> handlers = new ArrayList<>();
        final StringBuilder propStr = new StringBuilder();

        if (logFolder != null) {
            System.err.format("Logging messages to folder: %s\n", logFolder.getAbsolutePath());
            // Backslashes become forward slashes so Windows paths survive properties escaping; %u
            // and %g are FileHandler's unique and generation numbers, giving names like
            // user-import0.0.log.
            final String path = logFolder.getAbsolutePath().replace('\\', '/')
                    + "/user-import%u.%g.log";
            handlers.add("java.util.logging.FileHandler");

            propStr
                    .append("\njava.util.logging.FileHandler.level=ALL\n")
                    .append("\njava.util.logging.FileHandler.formatter=")
                    .append(LogBriefMessageFormatter.class.getName())
                    .append("\njava.util.logging.FileHandler.pattern=")
                    .append(path)
                    .append("\njava.util.logging.FileHandler.limit=")
                    .append(loggingSettings.fileSize)
                    .append("\njava.util.logging.FileHandler.count=")
                    .append(loggingSettings.fileCount)
                    .append("\njava.util.logging.FileHandler.encoding=")
                    .append(StringUtil.UTF8.name())
                    .append("\njava.util.logging.FileHandler.append=true\n");
        }
        // Setting the system property log.config.noConsoleHandler to true leaves out the console
        // handler.
        if (!System.getProperty("log.config.noConsoleHandler", "false").equals("true")) {
            if (logFolder == null) {
                System.err.println("Logging messages to console");
            }
            // Under JUnit the console handler follows System.err whenever a test replaces it.
            final Class<? extends ConsoleHandler> consoleHandler = RunEnvironment.RUNNING_IN_JUNIT ? JunitConsoleHandler.class : ConsoleHandler.class;
            final String csName = consoleHandler.getName();
            handlers.add(csName);
            propStr
                    .append("\n")
                    .append(csName)
                    .append(".level=INFO")
                    .append("\n")
                    .append(csName)
                    .append(".encoding=")
                    .append(StringUtil.UTF8.name())
                    .append("\n")
                    .append(csName)
                    .append(".formatter=")
                    .append(LogBriefMessageFormatter.class.getName());
        }
        if (RunEnvironment.RUNNING_IN_JUNIT) {
            handlers.add("com.albenex.pss.user.importer.tool.util.log.TestLogHandler");
            propStr.append("\ncom.albenex.pss.user.importer.tool.util.log.TestLogHandler.level=ALL")
                   .append("\ncom.albenex.pss.user.importer.tool.util.log.TestLogHandler.formatter=")
                   .append(LogBriefMessageFormatter.class.getName());
        }

        propStr.append("\norg.apache.cxf.level=WARNING");
        propStr.append("\ncom.microsoft.aad.msal4j.level=OFF");

        if (loggingSettings.extraConfig != null) {
            for (final String extraConfig : loggingSettings.extraConfig) {
                propStr.append('\n');
                propStr.append(extraConfig);
            }
        }
        // The handlers line comes first; each appended block starts with a newline, so every
        // setting lands on its own line.
        return "handlers=" + StringsUtil.cList(handlers)
                + propStr;
    }

    private Log(final Logger logger) {
        this(logger, null);
    }

    private Log(final Logger logger, final String prefix) {
        this.logger = logger;
        this.prefix = prefix;
        synchronized (lock) {
            // just in case absent
            if (!initialised) {
                // Applies the default settings lazily when no earlier initialisation happened. The
                // lock is re-entered inside initialiseLogging, which Java monitors allow.
                initialiseLogging(new LoggingSetting());
            }
        }
    }

    public String getName() {
        return logger.getName();
    }

    /**
     * call flush() on all handlers of LOG_LOG
     */
    public static void flush() {
        for (final Handler handler : LOG_LOG.getHandlers()) {
            handler.flush();
        }
    }

    /**
     * Logs the shutdown and flushes the handlers.
     */
    public static void shutdown() {
        synchronized (Log.class) {
            LOG_LOG.info("Shutdown");

            flush();
        }
    }

    public interface LogExceptionHandler {
        void handle(final Throwable t);
    }

    /**
     * Holds the same lock as initialisation and the Log constructor, so the runnable cannot
     * overlap with either.
     */
    public static void runWithLock(final Runnable runnable) {
        synchronized (lock) {
            runnable.run();
        }
    }

    public static void registerExceptionHandler(final LogExceptionHandler exceptionHandler) {
        // ArrayList allows duplicates, so a handler added twice is called twice; deregistering
        // removes one occurrence.
        synchronized (exceptionHandlers) {
            exceptionHandlers.add(exceptionHandler);
        }
    }

    public static void deregisterExceptionHandler(final LogExceptionHandler exceptionHandler) {
        synchronized (exceptionHandlers) {
            exceptionHandlers.remove(exceptionHandler);
        }
    }
}
