/*
 * Builds the optional SQL connection. With no SQL section or a blank connection string it returns
 * null at once; otherwise it loads the configured driver class from the jars in a driver folder,
 * registers it with DriverManager and connects. Connection and driver errors are logged and give a
 * null result with a warning, while an unreadable driver folder ends the process.
 */
package com.albenex.pss.user.importer.tool.util.sql;

import com.albenex.pss.user.importer.tool.config.Configuration;
import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.stream.Stream;

/**
 * Responsible for setting up, configuring and returning the SQL connection.
 * If the connection cannot be made, it is ignored and null is returned.
 */
public class ConnectionManager {
	
	/**
	 * This path is relative, so it resolves against the working directory of the process.
	 */
	private static final String DEFAULT_DATABASE_DRIVERS_FOLDER = "./UserImportData/database-drivers";
	private static final Log LOG = Log.makeLog();
	
	private ConnectionManager() {
	}

	public static Connection getConnection(Configuration configuration) {
		if (configuration.getSqlConnection() == null) {
			return null;
		}

		String connectionString = configuration.getSqlConnection().getConnectionString();
		if (StringsUtil.isNullOrWhiteSpace(connectionString)) {
			return null;
		}

		try {
			LOG.trace("Loading driver...");
			readAndRegisterDrivers(configuration.getSqlConnection().getDriverFolderPath(), configuration.getSqlConnection().getDriverClassName());
			LOG.trace("Driver loaded.");
			LOG.info("Connecting to the database...");
			Connection connection;
			connection = DriverManager.getConnection(connectionString);
			// Default values are mapped only after the connection succeeds, so a failed connection
			// leaves the SQL settings as they were read.
			configuration.getSqlConnection().mapDefaultValues();
			LOG.info("Connection established to '" + connection.getMetaData().getDatabaseProductName() + "' database.");
			return connection;
		}
		catch (SQLException e) {
			LOG.error("Failed to create the database connection. " + e.getMessage());
			LOG.trace(e, e.getMessage());
		}
		catch (IllegalArgumentException e) {
			LOG.error(e.getMessage());
		}

		LOG.warn("User Import Tool will ignore the SQL connection.");
		return null;
	}
	
	private static void readAndRegisterDrivers(String databaseDriverFolderPathFromConfigurationFile, String driverClassName) {
		// read all drivers from the folder
		String driverFolderName = chooseDatabaseDriverFolder(databaseDriverFolderPathFromConfigurationFile);
		// Files.walk is recursive, so every regular file anywhere below the folder is tried as a
		// driver jar, whatever its extension.
		try (Stream<Path> paths = Files.walk(Paths.get(driverFolderName))) {
			paths
			.filter(path -> Files.isRegularFile(path))
			.forEach(driverFile -> {
				try {
					// Builds a URL of the form jar:file:<absolute path>!/ so the class loader
					// reads the file as a jar archive.
					URL driverJarUrl = new URL("jar", "", "file:" + driverFile.toAbsolutePath()+"!/");
					// Each file gets its own class loader, so when several jars hold the class,
					// each of them registers its own driver.
					URLClassLoader ucl = 
							new URLClassLoader(new URL[] {driverJarUrl});
					Driver driver = (Driver)Class.forName(driverClassName, true, ucl).getDeclaredConstructor().newInstance();
					// DriverManager only hands out drivers whose class the caller's class loader
					// can see, so the driver from the private loader is registered through the
					// DriverShim wrapper.
					DriverManager.registerDriver(new DriverShim(driver));	
				} 
				catch (MalformedURLException e) {
					LOG.error("Failed to get the driver jar file. " + e.getMessage());
					LOG.trace(e, e.getMessage());
				}
				catch (InstantiationException
						| IllegalAccessException | InvocationTargetException
						| NoSuchMethodException | SecurityException e) {
					LOG.error("Failed initialise the driver. " + e.getMessage());
					LOG.trace(e, e.getMessage());
				}
				catch (IllegalArgumentException e) {
					LOG.error(e.getMessage());
				}
				catch (SQLException e) {
					LOG.error("Failed to register the driver. " + e.getMessage());
					LOG.trace(e, e.getMessage());
				}
				catch (ClassNotFoundException e) {
				}
			});
		} catch (IOException ex) {
			LOG.error("Invalid path. " + ex.getMessage());
			// Exit code 2 is passed to InternalConfiguration.logCodeAndExit, so a missing or
			// unreadable folder stops the tool instead of just skipping SQL.
			InternalConfiguration.logCodeAndExit(LOG, 2);
		}
	}
	
	/**
	 * Falls back to the default folder when the configured path is blank or is not a directory.
	 * For example, a path naming a single jar file is logged as an error and replaced by the
	 * default.
	 */
	private static String chooseDatabaseDriverFolder(String databaseDriverFolderPathFromConfigurationFile) {
		if (StringsUtil.isNullOrWhiteSpace(databaseDriverFolderPathFromConfigurationFile)) {
			return DEFAULT_DATABASE_DRIVERS_FOLDER;
		}
		File databaseDriverFolder = new File(databaseDriverFolderPathFromConfigurationFile);
		if (!databaseDriverFolder.isDirectory()) {
			LOG.error(databaseDriverFolderPathFromConfigurationFile + " is not a directory. Setting driver folder path to default: " + DEFAULT_DATABASE_DRIVERS_FOLDER);
			return DEFAULT_DATABASE_DRIVERS_FOLDER;
		}
		return databaseDriverFolderPathFromConfigurationFile;
	}
}
