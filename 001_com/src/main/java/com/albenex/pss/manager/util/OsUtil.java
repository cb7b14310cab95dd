package com.albenex.pss.manager.util;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.auth.Authorisation;
import com.albenex.pss.manager.auth.WindowsSystemAuthUtil;
import com.albenex.pss.manager.db.PssDbInitException;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.logic.certificates.CoreKeyEncryptor;
import com.albenex.pss.manager.model.DirectoryPermissionException;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.service.PssServerRemote;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DeferredLog;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.LinuxUtil;
import com.albenex.pss.util.Principals;
import com.albenex.pss.util.RunEnvironment;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TimeZoneUtil;
import com.albenex.pss.util.WindowsDriveMapper;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.awt.Desktop;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * Service providing platform or OS specific operations on paths, filenames and
 * configuration, layered over Java APIs where necessary
 */
public class OsUtil {

	private static final DeferredLog LOG = DeferredLog.makeLog();

	private static final String PROP_PG_SQL_INST = "pgSqlInst";
	private static final String EXE_PATH_PREFIX = "appPath";
	private static final String PROP_BOUNDARY_INST = "boundaryInst";
	private static final String PROP_DOTNET_INST = "dotnetInst";
	
	public static Integer FORCED_CLUSTER_SIZE = null;
	public static final boolean RUNNING_IN_DEV_TREE;
	public static final boolean RUNNING_IN_JUNIT;
	public static final boolean RUNNING_IN_DEBUGGER;
	public static final String APP_NAME; 
	
	/** The value of os.name, for information and for more detailed checks beyond isWindows() */
	public static final String OS_NAME;
	
	public static final long MAXIMUM_MEMORY_MB;
	public static final boolean IS_ARCH_64;

	private enum Platform {
		Linux, 
		Windows
	}

	private static Platform platform;
	private static TypedProperties properties;
	
	static {
		File cwd = new File(System.getProperty("user.dir"));
		// Whether the dev tree is in use depends only on a ".project" file in the working
		// directory. Its parent is taken as the root of the dev tree.
		RUNNING_IN_DEV_TREE = new File(cwd, ".project").isFile();
		RUNNING_IN_JUNIT = RunEnvironment.RUNNING_IN_JUNIT;
		RUNNING_IN_DEBUGGER = RunEnvironment.RUNNING_IN_DEBUGGER;
		OS_NAME = System.getProperty("os.name");
		// Only the "amd64" arch string counts as 64-bit, so any other arch, including other 64-bit
		// ones, is reported as 32-bit.
		IS_ARCH_64 = "amd64".equals(System.getProperty("os.arch"));
		// For example, a 4 GiB max heap gives 4294967296 / 1048576 = 4096 MB.
		MAXIMUM_MEMORY_MB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
		if (StringUtil.isEmpty(OS_NAME))
			throw new UnsupportedOperationException("os.name is not defined");
		
		String upper = OS_NAME.toUpperCase(Locale.ROOT);
		if (upper.startsWith("LINUX"))
			platform = Platform.Linux;
		else if (upper.startsWith("WINDOWS"))
			platform = Platform.Windows;
		else
			throw new UnsupportedOperationException("unsupported os.name: " + OS_NAME);
		
		String appName;
		if (RUNNING_IN_JUNIT)
			appName = System.getProperty("unittest.pss.appname");
		else
			appName = System.getProperty("pss.appname");
		// Outside JUnit on Windows there is no fallback, so APP_NAME stays null unless pss.appname
		// is set.
		if (appName == null) {
			if (RUNNING_IN_JUNIT)
				appName = "unittest";
			else if (platform == Platform.Linux)
				appName = "pss_manager";
		}
		APP_NAME = appName;

		String libraryPath = null; // For -Djava.library.path

		// Paths for executables, supporting files, installed docs
		String appPath;
		String sysAppPath;
		String sharePath;

		// PostgreSQL root dir, containing one subdir per version
		String pgSqlInst;

		// Firmware data dir
		String firmwarePath;

		String dotnetInst;
		String boundaryInst;
		
		// The filename extension of executables on this platform - eg "" or ".exe"
		String exe;

		File devTree = RUNNING_IN_DEV_TREE ? cwd.getParentFile() : null;
		File devBuildTree = RUNNING_IN_DEV_TREE ? FileUtil.file(devTree, "pss-basestation", "build") : null;

		switch (platform) {
		case Linux:
			boolean running_on_rpm_system = new File("/var/lib/rpm").isDirectory();
			String installRoot;
			boolean sysExesInExePath;
			if (RUNNING_IN_DEV_TREE) {
				installRoot = devBuildTree + "/linux/install/opt/pss/usr";
				sysExesInExePath = true;
				libraryPath = installRoot + "/bin";
			} else {
				// An installed build is expected to run from inside the install root, such as bin,
				// so the parent of the working directory becomes the root.
				installRoot = cwd.getParentFile().toString();
				// On RPM systems the tools come with the install, so they use the app path. On
				// other systems sysAppPath is empty and the tools are found on the system PATH.
				sysExesInExePath = running_on_rpm_system;
			}
			appPath = installRoot + "/bin/";
			sysAppPath = sysExesInExePath ? appPath : "";
			sharePath = installRoot + "/share/";
			pgSqlInst = installRoot + "/pgsql";
			firmwarePath = installRoot + "/lib/firmware/";
			dotnetInst = installRoot + "/lib/dotnet";
			boundaryInst = installRoot + "/bin/boundary";
			exe = "";
			break;
		case Windows:
			if (RUNNING_IN_DEV_TREE) {
				installRoot = devBuildTree + "\\win64\\install";
				appPath = installRoot + "\\";
				sysAppPath = appPath;
				sharePath = appPath + "share\\";
				libraryPath = installRoot;
				pgSqlInst = devBuildTree + "\\win64\\install\\pgsql";
				dotnetInst = devBuildTree + "\\win64\\install\\dotnet";
				boundaryInst = devBuildTree + "\\win64\\install\\boundary";
			} else {
				// Empty prefixes make the installed Windows paths relative to the working
				// directory, which is therefore expected to be the install directory.
				appPath = "";
				sysAppPath = "";
				sharePath = "share\\";
				pgSqlInst = "pgsql";
				dotnetInst = "dotnet";
				boundaryInst = "boundary";
			}
			firmwarePath = appPath + "firmware\\";
			exe = ".exe";
			break;
		default:
			throw new Error("Unsupported platform " + OsUtil.platform);
		}
		
		String fileRoot;
		File ecScripts;
		if (RUNNING_IN_DEV_TREE) {
			fileRoot = FileUtil.file(devTree, "web").toString();
			ecScripts = FileUtil.file(devTree, "edgecontroller", "img") ;
		} else {
			// The '/' separators are converted to the platform separator, so the same literal
			// works on both platforms.
			fileRoot = appPath + "webserver/manager".replace('/', File.separatorChar);
			ecScripts = FileUtil.file(sharePath, "ec-scripts");
		}

		// libraryPath is only non-null in the dev tree; an installed build must get its library
		// path from the launcher, so reaching this branch outside the dev tree is an error.
		if (libraryPath != null) {
			if (!RUNNING_IN_DEV_TREE)
				throw new Error("Library path should be set by launcher");
			System.setProperty("java.library.path", libraryPath);

			try {
				try {
					// Overwriting the JDK's cached user library paths lets System.loadLibrary see
					// the dev-tree directory set just above; java.library.path is otherwise read
					// only once at JVM startup, so setting the property alone has no effect on
					// native loading.
					Class<?> innerClass = Class.forName("jdk.internal.loader.NativeLibraries$LibraryPaths");
					Field field = innerClass.getDeclaredField("USER_PATHS");
					MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Field.class, MethodHandles.lookup());
					VarHandle modifiers = lookup.findVarHandle(Field.class, "modifiers", int.class);
					// Clears the FINAL bit on the USER_PATHS field so that the reflective set
					// below is allowed.
					modifiers.set(field, field.getModifiers() & ~Modifier.FINAL);

					field.setAccessible(true);
					// The static field is replaced with the parsed path array, in the same split
					// form the JDK itself builds from java.library.path.
					field.set(innerClass, parsePath(libraryPath));
				} catch (Throwable t) {
					// Fallback for JVMs without NativeLibraries$LibraryPaths
					try {
						// On JVMs without NativeLibraries, asking ClassLoader to re-initialise its
						// library paths makes it read the updated java.library.path.
						Method initLibraryPaths = ClassLoader.class.getDeclaredMethod("initLibraryPaths");
						initLibraryPaths.setAccessible(true);
						initLibraryPaths.invoke(null);
					} catch (NoSuchMethodException e) {
						// Resetting sys_paths to null forces library paths to be re-read
						// from the (now extended) value of java.library.path on next use
						Field sysPathsField = ClassLoader.class.getDeclaredField("sys_paths");
						sysPathsField.setAccessible(true);
						sysPathsField.set(null, null);
					}
				}
				
			} catch (Throwable e) {
				// Any failure here stops class initialisation, because in the dev tree native
				// libraries could not be found without the path change.
				throw new Error(e);
			}
		}

		properties = new TypedProperties();
		properties.add("dvd.author.tool", sysAppPath + "dvdauthor" + exe);
		properties.add("ffmpeg.path", sysAppPath + "ffmpeg" + exe);
		properties.add("ffmpeg.tool", sysAppPath + "ffmpeg" + exe);
		properties.add("ffprobe.tool", sysAppPath + "ffprobe" + exe);
		properties.add("codec_server.exe", appPath + "pss-cs" + exe);
		properties.add(EXE_PATH_PREFIX, appPath);
		properties.add(PROP_PG_SQL_INST, pgSqlInst);
		properties.add("web.fileRoot", fileRoot);
		properties.add("mkpss2eeprom.tool", sysAppPath + "mkpss2eeprom" + exe);
		properties.add(PROP_BOUNDARY_INST, boundaryInst);
		properties.add(PROP_DOTNET_INST, dotnetInst);
		properties.add("pss-bas.jar", appPath + "pss-bas.jar");
		properties.add("redact.text.fontdir", sharePath + "fonts");

		properties.add("pss3.firmware.image", firmwarePath + "pss3.img");
		properties.add("pss4.firmware.image", firmwarePath + "pss4.img");
		properties.add("v14.6.7.pss4.firmware.image", firmwarePath + "pss4-V14.6.7.img");
		properties.add("icb.firmware.dt.image", firmwarePath + "dock-controller-dt.img");
		properties.add("icb.firmware.fex-to-dt.image", firmwarePath + "dock-controller-fex-to-dt.img");
		properties.add("pss.dock.firmware.image", firmwarePath + "pss-dock.img");

		properties.add("ec.scripts.static.ip", FileUtil.file(ecScripts, "static-ip.sh").toString());
		properties.add("ec.scripts.wifi", FileUtil.file(ecScripts, "wifi.sh").toString());

		switch (platform) {
		case Linux:
			properties.add("mkisofs.tool", "genisoimage");
			properties.add("usb.driver.process.names", "pss-libusb");
			properties.add("service.path", "/lib/systemd/system/pss-manager.service");
			properties.add("docs.page.path", sharePath + "docs.html");
			properties.add("rtsp.server.port", "8554");
			break;
		case Windows:
			properties.add("mkisofs.tool", appPath + "genisoimage" + exe);
			properties.add("usb.driver.process.names", "pss-usbio,pss-winusb");
			properties.add("service.path", appPath + "pss_service" + exe);
			properties.add("docs.page.path", appPath + "docs.html");
			properties.add("rtsp.server.port", "554");
			break;
		}

		if (RUNNING_IN_DEV_TREE) {
			File pssKeys = FileUtil.file(devTree, "pss-keys");
			properties.add("keys.device.reset", FileUtil.file(pssKeys, "key-reset", "id_rsa").toString());
			properties.add("keys.device.demo", FileUtil.file(pssKeys, "key-demo", "id_rsa").toString());
			File keys = FileUtil.file(pssKeys, "platform");
			properties.add("keys.ec.bootstrap", FileUtil.file(keys, "bootstrap.plk").toString());
			properties.add("keys.ec.support", FileUtil.file(keys, "support.plk").toString());
		} else {
			File keys = FileUtil.file(sharePath, "keys");
			properties.add("keys.device.reset", FileUtil.file(keys, "id_rsa-reset").toString());
			properties.add("keys.device.demo", FileUtil.file(keys, "id_rsa-demo").toString());
			properties.add("keys.ec.bootstrap", FileUtil.file(keys, "bootstrap.plk").toString());
			properties.add("keys.ec.support", FileUtil.file(keys, "support.plk").toString());
		}
	}

	/**
	 * Parse path string into array of strings split by path separator character
	 */
	private static String[] parsePath(String ldPath) {
		char ps = File.pathSeparatorChar;
		ArrayList<String> paths = new ArrayList<String>();
		int pathStart, pathEnd;
		// Splits on the platform path separator, and each empty element becomes ".". For example
		// ":a::b" on Linux gives [".", "a", ".", "b"].
		for (pathStart = 0; (pathEnd = ldPath.indexOf(ps, pathStart)) >= 0; pathStart = pathEnd + 1)
			paths.add(pathStart < pathEnd ? ldPath.substring(pathStart, pathEnd) : ".");
		int ldLen = ldPath.length();
		// The text after the last separator is always added, so a trailing separator ("a:") yields
		// a final "." and an empty string yields ["."].
		paths.add(pathStart < ldLen ? ldPath.substring(pathStart, ldLen) : ".");
		return paths.toArray(new String[paths.size()]);
	}

	public static void logPlatformInfo() {
		LOG.info("appName = %s, junit = %s, debugger = %s, osInfo = %s, maxMemory = %s", //
			APP_NAME, RUNNING_IN_JUNIT, RUNNING_IN_DEBUGGER, makeOsInfo(), String.format("%sMb", MAXIMUM_MEMORY_MB));
		TimeZoneUtil.logStartupInfo();
	}

	private static String makeOsInfo() {
		return String.format("%s %s", IS_ARCH_64 ? "64-bit" : "32-bit", OS_NAME);
	}

	/**
	 * Return a platform specific path or setting by property name
	 */
	public static String getProperty(String property) {
		return properties.getProperty(property);
	}
	
	public static final String endl = System.getProperty("line.separator");

	public static String getOsName() {
		switch (platform) {
		case Linux:
			return getLinuxOsId();
		case Windows:
			return "Windows";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Accepts only the exact strings "Windows" and "Linux", matching what getOsName returns on
	 * Windows. On Linux getOsName returns the os-release ID (for example "ubuntu"), which this
	 * method rejects.
	 */
	private static Platform getPlatform(String osName) {
		if ("Windows".equals(osName)) {
			return Platform.Windows;
		} else if ("Linux".equals(osName)) {
			return Platform.Linux;
		} else {
			throw new UnsupportedOperationException("Unexpected OS name: " + osName);
		}
	}

	public static boolean isWindows() {
		return platform == Platform.Windows;
	}

	/**
	 * Return the path to the bin directory for the given major Postgres version
	 * @param pgVersion
	 * @return
	 */
	public static String getPgBinDir(PssPostgresDatabaseServer.PgVersion pgVersion) {
		String baseDir;
		String versionDir;
		// Where the PostgreSQL binaries are stored, this will be different for different PostgreSQL versions 
		// and different platforms.
		switch (pgVersion) {
		case PG_17:
			baseDir = OsUtil.getProperty(PROP_PG_SQL_INST);
			versionDir = "17.5";
			break;
		case PG_13:
			baseDir = OsUtil.getProperty(PROP_PG_SQL_INST);
			versionDir = "13.12";
			break;
		case PG_8_3:
			// 8.3 data can no longer be upgraded because no binaries for it are located, so this
			// stops with a message for the user.
			throw new Error("Cannot upgrade from postgres version " + pgVersion + "; please contact support");
		default:
			throw new Error("Unknown postgres version " + pgVersion);
		}
		
		// Gives a path with a trailing separator, for example "pgsql/17.5/bin/" on an installed
		// Linux system, so callers can append an executable name directly.
		return baseDir + File.separator + versionDir + File.separator + "bin" + File.separator;
	}

	/**
	 * Return if pg start database should be started with pg_ctl, 
	 * starting the process in the background and control it
	 * @param pgVersion
	 * @return
	 */
	public static boolean getPgStartWithPgCtl(PssPostgresDatabaseServer.PgVersion pgVersion) {
		// Only Windows with PG_8_3 uses pg_ctl. Any other combination that reaches the end throws.
		switch (platform) {
		case Linux:
			return false;
		case Windows:
			switch (pgVersion) {
			case PG_17:
			case PG_13:
				return false;
			case PG_8_3:
				return true;
			}	
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Return the default value of shared_buffers for this platform. 
	 * The value is a PG format string - eg "24MB" and suitable for writing into
	 * postgresql.conf
	 * @return
	 */
	public static String getPgSharedBuffers() {
		switch (platform) {
		case Linux:
			return "24MB";
		case Windows:
			return "32MB";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the program files path to the Boundary service folder. Each service has individual subfolders.
	 * @return The service folder location.
	 */
	public static String getBoundaryServiceDir() {
		return getProperty(PROP_BOUNDARY_INST);
	}

	/**
	 * Returns the full path including the executable name for the dotnet app dotnet.exe on windows and dotnet on linux.
	 * @return The dotnet executable file. Note: this file may not exist if dotnet is not installed on the system.
	 */
	public static String getDotnetRuntimeExe() {
		String dotnetDir = getProperty(PROP_DOTNET_INST);
		String suffix;

		switch (platform) {
		case Linux:
			suffix = "";
			break;
		case Windows:
			suffix = ".exe";
			break;
		default:
			throw new UnsupportedOperationException();
		}

		return dotnetDir + File.separator + "dotnet" + suffix;

	}

	/**
	 * Return true if UNIX domain sockets are supported, as required by the JDBC
	 * driver to connect to PostgreSQL without TCP.
	 * 
	 * @return
	 */
	public static boolean unixDomainSocketsSupported() {
		switch (platform) {
		case Linux:
			return true;
		case Windows:
			return false;
		}
		throw new UnsupportedOperationException();
	}

	/**
	 * Return the value for a registry setting
	 * 
	 * @param name           - the registry value name
	 * @param defaultIfEmpty - the default value to use if the setting is not
	 *                       specified
	 * @return the registry value or defaultIfEmpty if it cannot be found
	 */
	public static String readRegistryValue(String name, String defaultIfEmpty) {
		return readRegistryValue(null, name, defaultIfEmpty, false);
	}

	/**
	 * Return the value for a registry setting
	 * 
	 * @param subkeys        - optional string of sub keys appended to root registry
	 *                       key for location
	 * @param name           - the registry value name
	 * @param defaultIfEmpty - the default value to use if the setting is not
	 *                       specified
	 * @return the registry value or defaultIfEmpty if it cannot be found
	 */
	public static String readRegistryValue(String subkeys, String name, String defaultIfEmpty) {
		return readRegistryValue(subkeys, name, defaultIfEmpty, false);
	}

	/**
	 * Return the value for a registry setting
	 * @param subkeys        - optional string of sub keys appended to root registry
	 *                       key for location
	 * @param name           - the registry value name
	 * @param defaultIfEmpty - the default value to use if the setting is not
	 *                       specified
	 * @param release30      - include 3.0 registry area
	 * @return the registry value or defaultIfEmpty if it cannot be found
	 */
	public static String readRegistryValue(String subkeys, String name, String defaultIfEmpty, boolean release30) {
		for (String key : RegistryAccess.getReadKeys(release30)) {
			if (subkeys != null)
				key += "\\" + subkeys;

			String result = null;
			switch (platform) {
			case Linux:
				result = RegistryAccessLinux.readValue(key, name);
				break;
			case Windows:
				result = RegistryAccessWindows.readValue(key, name);
				break;
			default:
				throw new UnsupportedOperationException();
			}

			if (StringUtil.isNotEmpty(result)) {
				return result;
			}
		}
		// The keys are tried in the order returned by getReadKeys, and the first non-empty value
		// wins. Empty values count as missing.
		LOG.info("No value for registry name '%s' - using default='%s'", name, defaultIfEmpty);
		return defaultIfEmpty;
	}

	/**
	 * Write registry setting back to platform registry. Ignores failure to set
	 * registry (ie safe to call in environment without registry access).
	 * 
	 * @param name
	 * @param value
	 * @return true if operation succeeded
	 */
	public static boolean writeRegistryValue(String name, String value) {
		return writeRegistryValue(null, name, value);
	}

	/**
	 * Write registry setting back to platform registry. Ignores failure to set
	 * registry (ie safe to call in environment without registry access).
	 * 
	 * @param subkeys
	 * @param name
	 * @param value
	 * @return true if operation succeeded
	 */
	public static boolean writeRegistryValue(String subkeys, String name, String value) {
		String key = RegistryAccess.getWriteKey();
		if (subkeys != null)
			key += "\\" + subkeys;
		// A null value is written as an empty string, and readers treat an empty string as unset.
		value = StringUtil.defaultIfEmpty(value, "");
		switch (platform) {
		case Linux:
			return RegistryAccessLinux.writeValue(key, name, value);
		case Windows:
			return RegistryAccessWindows.writeValue(key, name, value);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static File[] listDeviceDrives() {
		switch (platform) {
		case Linux:
			// On Linux the device drives are the subdirectories of /media.
			return IoUtil.listSubdirs(new File("/media"));
		case Windows:
			return File.listRoots();
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return the host OS specific characters that may not be used in a filename
	 * component or UNC share name component
	 * 
	 * @return
	 */
	public static String getInvalidFilenameCharacters() {
		switch (platform) {
		case Linux:
			return "/";
		case Windows:
			return "\\/^:?|\"<>%";
		default:
			throw new UnsupportedOperationException(); 
		}
	}
	
	/** 
	 * Returns true if the file path string contains only valid for the running platform.
	 * 
	 * @param path - the path to check
	 * @param allowFileSeparators - true if the path may contain file separators
	 * @return true if the path is valid for this platform
	 */
	public static boolean isValidFilePath(String path, boolean allowFileSeparators) {
		// The path is split on the platform separator, so on Linux a backslash is left inside a
		// part and is not treated as a separator.
		String[] parts = StringUtil.split(path, File.separator);
		if (!allowFileSeparators && parts.length > 1) {
			return false;
		}
		for (int p = 0; p < parts.length; p++) {
			String part = parts[p];
			// A leading drive letter such as "C:" on Windows would otherwise fail because of the
			// ':' character, so it is skipped.
			if (p == 0 && platform == Platform.Windows && part.matches("[A-Za-z]\\:")) {
				LOG.info("Path checking - ignoring root path part '%s'", part);
			} else if (StringUtil.containsAnyCharacter(part, getInvalidFilenameCharacters())) {
				LOG.warn("Path invalid - problem part is '%s'", part);
				return false;
			}
		}
		return true;
	}

	/**
	 * Create a DomainUser instance from login subject
	 * 
	 * @param subject
	 * @return
	 */
	public static DomainUser createDomainUserFromSubject(Subject subject) {
		String username = null;
		String domainname = null;
		// The first user and the first domain principal are kept, and later ones are only logged.
		// A subject with no user principal gets "unknown".
		for (Principal principal : subject.getPrincipals()) {
			if (Principals.isUnix(principal) || Principals.isNTUser(principal)) {
				if (username == null) {
					username = principal.getName();
				} else {
					LOG.warn("Ignoring additional user name principal %s: %s", principal.getClass().getSimpleName(),
							principal.getName());
				}
			} else if (Principals.isNTDomain(principal)) {
				if (domainname == null) {
					domainname = principal.getName();
				} else {
					LOG.warn("Ignoring additional domain name principal %s: %s",
							principal.getClass().getSimpleName(), principal.getName());
				}
			}
		}
		if (username == null) {
			LOG.warn("No user name pricipal found - using \"unknown\"");
			username = "unknown";
		}
		return new DomainUser(username, domainname);
	}

	/**
	 * Get the number of bytes in an OS filesystem cluster. This is the minimum
	 * chunk size for data that can be written aligned to the filesystem. If a
	 * smaller or unaligned data chunk is write then it may be converted to
	 * double-buffered IO in the OS thus making it slower.
	 * 
	 * @param dir
	 * @return
	 * @throws IOException on error
	 */
	public static long getFilesystemBytesPerCluster(File dir) throws IOException {
		// If FORCED_CLUSTER_SIZE is set, it overrides the real filesystem value on every platform.
		if (FORCED_CLUSTER_SIZE != null) {
			return FORCED_CLUSTER_SIZE;
		}
		switch (platform) {
		case Linux:
			return LinuxFileSystemUtil.getFragmentSize(dir);
		case Windows:
			return WindowsFileSystemUtil.getBytesPerCluster(dir);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static long getFilesystemFreeBytes(File dir) throws IOException {
	    // Call windows specific logic to ensure correct disk size
	    // is reported for multi-part mounted drives
		switch (platform) {
		case Windows:
			return WindowsFileSystemUtil.getFreeBytesAvailable(dir);
		default:
			break;
		}
		
		// Default (Linux)
		return dir.getUsableSpace();
	}

	/**
	 * Return the full path to a pss-built external app
	 * 
	 * @param processName basic name of application
	 * @return
	 */
	public static String getExternalAppPath(String processName) {
		return getProperty(EXE_PATH_PREFIX) + getAppName(processName);
	}

	/**
	 * Get the full file name of the application for this platform including any
	 * extension or prefix needed to make it executable.
	 * 
	 * @param processName
	 * @return the filename of the external app
	 */
	public static String getAppName(String processName) {
		switch (platform) {
		case Windows:
			return processName + ".exe";
		case Linux:
			return processName;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Kill a process with the given name
	 * 
	 * @param processName the basic base name of the process - eg "explorer"
	 * @return false if failed to kill the process
	 */
	public static boolean killProcess(String processName) {
		String appName = getAppName(processName);

		ProcessCommand cmd;
		switch (platform) {
		case Linux:
			cmd = ProcessCommand.withArgs("killall", appName);
			break;
		case Windows:
			cmd = ProcessCommand.withArgs("taskkill", "/F", "/IM", appName);
			break;
		default:
			throw new UnsupportedOperationException();
		}

		boolean result = false;
		try {
			// Success means killall or taskkill exited with 0. Finding no matching process gives a
			// non-zero exit and so returns false.
			result = ProcessUtils.execForeground(cmd) == 0;
		} catch (Exception x) {
			LOG.error(x, "Error executing killProcess command: %s", cmd);
		}
		return result;
	}

	/**
	 * Return file for the main application advanced configuration settings file
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getAppConfigFile() throws FileNotFoundException {
		return new File(OsUtil.getAppConfigDir(), getAppConfigFileName());
	}

	/**
	 * Return the basename of the main advanced configuration settings file for the
	 * application
	 * 
	 * @return
	 */
	public static String getAppConfigFileName() {
		switch (platform) {
		case Linux:
			return ".pss";
		case Windows:
			return "settings.txt";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return file for the file where the RMI password is saved, to allow shutdown
	 * of service
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getRmiConfigFile() throws FileNotFoundException {
		// The RMI settings file always stays in the non-redirected dir, so it can be found even
		// when the redirect target is missing or unreadable.
		return new File(getNonRedirectedAppConfigDir(), "rmi-settings.txt");
	}

	/**
	 * Return file to which the user running the service needs write permission
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getFileOwnedByServiceUser() throws FileNotFoundException {
		return getAppConfigDir();
	}

	/**
	 * Return dir containing application advanced configuration settings
	 * 
	 * @return
	 * @throws FileNotFoundException
	 */
	public static File getNonRedirectedAppConfigDir() throws FileNotFoundException {
		File path = getAppDataDir();
		switch (platform) {
		case Linux:
			break;
		case Windows:
			path = new File(path, "config"); // Main application data in config sub-folder
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return path;
	}

	/** 
	* Returns the config redirect value or null if there isn't any.
	 * @return the contents of the redirect file or null if it can't find it.
	 */
	public static String getConfigRedirectPath() throws FileNotFoundException {
		File configDirNoRedirect = getNonRedirectedAppConfigDir();
		File redirectFile = new File(configDirNoRedirect, "redirect.txt");
		// check to see if we have a redirect path. If not, just return
		if (!redirectFile.exists()) {
			return null;
		}
		try {
			// The trimmed file contents are used as the path, so surrounding whitespace and
			// newlines in redirect.txt are ignored.
			return IoUtil.readUtf8File(redirectFile).trim();
		} catch (IOException e) {
			throw new Error("Cannot read config file location from " + redirectFile + ": " + e.getMessage(), e);
		}
	}

	private static File appConfigDir;

	/**
	 * Return dir containing application advanced configuration settings
	 * @return The application configuration directory, variated by the config redirect file contents or the default appdata config directory
	 * @throws FileNotFoundException if no application configuration directory is specified or the path in the redirect file cannot be found
	 */
	public static File getAppConfigDir() throws FileNotFoundException {
		// The result is cached after the first successful lookup, including any redirect. Call
		// clearCachedAppConfigDir after redirect.txt changes so that the next call reads it again.
		if (appConfigDir != null) return appConfigDir;
		File path = getNonRedirectedAppConfigDir();
		String redirectPath = getConfigRedirectPath();
		if (redirectPath != null) {
			LOG.info("App config folder directed to %s", redirectPath);
			path = new File(redirectPath);
			// A redirect to a path that does not exist is an error, not a fallback to the default
			// config dir.
			if (!path.exists()) {
				throw new FileNotFoundException("Redirected app config folder " + path + " does not exist");
			}
		}
		appConfigDir = path;
		return path;
	}

	public static void clearCachedAppConfigDir() {
		appConfigDir = null;
	}

	/**
	 * Return dir containing application data files.
	 * 
	 * @return dir
	 */
	public static File getAppDataDir() throws FileNotFoundException {
		// Candidates are listed oldest brand first, so data left under an earlier product name is
		// still found after a rebrand.
		List<File> dirs = new ArrayList<File>();

		switch (platform) {
		case Linux:
			if (Brand.getBrandChanged1()) {
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld1()));
			}
			if (Brand.getBrandChanged2()) {
				dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProductOld2()));
			}
			dirs.add(FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct()));
			break;
		case Windows:
			try {
				String commonAppData = WindowsFileSystemUtil.commonAppDataPath();
				if (Brand.getBrandChanged1()) {
					dirs.add(FileUtil.file(commonAppData, InitSettings.getConfigKeyVendorOld1(), InitSettings.getConfigKeyProductOld1()));
				}
				if (Brand.getBrandChanged2()) {
					dirs.add(FileUtil.file(commonAppData, InitSettings.getConfigKeyVendorOld2(), InitSettings.getConfigKeyProductOld2()));
				}
				dirs.add(FileUtil.file(commonAppData, InitSettings.getConfigKeyVendor(), InitSettings.getConfigKeyProduct()));
			} catch (IOException e) {
				throw new FileNotFoundException("Could not get common app data path: " + e.getMessage());
			}
			break;
		default:
			throw new UnsupportedOperationException();
		}

		for (File dir : dirs) {
			if (dir.isDirectory()) {
				return dir;
			} else {
				LOG.info("No app-data dir at %s", dir);
			}
		}
		
		// Default result is last available
		return dirs.get(dirs.size() - 1);
	}

	/**
	 * Return the path to the dir which should generally be the parent of export
	 * directories created by this program.
	 * 
	 * @return the parent dir
	 */
	private static File getDefaultExportParentDir() {
		File parent = null;
		switch (platform) {
		case Windows:
			File[] roots = File.listRoots();
			try {
				File appdata = getAppDataDir();
				for (File root : roots) {
					// The export root is the drive that holds app data, found by path prefix. The
					// first root from listRoots is used if app data cannot be found or matches no
					// root.
					if (appdata.getAbsolutePath().startsWith(root.getAbsolutePath())) {
						parent = root;
						break;
					}
				}
			} catch (FileNotFoundException e) {
				LOG.error(e, "Could not get app-data dir");
			}
			if (parent == null) {
				parent = roots[0];
			}
			break;
		default:
			parent = new File(System.getProperty("user.home"));
			break;
		}
		return new File(parent, "pss-file-exports");
	}

	/**
	 * Return the path to the default directory for export results of auto
	 * playlists. FilenameConverter replacements are allowed.
	 * 
	 * @return
	 */
	public static File getDefaultAutoExportDir() {
		return new File(new File(getDefaultExportParentDir(), "${export.videoFile.device.serialNumber}"),
				"${recordingDateTime}");
	}

	/**
	 * Return the path to the default directory for an export result. FilenameConverter
	 * replacements are allowed.
	 * 
	 * @return
	 */
	public static File getDefaultExportDir() {
		return new File(
				new File(new File(getDefaultExportParentDir(), "${export.exportJob.signature}"), "${export.videoFile.device.serialNumber}"),
				"${recordingDateTime}");
	}

	/**
	 * Identify application startup/shutdown hook points for which custom scripts
	 * may be specified. Also other points of OS control API processing that may be
	 * customised
	 */
	public enum Hook {
		// Run by service / daemon at startup and shutdown
		SVC_START, SVC_STOP,

		// Run by user session limited service at startup and shutdown. It has the same
		// user access as the UI to config files etc
		USER_START, USER_STOP,

		// Run by user session before InitSettings constructor
		INIT_SETTINGS,
		
		// Run to perform additional health checks
		HEALTH_CHECK,
		;
		public boolean isUserScript() {
			return this == USER_START || this == USER_STOP;
		}
	}

	/**
	 * Return the basename to use for a hook script
	 * 
	 * @param hook the hook id
	 * @return the basename
	 */
	public static String getHookScriptName(Hook hook) {
		String name;
		switch (hook) {
		case SVC_START:
			name = "startup-hook-svc";
			break;
		case SVC_STOP:
			name = "shutdown-hook-svc";
			break;
		case USER_START:
			name = "startup-hook-user";
			break;
		case USER_STOP:
			name = "shutdown-hook-user";
			break;
		case INIT_SETTINGS:
			name = "init-settings";
			break;
		case HEALTH_CHECK:
			name = "health-check";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return name;
	}

	/**
	 * Return the path to a hook script.
	 * @param hook
	 * @return the path at which the hook script should be
	 * @throws FileNotFoundException if the directory for the script can't be found
	 */
	public static File getHookScriptFile(Hook hook) throws FileNotFoundException {
		String name = getHookScriptName(hook);
		String ext;
		switch (platform) {
		case Linux:
			ext = ".sh";
			break;
		case Windows:
			ext = ".bat";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		// User-session scripts live in the app data dir and are not affected by the config
		// redirect. Service scripts follow the config dir, which redirect.txt may move.
		if (hook.isUserScript()) {
			return new File(getAppDataDir(), name + ext);
		} else {
			return new File(getAppConfigDir(), name + ext);
		}
	}

	/**
	 * Run a hook script with a standard environment configuration
	 * 
	 * @param hook        hook point in program operation
	 * @param environment any environment variables additional to the standard set
	 * @return true if there is no script or the script returned zero exit
	 *         status
	 */
	public static boolean runHookScript(Hook hook, Map<String, String> environment) {
		return runHookScript(hook, environment, null, null);
	}

	/**
	 * Run a hook script with a standard environment configuration
	 * 
	 * @param hook                  hook point in program operation
	 * @param environment           any environment variables additional to the
	 *                              standard set
	 * @param stdoutFilterFactories optional filter factory generator for stdout
	 *                              copy
	 * @param stderrFilterFactories optional filter factory generator for stderr
	 *                              copy
	 * @return true if there is no script or the script returned zero exit
	 *         status
	 */
	public static boolean runHookScript(Hook hook, Map<String, String> environment, ProcessUtils.FilterFactory[] stdoutFilterFactories,
			ProcessUtils.FilterFactory[] stderrFilterFactories) {
		int result = runHookScriptWithResult(hook, environment, stdoutFilterFactories, stderrFilterFactories);
		// Both a missing script (-1) and a zero exit count as success. Any positive status,
		// including 1 for a launch error, counts as failure.
		return result <= 0;
	}

	/**
	 * Attempt to find a hook script or returns null if it is not present
	 * @param hook
	 * @param verbose
	 * @return
	 */
	public static File findHookScriptFileIfExists(Hook hook, boolean verbose) {
		File file;
		try {
			file = OsUtil.getHookScriptFile(hook);
		} catch (FileNotFoundException e) {
			if (verbose) {
				LOG.info("Directory for hook script %s not found", getHookScriptName(hook));
			}
			return null;
		}
		
		if (!file.exists()) {
			if (verbose) {
				LOG.info("Hook script not found: %s", file.getPath());
			}
			return null;
		}
		
		if (verbose) {
			LOG.info("Hook script found: %s", file.getPath());
		}
		return file;
	}	
	
	/**
	 * Run a hook script with a standard environment configuration
	 * 
	 * @param hook                  hook point in program operation
	 * @param environment           any environment variables additional to the
	 *                              standard set
	 * @param stdoutFilterFactories optional filter factory generator for stdout
	 *                              copy
	 * @param stderrFilterFactories optional filter factory generator for stderr
	 *                              copy
	 * @return exit status, -1 if there is no script or 1 if an error occurs running the process
	 */
	public static int runHookScriptWithResult(Hook hook, Map<String, String> environment,
		ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories) {
		
		File file = findHookScriptFileIfExists(hook, true);
		// -1 stands for "no script", which callers can tell apart from a real exit status of 0.
		if (file == null) return -1;

		int result = 0;
		try {
			// Run in the foreground so the caller waits until the script completes
			result = ProcessUtils.execForeground(ProcessCommand.exe(file).setEnv(environment),
				stdoutFilterFactories, stderrFilterFactories, true, true, true);
			LOG.info("Hook script completed with exit status %d", result);
			return result;
		} catch (Exception x) {
			LOG.error(x, "Error running hook script");
			return 1;
		}
	}

	/**
	 * Return a list of conf files to be read as configuration properties in a pss
	 * development build.
	 * 
	 * @return list of app conf files
	 */
	public static List<File> getAppDevConfigFiles() {
		switch (platform) {
		case Linux:
			return CollectionUtil.list(new File("/usr/lib/pss/site.conf"),
					new File("/etc/pss/site.conf"),
					new File(System.getProperty("user.home"), ".pss-site")); 
		case Windows:
			File cwd = new File(System.getProperty("user.dir"));
			return Collections.singletonList(new File(cwd, "pss-site.conf"));
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Put quote marks round a command line argument where this is needed by the
	 * platform.
	 * 
	 * @param arg
	 * @return
	 */
	public static String quoteCommandArgument(String arg) {
		switch (platform) {
		case Linux:
			return arg;
		case Windows:
			// The argument is wrapped in double quotes, but any quote marks already inside it are
			// not escaped.
			return "\"" + arg + "\"";
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static AppConfigurationEntry getLoginAppConfigurationEntry(boolean debug) {
		switch (platform) {
		case Linux:
			return new Authorisation.UnixLoginModuleAppConfigurationEntry(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, debug);
		case Windows:
			return new Authorisation.NTLoginModuleAppConfigurationEntry(AppConfigurationEntry.LoginModuleControlFlag.SUFFICIENT, debug, debug);
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean canAttemptEnableIpv6() {
		return platform == Platform.Windows;
	}

	/**
	 * Set the preferred look and feel for the application on this platform
	 */
	public static void setLookAndFeel() {
		String laf = null;
		switch (platform) {
		case Linux:
			laf = "javax.swing.plaf.metal.MetalLookAndFeel";
			break;
		case Windows:
			laf = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
			break;
		default:
			LOG.warn("No prefered look and feel for platform");
			break;
		}
		if (laf != null) {
			try {
				UIManager.setLookAndFeel(laf);
			} catch (Exception x) {
				LOG.error(x, "Error setting look and feel");
			}
		}
	}

 	/**
     * Ensure that the given file root is accessible by this process, making
     * sure a drive mapping exists for it on Windows.
     * 
     * @param path - the webapp file root
     * @throws IOException if the operation fails
     */
	public static void ensureFileRootExists(String path) throws IOException {
		switch (platform) {
		case Linux:
			break;
		case Windows:
			WindowsDriveMapper.ensureDriveMapExists(path);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns true if the path provided is safe for use, false for an unsafe path.
	 *
	 * An unsafe path is a path that is unavailable, unpredictable or inconsistent based on its location.
	 *
	 * @param folderPath: The folder path that needs to be used, such as a settings path. The path can be relative or
	 *                    absolute and therefore should be a String object.
	 * @return True if it's safe to use the folder path, false if not.
	 */
	public static boolean isSafeNetworkPath(String folderPath) {
		assert folderPath != null;
		switch (platform) {
			case Linux:
				return true;
			case Windows:
				// The path is unsafe if it starts with two consecutive backslashes, "\\"
				return !folderPath.startsWith("\\\\");
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return the path to the desktop folder.
	 *
	 * @return The folder path, as a File object.
	 */
	public static File getDesktopFolder() {
		File home = FileSystemView.getFileSystemView().getHomeDirectory();
		switch (platform) {
			case Linux:
				File desktop = new File(home, "Desktop");
				if (!desktop.exists()) {
					// Creates the Desktop folder if it is missing. A failed mkdir is ignored, and
					// the path is still returned.
					desktop.mkdir();
				}
				return desktop;
			case Windows:
				return home;
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Restarts the service and then shuts it down. The restart is skipped if running in a development
	 * environment or JUnit.
	 *
	 * @param service	The PssServerRemote instance to use to shutdown.
	 *
	 * @throws UnsupportedOperationException If the current platform does not support service restarting.
	 */
	public static void restartService(PssServerRemote service) {
		// Attempt to restart if we are not running in dev or JUnit.
		if (!RUNNING_IN_DEV_TREE && !RUNNING_IN_JUNIT) {
			try {
				LOG.info("Calling restartService.");
				switch (platform) {
				case Linux:
					// --no-block makes systemctl queue the restart and return without waiting, so
					// the shutdown below is not held up.
					ProcessUtils.execForeground(ProcessCommand.withArgs("systemctl", "--no-block", "try-restart", "pss-manager.service"));
					break;
				case Windows:
					break; // Windows needs nothing for restartService
				default:
					throw new UnsupportedOperationException();
				}
				LOG.info("restartService called successfully.");
			} catch (Exception x) {
				LOG.error(x, "Error calling restartService");
				// UnsupportedOperationException is the only exception that propagates; all other
				// errors are logged, and the shutdown below still runs.
				if (x instanceof UnsupportedOperationException)
					throw (UnsupportedOperationException) x;
			}
		} else {
			LOG.info("Running in %s - Didn't call restartService.", RUNNING_IN_JUNIT ? "JUnit" : "Dev");
		}

		try {
			// Shut down the service, must throw any caught UnsupportedOperationException
			LOG.info("Calling stopService.");
			service.shutdown();
			LOG.info("StopService called successfully.");
		} catch (Exception x) {
			LOG.error(x, "Error calling stopService");
			if (x instanceof UnsupportedOperationException)
				throw (UnsupportedOperationException) x;
		}
	}

	public static boolean isUsbDeviceToEthernetBridgeEnabled() {
		switch (platform) {
			case Linux:
				// The bridge is treated as enabled if its udev rule exists in either the packaged
				// location or the admin location.
				return new File("/lib/udev/rules.d/99-pss-bridge.rules").exists() || new File("/etc/udev/rules.d/99-pss-bridge.rules").exists();
				
			default:
				return false;
		}
	}
	
	/** 
	 * Return names of processes that prevent PSS compatible device handling on this platform.
	 * @return list of process names
	 */
	public static List<String> getUsbDriverProcessNames() {
		List<String> names = new ArrayList<String>();
		// The property is a comma-separated list, for example "pss-usbio,pss-winusb", and each
		// name is trimmed.
		for (String name : getProperty("usb.driver.process.names").split(",")) {
			names.add(name.trim());
		}
		return names;
	}

	/** 
	 * Returns the list of mount point directories found on the system. Mount points
	 * are folders normally found inside the root drive which are roots for other drive
	 * partitions and devices, such as CD/DVD drives, USB drives or hard disk partitions.
	 * 
	 * On windows mountpoints are drive letters
	 *
	 * @return	A List of files that are valid mount points for this OS.
	 */
	public static List<File> getMountpoints() {
		switch (platform) {
		case Linux:
			try {
				return LinuxUtil.getMountpoints();
			} catch (IOException e) {
				LOG.error(e, "Reading mount points");
			}
		// This fall-through is deliberate: if mount points cannot be read on Linux, the filesystem
		// roots are returned instead.
		default:
			break;
		}
		
		return Arrays.asList(File.listRoots());
	}

	public static void checkPrivateDirPermissions(DirPermissionCheckPolicy policy, File... dirs)
		throws DirectoryPermissionException, PssDbInitException {
		
		switch (platform) {
		case Linux:
			break;
		case Windows:
			windowsCheckPrivateDirPermissions(policy, dirs);
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Check permissions for given private directories and, depending on the
	 * policy, attempt to fix them.
	 * 
	 * @param policy
	 * @param dirs
	 * @throws DirectoryPermissionException if some directories have unconfirmed permission fixes
	 * @throws PssDbInitException if checking or fixing fails
	 */
	private static void windowsCheckPrivateDirPermissions(DirPermissionCheckPolicy policy, File... dirs)
			throws PssDbInitException, DirectoryPermissionException {
		ArrayList<File> badDirs = new ArrayList<>();
		for (File dir : dirs) {
			// test config dir permission without display message if permission is incorrect
			ProcessCommand testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"), "-a", "-D", "\"" + dir + "\"");
			ProcessCommand fixCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"), "-f", "-D", "\"" + dir + "\"");

			boolean repeat = false;
			do {
				int status;
				try {
					status = ProcessUtils.execForeground(testCmd);
				} catch (Exception e) {
					LOG.error(e, "Error running pg_dir_test for config folder %s in test mode", dir);
					status = 1;
				}
				switch (status) {
				case 0: // Dir exists and has the right permissions
					if (repeat) {
						LOG.info("Config dir permissions fixed");
					}
					repeat = false;
					break;
				// Status 1 on the first test is either fatal or only logged, depending on policy.
				// After a fix attempt it falls through and is handled as a failed fix.
				case 1:
					if (!repeat) {
						if (policy == DirPermissionCheckPolicy.SECURE_FIX_MINOR || policy == DirPermissionCheckPolicy.SECURE_FIX_ALL) {
							throw new PssDbInitException("Unexpected error testing permissions of directory \"" + dir + "\"");
						}
						LOG.info("Unexpected error testing permissions of directory \"" + dir + "\"");
						break;
					}
					// An error after a fix attempt is handled as a failed fix
				case 2: // Dir has bad permissions
				case 3: // Dir does not exist
					if (repeat) {
						LOG.error("Attempt to fix %s permissions failed", dir);
						// BEST_EFFORT_FIX_ALL is the only policy that carries on after a failed
						// fix; every other policy stops initialisation.
						if (policy != DirPermissionCheckPolicy.BEST_EFFORT_FIX_ALL) {
							throw new PssDbInitException("The permissions of directory \"" + dir + "\" are incorrect and could not be fixed");
						} else {
							LOG.info("Continuing despite permissions discrepancy");
						}
						repeat = false;
					} else if (policy == DirPermissionCheckPolicy.IGNORE_ALL) {
						LOG.info("Ignoring dir %s permissions discrepancy", dir);
					} else {
						// do not attempt to fix the dir permissions if the policy is SECURE_FIX_MINOR and the permissions are bad
						if (status == 2 && policy == DirPermissionCheckPolicy.SECURE_FIX_MINOR) {
							LOG.error("Fixing of dir %s permissions not confirmed", dir);
							badDirs.add(dir);
						} else {
							LOG.warn("Attempting to fix %s dir permissions [%s]...", dir, policy == DirPermissionCheckPolicy.SECURE_FIX_ALL ? "user confirmed" : "auto");
							try {
								ProcessUtils.execForeground(fixCmd);
							} catch (Exception e) {
								LOG.error(e, "Error running pg_dir_test in config dir fix mode");
							}
							// After each fix attempt the test is run once more. The second result
							// decides whether the fix worked, so there is never more than one fix
							// attempt per directory.
							repeat = true;
						}
					}
					break;
				default:
					throw new PssDbInitException("Unexpected status testing permissions of directory \"" + dir + "\" " + status);
				}
			} while (repeat);
		}
		if (!badDirs.isEmpty()) {
			throw new DirectoryPermissionException(badDirs);
		}
	}

	public static void checkDbDir(File dbDir, boolean fix) throws PssDbInitException {
		ProcessCommand testCmd;
		ProcessCommand fixCmd;

		// On Linux the database directory is checked only when fix is requested. On Windows it is
		// always tested, but there is no fix command, so bad permissions fail at once.
		switch (platform) {
		case Linux:
			if (fix) {
				testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"), "-D", dbDir.toString());
				fixCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"), "-f", "-D", dbDir.toString());
				break;
			}
			return;
		case Windows:
			testCmd = ProcessCommand.withArgs(getExternalAppPath("pg_dir_test"), "-t", "-D", "\"" + dbDir + "\"");
			fixCmd = null;
			break;
		default:
			throw new UnsupportedOperationException();
		}

		boolean repeat = false;
		do {
			int status;
			try {
				status = ProcessUtils.execForeground(testCmd);
			} catch (Exception e) {
				LOG.error(e, "Error running pg_dir_test in test mode");
				status = 1;
			}
			switch (status) {
			case 0: // Dir exists and has the right permissions
				if (repeat) {
					LOG.info("DB dir permissions fixed");
				}
				repeat = false;
				break;
			case 1:
				throw new PssDbInitException("Unexpected error testing permissions of database directory \"" + dbDir + "\"");
			case 2: // Dir does not exist or has bad permissions
				if (repeat) {
					LOG.error("Attempt to fix DB dir permissions failed");
					throw new PssDbInitException("The permissions of database directory \"" + dbDir + "\" are incorrect and could not be fixed");
				}
				if (fixCmd == null) {
					LOG.error("Fixing of DB dir permissions disabled");
					throw new PssDbInitException(
							"The permissions of database directory \"" + dbDir + "\" are incorrect and automatic fixing is disabled");
				}
				LOG.warn("Attempting to fix DB dir permissions...");
				try {
					ProcessUtils.execForeground(fixCmd);
				} catch (Exception e) {
					LOG.error(e, "Error running pg_dir_test in fix mode");
				}
				repeat = true;
				break;
			// Exit statuses other than 0, 1 and 2 are ignored and the directory is accepted.
			default:
				break;
			}
		} while (repeat);;
		
	}

	/**
	 * Ensure that the .pgpass file has the correct permissions for the calling code
	 * to read and write it. On Linux the file is restricted to owner read and
	 * write; on Windows nothing is done here.
	 * 
	 * @param pgPass path to .pgpass file
	 * @throws IOException
	 */
	public static void setPgPassPermissions(File pgPass) throws IOException {
		switch (platform) {
		case Linux:
			Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
			perms.add(PosixFilePermission.OWNER_READ);
			perms.add(PosixFilePermission.OWNER_WRITE);
			Files.setPosixFilePermissions(pgPass.toPath(), perms);
			break;
		case Windows:
			// Do nothing - permission set on folder
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Opens a folder in the operating system's default method.
	 * @param dir The folder to open.
	 * @throws IOException If this is not possible.
	 */
	public static void openFolder(File dir) throws IOException {
		try {
			switch (platform) {
			// On Windows explorer.exe is launched directly. Other platforms need java.awt.Desktop
			// open support, and any failure is wrapped in an IOException.
			case Windows:
				ProcessUtils.execBackground(ProcessCommand.withArgs("explorer.exe", OsUtil.quoteCommandArgument(dir.getAbsolutePath())), null, null);
				break;
			default:
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.OPEN)) {
						desktop.open(dir);
						break;
					} else {
						throw new IOException("Desktop open not supported");
					}
				} else {
					throw new IOException("Desktop not supported");
				}
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open folder: " + dir, e);
		}
	}

	public static void openFolderAndSelectFile(File file) throws IOException {
		try {
			switch (platform) {
			case Windows:
				// "/select," is passed as a separate argument before the path so that Explorer
				// highlights the file in its folder.
				ProcessCommand cmd = ProcessCommand.withArgs("explorer.exe", "/select,", file.getAbsolutePath());
				LOG.info("Opening file with command: %s", cmd);
				ProcessUtils.execBackground(cmd, null, null);
				break;
			default:
				// Open the containing folder
				openFolder(file.getParentFile());
				break;
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open file: " + file, e);
		}
	}

	/**
	 * Opens a url in the default browser.
	 * @param uri The document to open.
	 * @throws IOException If this is not possible.
	 */
	public static void openBrowser(URI uri) throws IOException {
		try {
			switch (platform) {
			case Windows:
				WindowsShell.openBrowser(uri);
				break;
			default:
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						desktop.browse(uri);
						break;
					} else {
						throw new IOException("Desktop open not supported");	
					}
				} else {
					throw new IOException("Desktop not supported");
				}
			}
		} catch (Throwable e) {
			throw new IOException("Unable to open browser: " + uri, e);
		}
	}

	/**
	 * Renders username and domain for UI display
	 * @param username
	 * @param domain
	 * @param platform
	 * @return
	 */
	private static String renderUserDomain(String username, String domain, Platform platform) {
		switch (platform) {
		case Linux:
			if (domain == null) {
				return username;
			} else {
				return username + "@" + domain;
			}
		case Windows:
			if (domain != null) {
				// If it's not an internet style domain name it just gets tacked on the front
				if (domain.indexOf('.') == -1 || domain.length() <= 1) {
					return domain + "\\" + username;
				} else {
					return username + "@" + domain;
				}
			} else {
				return username;
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Renders username and domain for UI display
	 * @param username
	 * @param domain
	 * @return
	 */
	public static String renderUserDomain(String username, String domain) {
		return renderUserDomain(username, domain, platform);
	}

	/**
	 * Renders username and domain for UI display - same as renderUserDomain but
	 * written explicitly in terms of OS name strings.
	 * @param username
	 * @param domain
	 * @param osName
	 * @return
	 */
	public static String renderUserDomain(String username, String domain, String osName) {
		return renderUserDomain(username, domain, getPlatform(osName));
	}

	/**
	 * Return this Machine's hostname. Returns null on error.
	 * @return  
	 */
	public static String getMachineName() {
		switch (platform) {
		case Linux:
			try {
				return StringUtil.trimToNull(Files.readString(Paths.get("/proc/sys/kernel/hostname")));
			} catch (IOException e) {
				LOG.error(e, "Error reading hostname");
				return null;
			}
		case Windows:
			try {
				return WindowsSystemAuthUtil.machineName();
			} catch (IOException e) {
				LOG.error(e, "Error reading hostname");
				return null;
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * If .pss-hw file is exists return the file.
	 * @return The .pss-hw file or null if it does not exist.
	 */
	public static File getPssHwFile() {
		switch (platform) {
		case Linux:
			String pssHwFilePath = "/var/pss/.pss-hw";
			File pssHwFile = new File(pssHwFilePath);
			if (pssHwFile.exists()) return pssHwFile;
			else return null;
		default:
			return null;
		}
	}
	
	/**
	 * Return the directory where files relating to platform identity or
	 * configuration are held, or <code>null</code> if not supported.
	 * 
	 * @return
	 */
	private static File getPlatformConfigDir() {
		switch (platform) {
		case Linux:
			if (OsUtil.RUNNING_IN_DEV_TREE) {
				// In the dev tree, platform config is kept in a product-named directory under the
				// home directory, so it does not touch /etc.
				return FileUtil.file(System.getProperty("user.home"), InitSettings.getConfigKeyProduct() + "-platform");
			}
			return new File("/etc/pss/platform");
		case Windows:
			if (OsUtil.RUNNING_IN_DEV_TREE) {
				String commonAppData;
				try {
					commonAppData = WindowsFileSystemUtil.commonAppDataPath();
				} catch (IOException e) {
					throw new Error("Unable to get C:\\ProgramData", e);
				}
				return FileUtil.file(commonAppData, InitSettings.getConfigKeyVendor(),
					InitSettings.getConfigKeyProduct() + "Platform");
			}
			// An installed Windows build has no platform config dir, so the keys and tzid getters
			// also return null there.
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return directory where platform keys reside, or
	 * <code>null</code> if not supported.
	 * 
	 * @return folder or <code>null</code> if not supported
	 */
	public static File getPlatformKeysDir() {
		File dir = getPlatformConfigDir();
		if (dir != null)
			return new File(dir, "keys");
		return null;
	}

	/**
	 * Return the file where remembered platform timezone configuration change is stored, or
	 * <code>null</code> if not supported.
	 * 
	 * @return
	 */
	public static File getPlatformTimeZoneIdFile() {
		File dir = getPlatformConfigDir();
		if (dir != null)
			return new File(dir, "tzid");
		return null;
	}

	/**
	 * Returns an installed Platform key file from either fixed location for a
	 * given file name, or null if not supported.
	 * @param fileName
	 * @return
	 */
	public static File getPlatformBuiltInKeyFile(String fileName) {
		if (RUNNING_IN_DEV_TREE) {
			// The dev-tree key path is relative to the working directory, which is expected to be
			// a sibling of pss-keys.
			return FileUtil.file("..", "pss-keys", "platform", fileName);
		}
		switch (platform) {
		case Linux:
			return new File("/usr/lib/pss/platform/keys", fileName);
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Is this a platform with EFI and is EFI enabled?
	 * 
	 * @return
	 */
	public static boolean isPlatformEFI() {
		switch (platform) {
		case Linux:
			return Files.isDirectory(new File("/sys/firmware/efi").toPath());
		default:
			// Only Linux can check for EFI. Any other platform throws, so callers must be on
			// Linux.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns hardware revision for this platform. This is fixed hardware
	 * information independent of OS installation
	 * 
	 * @return
	 * @throws IOException on unexpected error in platform API
	 */
	public static String getPlatformHardwareRevision() throws IOException {
		switch (platform) {
		case Linux:
			String arch = System.getProperty("os.arch");
			if ("amd64".equals(arch)) {
				if (isPlatformEFI()) {
					return "x86_64-efi";
				} else {
					LOG.warn("Non EFI systems not supported");
				}
			} else {
				LOG.warn("Unsupported arch: %s", arch);
			}
			return null;
		case Windows:
			return null; // Not applicable
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Get the platform device serial number as a string or null if this is not
	 * available (on a non platform development machine)
	 * 
	 * @return
	 * @throws IOException on unexpected operating system API error
	 */
	public static String getPlatformDeviceSerialNumber() throws IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				return null;
			}
			try {
				return StringUtil.trimToNull(IoUtil.readUtf8File("/etc/pss/platform/serial"));
			} catch (FileNotFoundException e) {
				LOG.warn("Platform device serial number unknown: %s", e.getMessage());
				return null;
			}
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return a regex which can be used to check whether a serial number from a
	 * real device can be valid on this platform. The regex is not intended to tell
	 * you whether a device on which serial number looking text has been faked is a
	 * true device. Always return null if there isn't such a regex.
	 * 
	 * @return null if there isn't a known serial number regex
	 * @throws IOException on unexpected OS call failure
	 */
	public static String getPlatformDeviceSerialNumberRegex() throws IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				return null;
			}
			if (new File("/etc/pss/platform").isDirectory()) {
				// The serial number pattern applies only where the /etc/pss/platform directory
				// exists.
				return "[0-9]{6}";
			}
			return null;
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Returns the folder for the platform to write change requests onto a
	 * device from, e.g. device initialisation.
	 * 
	 * @return change request dir or <code>null</code> if not supported
	 */
	public static File getPlatformChangeRequestDir() {
		switch (platform) {
		case Linux:
			return RUNNING_IN_DEV_TREE ? null : new File("/run/pss/media");
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return the fixed path to the folder where platform packages are installed
	 * 
	 * @return
	 */
	public static File getPlatformPkgDir() {
		switch (platform) {
		case Linux:
			return RUNNING_IN_DEV_TREE ? null : new File("/usr/lib/pkg");
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Run the *-restart.sh script to upgrade.
	 * 
	 * @param script
	 * @throws InterruptedException on interruption while waiting for script
	 * @throws IOException          on I/O error running script
	 */
	public static void executePlatformUpgradeRestart(File script, String... args) throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				throw new UnsupportedOperationException();
			}
			String path = script.getAbsolutePath();
			// Makes the script executable for others before it is run through sudo.
			ProcessCommand chmod = ProcessCommand.withArgs("chmod", "o+x", path);
			ProcessCommand cmd = ProcessCommand.withArgs("sudo", path).setDescription("platform-upgrade");
			if (args != null) {
				cmd.add(args);
			}
			ProcessUtils.execForeground(chmod);
			ProcessUtils.execForeground(cmd);
			return;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static void copyPlatformOutputFile(File src, File dst) throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				throw new UnsupportedOperationException();
			}
			// Each step runs in the foreground, so the directory exists before the copy and the
			// copy is complete before the sync.
			ProcessUtils.execForeground(
					ProcessCommand.withArgs("sudo", "mkdir", "-p", dst.getParentFile().getAbsolutePath())
							.setDescription("mkdir-platform-output"));
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "cp", src.getAbsolutePath(), dst.getAbsolutePath())
					.setDescription("cp-platform-output-file"));
			ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "sync", "-f", dst.getAbsolutePath())
					.setDescription("sync-platform-output-file"));
			return;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static void removePlatformOutputDirectory(File dir) throws InterruptedException, IOException {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				throw new UnsupportedOperationException();
			}
			ProcessUtils.execForeground(
					ProcessCommand.withArgs("sudo", "rm", "-rf", dir.getAbsolutePath()).setDescription("rm-platform-output-dir"));
			return;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return platform fragment status file or <code>null</code> if not supported
	 * @param name
	 * @param priority
	 * @return status file or <code>null</code> if not supported
	 */
	public static File getPlatformStatusFile(String name, int priority) {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				return null;
			}
			File dir = new File("/run/pss/ec-status/");
			if (!dir.isDirectory()) {
				return null;
			}
			// The priority prefix goes at the front of the file name, for example "10_name", so
			// fragment files sort by priority.
			return new File(dir, priority + "_" + StringUtil.toSafeFileName(name));
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Is platform status supported, available and enabled?
	 * @return true if "ec-status" is enabled
	 */
	public static boolean isPlatformStatusAvailable() {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				return true;
			}
			// The script must both exist and be executable, and the fragment directory must exist.
			File exe = new File("/usr/libexec/pss/ec-status.sh");
			File dir = new File("/run/pss/ec-status/");
			return exe.exists() && exe.canExecute() && dir.isDirectory();
		case Windows:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Calls ec-status to return a status string, or "Error!" if the call
	 * fails. ec-status is not supported on Windows.
	 * @return
	 * @throws UnsupportedOperationException on unsupported platform
	 */
	public static String getPlatformStatus() {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				// The dev tree returns fixed text, including a non-ASCII character and a long
				// line, so the status display can be tested without the script.
				return "Fake status\n" //
						+ "Fake status line 2\n" //
						+ "\u25CF Line with crazy black circle\n" //
						+ "        Key 1: value 1\n" //
						+ "   Long key 2: value 2\n" //
						+ "Really quite a long line to say several things that the user might want to know about the platform\n";
			}
			try {
				ProcessUtils.CaptureFilterFactory stdout = new ProcessUtils.CaptureFilterFactory();
				// The status script runs under sudo and its stdout is captured as UTF-8. Any error
				// gives "Error!" and no exception.
				ProcessUtils.execForeground(ProcessCommand.withArgs("sudo", "/usr/libexec/pss/ec-status.sh", "--fragment-dir", "/run/pss/ec-status/")
						.setDescription("ec-status"), stdout.singleton(), null, true, true, true);
				return stdout.utf8();
			} catch (InterruptedException | IOException e) {
				LOG.error(e, "Error reading platform status");
				return "Error!";
			}
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return an instance of firewall port controller or <code>null</code> if not
	 * supported
	 * 
	 * @return
	 */
	public static FirewallPortController getPlatformFirewallPortController(int port, String desc) {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				return null;
			}
			// Firewall control is available only on installed Linux systems; in all other cases it
			// returns null.
			return EcFirewallPortController.get(port, desc);
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Initialise firewall status - does nothing if not supported
	 */
	public static void initPlatformFirewallStatus() {
		switch (platform) {
		case Linux:
			if (RUNNING_IN_DEV_TREE) {
				break;
			}
			EcFirewallPortController.initStatus();
			break;
		case Windows:
			// Ignore
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static String getCodecServerExe() {
		// When sandboxing is enabled, the sandbox path is returned without checking that the file
		// exists.
		if (Sandbox.isSandboxingEnabled()) {
			return Sandbox.codecServerPath();
		}
		String name = OsUtil.getProperty("codec_server.exe");
		// Returns null when the codec server binary is missing, and isCodecServerSupported relies
		// on that.
		return new File(name).exists() ? name : null;
	}

	public static boolean isSandboxingSupported() {
		// getOsName is called only when the platform is not Windows, because the && stops
		// evaluation early.
		return !OsUtil.isWindows() && 
			!"ubuntu".equals(OsUtil.getOsName()) &&
			Files.exists(Paths.get("/opt/pss/usr/lib64"));
	}
	
    public static boolean isBubblewrapAvailable() {
    	Path bwrap = Paths.get("/usr/bin/bwrap");
    	return (Files.exists(bwrap) && Files.isExecutable(bwrap));
    }
    
	public static boolean isCodecServerSupported() {
		return getCodecServerExe() != null;
	}

	public static boolean isUsbSupported() {
		switch (platform) {
		case Linux:
			return Files.isDirectory(new File("/dev/bus/usb").toPath());
		case Windows:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return true if usb device detection is availble on this platform
	 * 
	 * @return
	 */
	public static boolean isUsbDeviceDetectionSupported() {
		switch (platform) {
		case Linux:
			return isUsbSupported();
		case Windows:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Check if a USB device is connected
	 * 
	 * @param port the logical port on which the device is connected - not
	 *             necessarily the same thing as the physical port on this device
	 * @return true if a device is connected at this port
	 */
	public static boolean isUsbDeviceConnected(String port) {
		switch (platform) {
		case Linux:
			return UnixUsbUtils.isDeviceConnected(port);
		case Windows:
			return false;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Attempts to check the port specified for the serial, VID and PID of the connected USB device
	 * @param port The port to check
	 * @throws IOException if the device is either an invalid port that is not connected or that is owned by another process
	 */
	public static UnixUsbUtils.UsbDeviceInfo getUsbDeviceInfo(String port) throws IOException {
		switch (platform) {
		case Linux:
			return UnixUsbUtils.getUsbDeviceInfo(port);
		case Windows:
			return null;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return true if a winauth authorisation login module is supported
	 * @return
	 */
	public static boolean isWaffleAuthSupported() {
		switch (platform) {
		case Linux:
			return false;
		case Windows:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return true if the SQLServer integrated security login module is supported
	 * @return
	 */
	public static boolean supportsSqlServerIntegratedSecurity() {
		switch (platform) {
		case Linux:
			return false;
		case Windows:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Get warning that is displayed to the user when they do not have the correct credentials to run the service.
	 * @return
	 */
	public static String getPermissionWarning() {
		switch (platform) {
		case Linux:
			return "The service must be run as the pssd user who must be a member of the wheel group";
		case Windows:
			return "The service must be run as a user who is in the administrator group for the local machine";
		default:
			return "User does not have permission to run the service [" + platform + "]";
		}
	}
	
	/**
	 * Create the directory given to support mssql-server software database.
	 * 
	 * Also performs any permission setup for the given folder
	 * @param dbDir the full directory to be configured
	 * @throws InterruptedException
	 * @throws IOException
	 */
	public static void createSqlServerDataDirectory(File dbDir) throws InterruptedException, IOException {
		dbDir.mkdirs();

		switch (platform) {
		case Linux:
			// Keeps the first three elements of the split path, where the first is empty because
			// the path starts with "/". For example "/opt/pss/db" becomes "/opt/pss". A path with
			// fewer than two levels leaves trailing nulls in the array.
			String[] rootPathArr = Arrays.copyOfRange(dbDir.getAbsolutePath().split("/"), 0, 3) ; // Get the first two levels of the path, e.g. /opt/pss
			String baseDirPath = String.join("/", rootPathArr);

			// grant the mssql user read and access permission
			ProcessCommand basePermissionsCmd = ProcessCommand.withArgs("setfacl" , "-m", "u:mssql:rx", baseDirPath);
			ProcessUtils.execForeground(basePermissionsCmd);
			
			// grant the mssql user full access to the database folder
			ProcessCommand dbPermissionsCmd = ProcessCommand.withArgs("setfacl" , "-m", "u:mssql:rwx", dbDir.getAbsolutePath());
			ProcessUtils.execForeground(dbPermissionsCmd);
			break;
		case Windows:
			// Do nothing - permission set on folder
			break;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean isSqlServerActive() throws InterruptedException, IOException {
		ProcessCommand isActiveCmd;
		switch (platform) {
		case Linux:
			// Inside Docker or without systemctl, the server is treated as not active.
			if (isDockerEnv() || !isSystemctlInstalled()) return false;
			isActiveCmd = ProcessCommand.withArgs("systemctl", "is-active", "--quiet", "mssql-server.service");
			return ProcessUtils.execForeground(isActiveCmd) == 0;
		case Windows:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

    /**
     * Attempts to start mssql process
     * @return true if mssql started successfully
     * @throws IOException 
     * @throws InterruptedException 
     */
	public static boolean startSqlServer() throws InterruptedException, IOException {
		ProcessCommand startCmd;
		switch (platform) {
		case Linux:
			if (isDockerEnv() || !isSystemctlInstalled()) {
				// Without systemctl, start the server directly as the mssql user
				String pwd = "PASSWORD_PLACEHOLDER";
				String startMssqlServerCommand = "echo \"" + pwd + "\" | sudo -S -u mssql /opt/mssql/bin/sqlservr";
				ProcessUtils.BackgroundProcess process = ProcessUtils.execBackground(ProcessCommand.withArgs("/bin/bash", "-c", startMssqlServerCommand));
				// Only reports whether the background process is still running straight after
				// launch, not whether the server came up.
				return process.isRunning();
			}
			startCmd = ProcessCommand.withArgs("systemctl", "start", "--quiet", "mssql-server.service");
			return ProcessUtils.execForeground(startCmd) == 0;
		case Windows:
			return true;
		default:
			throw new UnsupportedOperationException();
		}
	}

	public static boolean isSystemctlInstalled() throws InterruptedException, IOException {		
		ProcessCommand startCmd;
		switch (platform) {
		case Linux:
			startCmd = ProcessCommand.withArgs("systemctl", "--version");
			return ProcessUtils.execForeground(startCmd) == 0;
		case Windows:
			return false; // Not supported
		default:
			throw new UnsupportedOperationException();
		}
	}

	private static boolean isDockerEnv() {
		return new File("/.dockerenv").exists();
	}

	/**
	 * Return a hardware id for this machine, or null on error
	 */
	public static String computeHardwareId() {
		String hardwareId = null;
		try {
			switch (platform) {
			case Linux:
				hardwareId = PlatformHardwareUtil.computeLinuxHardwareId();
				break;
			case Windows:
				hardwareId = PlatformHardwareUtil.computeWindowsHardwareId();
				break;
			default:
				throw new UnsupportedOperationException();
			}
		} catch (ComputeHardwareException e) {
			// On error, hardwareId is left null.
		}

		return hardwareId;
	}

	public static File getEcScriptStaticIpFile() {
		return FileUtil.file(OsUtil.getProperty("ec.scripts.static.ip"));
	}

	public static File getEcScriptWifiFile() {
		return FileUtil.file(OsUtil.getProperty("ec.scripts.wifi"));
	}

	/**
	 * Returns the directory containing font files to use for text redaction
	 * @return
	 */
	public static String getRedactionFontDir() {
		return OsUtil.getProperty("redact.text.fontdir");
	}

	public static List<File> getConfigFiles(String passFileName) throws FileNotFoundException {
		List<File> files = new ArrayList<>();
		files.add(OsUtil.getAppConfigFile());

		File keyFile = CoreKeyEncryptor.getKeyFile();
		if (keyFile.exists())
			files.add(keyFile);

		if (passFileName != null) {
			File configDir = getAppConfigDir();
			File passFile = new File(configDir, passFileName);
			// A pass file named in the settings but missing is an error. A missing key file is
			// simply left out of the list.
			if (!passFile.exists()) {
				throw new FileNotFoundException("Advanced settings file specifies a pass file but one could not be found at the provided location.");
			}
			files.add(passFile);
		}
		return files;
	}

	public static String getDefaultTrustStoreType() {
		switch (platform) {
		case Linux:
			return "";
		case Windows:
			return "WINDOWS-ROOT";
		default:
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Return the path to the mkpss2eeprom executable in the app config directory.
	 * @return
	 * @throws FileNotFoundException If the app config directory cannot be found.
	 */
	public static File productionMode_getMkPss2EepromExe() throws FileNotFoundException {
		String filename;
		switch (platform) {
		case Linux:
			filename = "mkpss2eeprom";
			break;
		case Windows:
			filename = "mkpss2eeprom.exe";
			break;
		default:
			throw new UnsupportedOperationException();
		}
		return new File(OsUtil.getAppConfigDir(), filename);
	}

	/**
	 * Get the ID field from the /etc/os-release file
	 */
	private static String getLinuxOsId() {
		try (InputStream input = new FileInputStream("/etc/os-release")) {
			Properties prop = new Properties();
			prop.load(input);
			return prop.getProperty("ID");
		} catch (IOException e) {
			// If /etc/os-release cannot be read, the generic "linux" is used. If the file lacks an
			// ID entry, the result is null instead.
			return "linux";
		}
	}

	public static File getFipsWorkingDirectory() {
		return RUNNING_IN_DEV_TREE ? new File("../pss-fips/dist")
									 : new File(getProperty(EXE_PATH_PREFIX)).getAbsoluteFile();
	}

	public static String getFipsExecutable() {
		return "pss-fips.jar";
	}

	/** Gets the path to the BAS jar file for the given platform. */
	public static Path getBasJar() {
		return RUNNING_IN_DEV_TREE ? Paths.get("../pss-bas/build/mvn/", "pss-bas.jar")
									 : Paths.get(OsUtil.getProperty(EXE_PATH_PREFIX), "pss-bas.jar");
	}
}
