package com.albenex.pss.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * 
 * Log is a simple wrapper for Java's Logger (in java.util.logging). It provides an easy way to:
 * <ul>
 * <li> enable TRACE level logging for a class
 * <li> provide a text prefix that is prepended to all log messages
 * <li> log format arguments (with String.format)
 * <li> suppress duplicates (where there are multiple repeated messages) - using suppressDups()
 * <li> flush, shutdown, etc
 * </ul>
 *
 * 
<pre>
 * Log (java.util) Usage
 * ---------------------
 * 
 * trace("blah")
 * warn("blah")
 * error(exception, "blah")
 * 
 *  // this will cause message "blah" to be shown once and, when a different message follows, a message saying how often it was repeated
 *  x = Log.makeLog().suppressDups()
 *  x.warn("blah")
 *  x.warn("blah")
 *  x.warn("blah")
 *  x.warn("blah")
</pre>
*/
public class Log {
	
	/**
	 * Logger used by this class itself for setup and shutdown messages.
	 */
	public static final Logger LOG_LOG = Logger.getLogger(Log.class.getName());
	
	/**
	 * TRACE is mapped to FINER, so trace output appears only when a logger is set to FINER or
	 * finer.
	 */
	private static final Level TRACE = Level.FINER;
	
	private static boolean initialised;
	static private File logFolder;
	
	private static Object lock = new Object();
	
	
	// ---- Static -------------------------------------------------------------------------------------
	
	
	// *****************************************************************
	// ****** Fields ***************************************************
	// *****************************************************************
	
	private final Logger logger;
	private final String prefix;
	private boolean suppressDups;
	/**
	 * Guards lastLog and lastCount, which are shared by all threads logging through this instance.
	 */
	private Object lastLock = new Object();
	private String lastLog; 
	private int lastCount;

	private static final ArrayList< LogExceptionHandler > exceptionHandlers = new ArrayList< LogExceptionHandler >();
	
	
	// ---- Public Static--------------------------------------------------------------------------------
	
	/** Make a log inside a method */
	public static Log makeLog() {
		// Stack index 2 skips this method and makeClassLogger itself, naming the class that called
		// makeLog.
		Log log = new Log( makeClassLogger( 2 ) ); //2 means get logger for calling class not its parent
		return log;
	}

	/** Make a log with a prefix, for logs that are used from a specific context  **/
	public static Log makeLog( Logger logger, String prefix ) {
		return new Log( logger, prefix );
	}

	public static Log makeLogForClassName( String className ) {
		return new Log( Logger.getLogger( className ) );
	}
	
	/**
	 * Suppress duplicate messages from this log. Duplicates are messages that are identical and adjacent.
	 * A duplicate is counted instead of logged; when a different message arrives, the previous message is
	 * logged again with its repeat count if it was repeated more than twice.
	 */
	public Log suppressDups() { suppressDups=true; return this; }
	
	/**
	 * Get the Logger for the current class
	 * i.e. the class where this method was called (from)
	 */
	public static Logger makeClassLogger() {
		return makeClassLogger( 2 );
	}
	
	
	/**
	 * Get the Logger for a class on the stack at pos-from-here
	 * i.e. makeClassLogger( 1 ) will always return the Logger for its caller
	 */
	private static Logger makeClassLogger( int pos ) {
		// The stack of a new exception is read only to find the caller's class name; pos counts
		// frames from makeClassLogger.
		Exception ex = new Exception();
		StackTraceElement[] stack = ex.getStackTrace();
		String classname = stack[pos].getClassName();
		return Logger.getLogger( classname );
	}
	
	/**
	 * This can be called to set the log level from code.
	 * It will set the level on the named logger - typically this will be a class:
	 * Log.setLogLevel( MyClass.class.getName(), Level.INFO )
	 */
	public static void setLogLevel( String name, Level level ) {
		Logger.getLogger( name ).setLevel( level );
	}
	

	// *****************************************************************
	// ****** Logging **************************************************
	// *****************************************************************
	
	public boolean doTrace()   { return logger.isLoggable( TRACE );        };  
	public boolean doInfo()    { return logger.isLoggable( Level.INFO );    };
	public boolean doWarning() { return logger.isLoggable( Level.WARNING ); };
	public static Level traceLevel() { return TRACE; };

	/**
	 * This will enable TRACE level logging on the logger for the
	 * named class.
	 * @param clazz
	 * @return result
	 */
	public static boolean enableTrace( Class<?> clazz ) {
		return setLogLevel( TRACE, clazz );
	}
	
	/** This will log a trace message.
	 * @param msg
	 * @param params
	 */
	public void trace( String msg, Object...params ) { log( TRACE, null, msg, params ); }
	public void debug( String msg, Object...params ) { log( Level.FINE, null, msg, params ); }
	public void info( String msg, Object...params )  { log( Level.INFO, null, msg, params ); }
	public void warn( String msg, Object...params )  { log( Level.WARNING, null, msg, params ); }
	public void error( String msg, Object...params ) { error( null, msg, params ); }
	/**
	 * Registered exception handlers run only when a throwable is supplied, and after the message
	 * is logged.
	 */
	public void error( Throwable thrown, String msg, Object...params ) {
		log( Level.SEVERE, thrown, msg, params );
		if( thrown != null ) {
			// Iterates without holding the exceptionHandlers lock, so registering concurrently can
			// throw ConcurrentModificationException.
			exceptionHandlers.forEach( eh -> eh.handle( thrown ) );
		}
	}

	
	/** Output a progress tick character. */
	public void tick( Level level ) { log( level, "." ); }
	
	public void log( Level level, String msg, Object...params ) { log( level, null, msg, params ); }

	
	/**
	 * Formatting and prefixing happen only when the level is enabled, so disabled calls cost just
	 * the level check.
	 */
	private void log( Level level, final Throwable throwable, String msg, Object...params ) {
		if( logger.isLoggable( level ) ) {
			// format the message
			msg = ( params.length==0 ? msg : String.format( msg, params ) );
		
			if( prefix != null ) {
				msg = prefix + ": " + msg;
			}
			
			if( suppressDups ) {
				synchronized( lastLock ) {
					// if not duplicate, log the previous line with a count message, then log this one; duplicates are only counted
					if( msg == null || !msg.equals( lastLog ) ) {
						// The repeat summary is written only after more than two suppressed
						// copies; lastCount 3 means the message was seen four times in all.
						if( lastCount > 2 ) {
							// The summary is logged at the level and with the throwable of the new
							// message, not of the repeated one.
							lastLog += String.format( " (repeated %d times)", lastCount );
							if( throwable == null ) {
								logger.log( level, lastLog );
							} else {
								logger.log( level, lastLog, throwable );
							}
						}
						lastLog = msg;
						lastCount = 0;
					} else {
						lastCount++;
						return;
					}
				}
			}
			
			// log the message
			if( throwable == null ) {
				logger.log( level, msg );
			} else {
				logger.log( level, msg, throwable );
			}
		}
	}
	
	/**
	 * Unknown levels fall back to their full name; comparison is by identity against the standard
	 * constants.
	 */
	public static String getLevelShortCode( Level level ) {
		if( level == TRACE )          return "t";
		if( level == Level.INFO )     return " ";
		if( level == Level.WARNING )  return "w";
		if( level == Level.SEVERE )   return "X";
		
		return level.getName();
	}
	
	
	/**
	 * Walks up the superclass chain until a registered logger is found, printing each miss to
	 * stderr; returns null if none exists.
	 */
	private static Logger findLogger( Class<?> loggedClazz ) {
		//... get logger for the loggedClass (it or a superclass)
		Logger logger = null;
		Class<?> clazz = loggedClazz;
		while( logger == null && clazz != null ) {
			logger = LogManager.getLogManager().getLogger( clazz.getName() );
			if( logger == null ) {
				System.err.println( "No logger found for class '" + clazz.getName() + "'" );
				clazz = clazz.getSuperclass();
			}
		}
		if( logger == null ) {
			LOG_LOG.log( Level.WARNING, "Cannot find logger for class '"+ loggedClazz +"' (or superclasses)" );
		}
		return logger;
	}
	
	private static boolean setLogLevel( Level level, Class<?> clazz ) {
		// make sure the class is loaded before looking up its logger
		try {
			// Loading the class first lets its static Log field register its logger before the
			// lookup.
			Class.forName( clazz.getName() );
		} catch( ClassNotFoundException ignore ) {
		}
		Logger logger = findLogger( clazz );
		if( logger != null ) {
			logger.setLevel( level );
			String levelName = level==TRACE ? "TRACE" : level.getName();
			LOG_LOG.log( Level.INFO, String.format( "%s level logging enabled for %s", levelName, clazz.getName() ) );
			return true;
		} else {
			return false;
		}
	}
	
	
	// *****************************************************************
	// ****** Public Static Methods ************************************
	// *****************************************************************
	
	public static File getLogFolder() { return logFolder; }
	
	/**
	 * Use whenever logging is not initialised (early console reporting)
	 */
	static public final void report( String msg, Object...args ) {
		// A trailing newline is added because printf does not add one.
		if( !msg.endsWith( "\n" ) ) { msg+="\n"; }
		
		System.out.printf( msg, args );
		System.out.flush();
	}
	
	/**
	 * @param dir directory to write log files to. 
	 * @return null if directory is not usable.
	 */
	private static File initialiseLogFolder( File dir ) {
		// Returns null when the folder cannot be created or a temp file in it cannot be created
		// and deleted.
		if( dir != null ) {
			boolean folderOk = false;
			try {
				folderOk = dir.exists() || dir.mkdirs();
				if( folderOk ) {
					// check folder is writable / deletable
					File tmpFile = File.createTempFile( "log", "test", dir );
					folderOk = tmpFile.exists() && IoUtil.deleteFile( tmpFile );
				}
			} catch( Throwable expectedForSomeFoldersAndOk ) {
			}
			
			if( !folderOk ) {
				LOG_LOG.warning( "Can't create/delete tmp file in writeToFileFolder: " + dir.getAbsolutePath() );
				dir = null;
			}
		}
		return dir;
	}
	
	/**
	 * Initialise the logging system.
	 * Log output is specified by the logging settings files that is passed in
	 */
	public static void initialiseLogging( final LoggingSetting loggingSettings ) {
		// Sets initialised before configuring, so a Log built during configuration does not start
		// a second initialisation.
		synchronized( lock ) {
			// NOTE: the desired file may not exist
			initialised = true;
			
			File propFile = new File( "logging.properties" );
			// A logging.properties file in the working directory takes precedence over the
			// generated configuration.
			boolean useFile = propFile.exists();
			LOG_LOG.info( propFile.getAbsolutePath() + (useFile?" exists!" : " doesn't exist." ) );
			
			try {
				if( loggingSettings.getLogDir() != null ) {
					logFolder = initialiseLogFolder( loggingSettings.getLogDir() );
				}
				readConfiguration( loggingSettings, propFile, useFile );
				
				// check that formatter can be instantiated
				checkFormatterClassesCanBeInstantiated();
				
				LOG_LOG.info( String.format( "Log system initialised from %s",
				                             (useFile ? propFile.getAbsolutePath() : "default configuration") ) );
			} catch( Exception iox ) {
				// Initialisation errors are printed but not rethrown, so the program continues
				// with whatever configuration was applied.
				System.err.printf( "Error initialising Log system from %s: %s", (useFile ? propFile.getAbsolutePath() : "default configuration"), iox );
				iox.printStackTrace();
			}
			
			//... add an Uncaught Exception handler
			Thread.setDefaultUncaughtExceptionHandler( ( Thread thread, Throwable error ) -> {
				// Write the exception using logging resources - if they are available
				try {
					Log x = Log.makeLogForClassName( "uncaught-exception" );
					x.error( error, "uncaught exception %s", thread.getName() );
				} catch( Throwable e ) {
					// MUST catch error to avoid potential recursion on exception thrown in UncaughtExceptionHandler
					error.printStackTrace();
				}
			} );
		}
	}

	private static void readConfiguration( LoggingSetting loggingSettings,
											File propFile, boolean useFile ) throws IOException {
		if( useFile ) {
			//... read from logging.properties in the working directory
			try (InputStream is = new java.io.FileInputStream( propFile )) {
				LogManager.getLogManager().readConfiguration( is );
			}
		} else {
			//... no file, so generate the configuration from the logging settings
			String propStr = generateLogConfig( loggingSettings );
			// The generated configuration is encoded with the platform default charset.
			try (InputStream is = new ByteArrayInputStream( propStr.getBytes() )) {
				LogManager.getLogManager().readConfiguration( is );
			}
		}
	}

	private static String generateLogConfig( LoggingSetting loggingSettings ) {
		// The junit.logfolder property supplies a folder only when no log folder was set up.
		if( logFolder != null || System.getProperty( "junit.logfolder" ) != null ) {
			// NOTE: without a log folder, a junit test may supply one with the junit.logfolder property
			if( logFolder == null ) {
				logFolder = new File( System.getProperty( "junit.logfolder" ) );
				if( !logFolder.exists() )
					logFolder.mkdirs();
			}	
		}
		
		return loggingSettings.generateConfigString( logFolder );
	}

	private static void checkFormatterClassesCanBeInstantiated() throws ClassNotFoundException {
		checkExists( LogManager.getLogManager().getProperty( "java.util.logging.ConsoleHandler.formatter" ));
		checkExists( LogManager.getLogManager().getProperty( "java.util.logging.FileHandler.formatter" ));
	}

	private static void checkExists( String formatterClassName ) throws ClassNotFoundException {
		// An empty or missing formatter property is skipped; a set but unloadable class fails
		// initialisation.
		if( StringUtil.isNotEmpty( formatterClassName ) ) {
			Class.forName( formatterClassName );
		}
	}


	// *****************************************************************
	// ****** Private *************************************************
	// *****************************************************************
	
	private Log( Logger logger ) {
		this( logger, null );
	}
	
	
	private Log( Logger logger, String prefix ) {
		this.logger = logger;
		this.prefix = prefix;
		// ensure logging system is initialised before any loggers are used
		synchronized( lock ) {
			if( !initialised ) initialiseLogging( new LoggingSetting() );
		}
	}
	
	public String getName() { return logger.getName(); } 


	// ***********************************************************************
	// ****** Other Public Static Methods
	// ***********************************************************************

	public static void flush() {
		// Flushes only the handlers attached directly to LOG_LOG, not those of the root logger.
		for( Handler handler: LOG_LOG.getHandlers() ) {
			handler.flush();
		}
	}
	
	public static void shutdown() {
		// Locks on the Log class, not on the lock object used for initialisation.
		synchronized( Log.class ) {
			LOG_LOG.info( "Shutdown" );
			flush();
		}
	}

	/** Run the given method with the logging lock */
	public static void runWithLock( Runnable runnable ) {
		synchronized( lock ) {
			runnable.run();
		}
	}
	
	public static interface LogExceptionHandler {
		void handle( Throwable t );
	}
	
	public static void registerExceptionHandler( LogExceptionHandler handler ) {
		synchronized( exceptionHandlers ) {
			exceptionHandlers.add( handler );
		}
	}
	
	public static void deregisterExceptionHandler( LogExceptionHandler handler ) {
		synchronized( exceptionHandlers ) {
			exceptionHandlers.remove( handler );
		}
	}
}
