/*
 * Bootstraps the application's logging once and serves log exports as expiring service resources.
 * initialiseLogging builds settings from the log.initial.dir property and the app config file,
 * starts Log, and records the folders and SD-card CSV file that exports read from.
 * createServiceResource assembles input streams for a log type and registers them in a
 * synchronized map under a fresh signature. It also schedules removal ten minutes later on a
 * shared daemon timer. Callers then pull the resource in chunks by signature, or getLogEntries
 * transfers it whole. Log file contents are re-encoded to UTF-8 and joined in modified-time order
 * between header and footer text.
 */
package com.albenex.pss.util;

import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.service.PssServiceResourceFetchRemote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;
import org.apache.commons.io.input.ReaderInputStream;

public class PssLogDelegate {
	/**
	 * Byte order marks looked for at the start of each log file; a match decides which charset
	 * mapStreamToBeUtf8 decodes the file with.
	 */
	private static final ByteOrderMark[] BYTE_ORDER_MARKS = new ByteOrderMark[] { ByteOrderMark.UTF_8,
			ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_16LE, ByteOrderMark.UTF_32BE, ByteOrderMark.UTF_32LE };
	/**
	 * Set only by initialiseLogging and null when the app data directory cannot be located;
	 * getUserImportLogFolder hands it out.
	 */
	private File userImportLogFolder;

	/**
	 * Holds at most the user-import log folder and is scanned for USER_IMPORT_LOG exports.
	 */
	private final List<File> retrieveUserImportLogFolders = new ArrayList<>();

	/*
	 * Every folder in this list is scanned when retrieving the PSS logs, so logs
	 * in the current log folder and in any legacy log folders added through
	 * addLegacyLoggingDir are returned together, sorted by modified time.
	 */
	private final List<File> retrieveLogFolders = new ArrayList<>();
	/**
	 * Source for SD_CARDS_INFO exports, placed in the current log folder.
	 */
	private File sdCardCsvFile;
	/**
	 * Created lazily by createServiceResource and cancelled by shutdown, both under the Log class
	 * lock, so a single timer runs every expiry task.
	 */
	private Timer timer;
	/**
	 * Live export resources keyed by signature; an entry leaves only through
	 * deleteServiceResource, called explicitly or by the expiry task.
	 */
	private final Map<String, ServiceResource.ServiceLogResource> serviceResources = Collections
			.synchronizedMap(new HashMap<>());

	/**
	 * compareAndSet lets only the first caller initialise; any later or concurrent caller returns
	 * at once, even before the first has finished.
	 */
	private final AtomicBoolean initialised = new AtomicBoolean();

	void initialiseLogging() {
		if (initialised.compareAndSet(false, true)) {
			LoggingSetting loggingSetting = getLoggingSettings();
			TimeZoneUtil.initialize(loggingSetting.getSystemTimeZone());
			Log.initialiseLogging(loggingSetting);

			DeferredLog.initialiseAllAndFlush();
			OsUtil.logPlatformInfo();

			// With no log folder nothing is added, so PSS_LOG exports report an empty history
			// unless a legacy folder is added later.
			if (Log.getLogFolder() != null) {
				retrieveLogFolders.add(Log.getLogFolder());
			}

			userImportLogFolder = initialiseUserImportLogFolder();
			if (userImportLogFolder != null) {
				retrieveUserImportLogFolders.add(userImportLogFolder);
			}

			// If the log folder is null, the File constructor treats the name as a path relative
			// to the working directory.
			sdCardCsvFile = new File(Log.getLogFolder(), "sd-cards.csv");
		}
	}

	/**
	 * Maps log.initial.dir as follows: unset or empty gives null, "service-auto" gives
	 * pss-service-logs under the app data dir (null if that can't be found), "ui-auto" gives
	 * pss-logs under java.io.tmpdir, and anything else is used as a path. The result is handed to
	 * LoggingSetting.getDefault.
	 */
	private File selectLogFolder() {
		String dirProp = System.getProperty("log.initial.dir");
		File dir;
		if (StringUtil.isEmpty(dirProp)) {
			dir = null;
		} else if (StringUtil.areEqual(dirProp, "service-auto")) {
			try {
				dir = new File(OsUtil.getAppDataDir(), "pss-service-logs");
			} catch (FileNotFoundException e) {
				dir = null;
				e.printStackTrace();
			}
		} else if (StringUtil.areEqual(dirProp, "ui-auto")) {
			dir = new File(System.getProperty("java.io.tmpdir"), "pss-logs");
		} else {
			dir = new File(dirProp);
		}
		return dir;
	}

	/**
	 * Only builds the path app-data/user-import-data/logs; nothing here creates the directory.
	 */
	private File initialiseUserImportLogFolder() {
		try {
			return new File(new File(OsUtil.getAppDataDir(), "user-import-data"), "logs");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Defaults come first and are overlaid by the config file only if it exists; any Throwable
	 * while reading is logged and the setting object is returned anyway.
	 */
	private LoggingSetting getLoggingSettings() {
		LoggingSetting loggingSetting = LoggingSetting.getDefault(selectLogFolder());
		try {
			File config = OsUtil.getAppConfigFile();
			if (config.exists()) {
				loggingSetting.loadSettings(config);
			}
		} catch (Throwable e) {
			Log.LOG_LOG.info("Could not read App config file. Using default logging settings: " + e.getMessage());
		}
		return loggingSetting;
	}

	/**
	 * Takes the Log class lock that createServiceResource also uses, so cancelling and clearing
	 * the timer cannot interleave with scheduling on it; a later createServiceResource starts a
	 * new timer.
	 */
	void shutdown() {
		synchronized (Log.class) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

			Log.shutdown();
		}
	}

	/**
	 * Drains a fresh PSS_LOG resource into memory through the remote. The resource is deleted in
	 * the finally block whether or not the transfer succeeds, and any exception yields a fixed
	 * message in place of the log text.
	 */
	String getLogEntries(PssServiceResourceFetchRemote remote) {
		ServiceResource.ServiceLogResource serviceResource = createServiceResource("service-logs",
				PssLog.LogType.PSS_LOG);
		ByteArrayOutputStream outStream = new ByteArrayOutputStream(4096);

		try {
			serviceResource.transfer(remote, outStream);
		} catch (Exception t) {
			return "There was a problem exporting the log entries.";
		} finally {
			IoUtil.close(outStream);
			deleteServiceResource(serviceResource);
		}

		try {
			// Decodes with the same StringUtil.UTF8 charset that addStream and mapStreamToBeUtf8
			// encode to.
			return outStream.toString(StringUtil.UTF8.name());
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
	}

	/**
	 * The file is opened immediately; if it is missing the list is empty and the export has no
	 * content rather than failing.
	 */
	private List<InputStream> createSdCardsInfoInputStream() {
		try {
			return List.of(new FileInputStream(sdCardCsvFile));
		} catch (FileNotFoundException e) {
			Log.LOG_LOG.info("Device SD card file does not exist");
			return Collections.emptyList();
		}
	}

	/**
	 * Streams are opened here, when the resource is created, but their bytes are read later as the
	 * resource is transferred.
	 */
	private List<InputStream> getInputStreamsForLogType(PssLog.LogType logType) {
		List<InputStream> list;

		switch (logType) {
		case SD_CARDS_INFO:
			list = createSdCardsInfoInputStream();
			break;
		case PSS_LOG:
			list = scanLogFolders(retrieveLogFolders);
			break;
		case USER_IMPORT_LOG:
			list = scanLogFolders(retrieveUserImportLogFolders);
			break;
		default:
			throw new IncompatibleClassChangeError();
		}
		return list;
	}

	ServiceResource.ServiceLogResource createServiceResource(String name, PssLog.LogType logType) {
		String signature;

		// New signatures are drawn until an unused one appears, so a new resource never replaces a
		// registered one.
		do {
			signature = ServiceResource.createServiceResourceSignature();
		} while (serviceResources.containsKey(signature));

		List<InputStream> inputStreams = getInputStreamsForLogType(logType);
		ServiceResource.ServiceLogResource resource = new ServiceResource.ServiceLogResource(signature, name,
				inputStreams);
		serviceResources.put(signature, resource);

		synchronized (Log.class) {
			if (timer == null) {
				// Daemon thread, so a pending expiry does not keep the JVM alive.
				timer = new Timer("Log-Timer", true);
			}

			// The delay is 10 * 60 * 1000 = 600000 ms, so ten minutes after creation the resource
			// is deleted even if a client is still reading it; if it was already deleted,
			// deleteServiceResource does nothing.
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					deleteServiceResource(resource);
				}
			}, 10 * 60 * 1000);
		}

		return resource;
	}

	/**
	 * Returns null for a signature that was never issued or has already been deleted.
	 */
	ServiceResource findServiceLogResource(String signature) {
		return serviceResources.get(signature);
	}

	/**
	 * Looks the resource up again by signature, so one that was deleted or expired yields a
	 * failure chunk instead of reading from the caller's reference.
	 */
	ServiceResource.ServiceResourceChunk getServiceLogChunk(ServiceResource.ServiceLogResource resource, int length) {
		ServiceResource.ServiceLogResource serviceResource = serviceResources.get(resource.getSignature());

		if (serviceResource == null) {
			return ServiceResource.ServiceResourceChunk.makeFail("Unsupported ServiceResource: %s",
					resource.getSignature());
		}

		return serviceResource.getChunk(length);
	}

	/**
	 * Acts only while the signature is still registered, so a second call, such as the timer after
	 * getLogEntries, is a no-op.
	 */
	void deleteServiceResource(ServiceResource.ServiceLogResource resource) {
		ServiceResource.ServiceLogResource serviceResource = serviceResources.get(resource.getSignature());

		if (serviceResource != null) {
			serviceResource.delete();
			serviceResources.remove(resource.getSignature());
		}
	}

	/**
	 * Pairs a log path with its last-modified time; when the time can't be read it falls back to
	 * epoch millisecond 0, which sorts that file first.
	 */
	private class PathEntry implements Comparable<PathEntry> {
		Path path;
		FileTime modifyTime;

		PathEntry(Path path) {
			this.path = path;
			try {
				modifyTime = Files.getLastModifiedTime(path);
			} catch (IOException e) {
				Log.LOG_LOG.info("Failed to get modify time for file " + path + ": " + e.getMessage());
				modifyTime = FileTime.fromMillis(0);
			}
		}

		@Override
		public int compareTo(PathEntry o) {
			return modifyTime.compareTo(o.modifyTime);
		}
	}

	/**
	 * An empty folder list yields a single explanatory stream instead of an empty list.
	 */
	private List<InputStream> scanLogFolders(List<File> logFolders) {
		if (logFolders.isEmpty()) {
			List<InputStream> streams = new ArrayList<>();
			Log.LOG_LOG.warning("Cannot read log entries - history is empty");
			addStream(streams, "log folder history is empty");
			return streams;
		}

		return getStreamsForAllLogFiles(logFolders);
	}

	/**
	 * Output order is the export header, then any folder-listing errors (added during scanning),
	 * then every file in ascending modified time between its header and footer. Collections.sort
	 * is stable, so files with equal times keep their listing order.
	 */
	private List<InputStream> getStreamsForAllLogFiles(List<File> logFolders) {
		List<InputStream> streams = new ArrayList<>();

		addStream(streams, "LOG FILES EXPORTED AT " + DateUtil.getNow() + OsUtil.endl);
		List<PathEntry> files = new ArrayList<>();
		logFolders.forEach(logFolder -> addFilesInFolder(streams, files, logFolder));

		Collections.sort(files);
		if (files.size() == 0) {
			addStream(streams, "No log files found." + OsUtil.endl);
		} else {
			files.forEach(file -> addFileContentsStream(streams, file));
		}
		return streams;
	}

	private void addFilesInFolder(List<InputStream> streams, List<PathEntry> files, File logFolder) {
		// The glob matches only *.log entries directly inside each folder; subfolders are not
		// searched.
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(logFolder.toPath(), "*.log")) {
			stream.forEach(s -> files.add(new PathEntry(s)));
		} catch (IOException e) {
			Log.LOG_LOG.warning(e.getMessage());
			addStream(streams, "Unable to list log folder: " + logFolder.getAbsolutePath() + OsUtil.endl);
		}
	}

	private void addFileContentsStream(List<InputStream> streams, PathEntry file) {
		Log.LOG_LOG.info("appending contents of logfile " + file.path);
		addStream(streams, OsUtil.endl + OsUtil.endl + "LOG FILE: " + file.path + OsUtil.endl + OsUtil.endl);
		addStream(streams, file.path.toFile());
		addStream(streams, OsUtil.endl + OsUtil.endl + "END OF LOG FILE: " + file.path + OsUtil.endl + OsUtil.endl);
	}

	/**
	 * If building the wrapper throws IOException, the failure is logged and this text is left out
	 * of the export.
	 */
	private void addStream(List<InputStream> addTo, String text) {
		try {
			addTo.add(
					BOMInputStream
							.builder()
							.setInputStream(
									new ByteArrayInputStream(text.getBytes(StringUtil.UTF8)))
							.get());
		} catch (IOException e) {

			Log.LOG_LOG.warning("unable to append stream : " + e.getMessage());
		}
	}

	/**
	 * A file that can't be opened is replaced by an error line, so one bad file does not stop the
	 * remaining files from being exported.
	 */
	private void addStream(List<InputStream> addTo, File file) {
		try {
			addTo.add(mapStreamToBeUtf8(file));
		} catch (IOException e) {
			Log.LOG_LOG.warning("Error loading logfile: " + file);
			Log.LOG_LOG.warning("Error: " + e);
			addStream(addTo, "Error loading logfile. - " + e + OsUtil.endl);
		}
	}

	/**
	 * Example: a file starting with the UTF-16LE mark is read as UTF-16LE with the mark dropped
	 * (setInclude(false)), then re-encoded to UTF-8. A file with no recognised mark is read with
	 * the platform default charset.
	 */
	private InputStream mapStreamToBeUtf8(File file) throws IOException {
		
		BOMInputStream add = BOMInputStream
				.builder()
				.setInputStream(
						new FileInputStream(file))
				.setByteOrderMarks(BYTE_ORDER_MARKS)
				.setInclude(false)
				.get();
		
		Charset sourceEncode = add.getBOM() != null? 
				Charset.forName(add.getBOMCharsetName()) :
					Charset.defaultCharset();
				
		
		return ReaderInputStream
				.builder()
				.setReader(
						new InputStreamReader(add,sourceEncode))
				.setCharset(StringUtil.UTF8)
				.get()
				;
	}	
		

	/**
	 * Duplicates are detected by File.equals, which compares abstract path names.
	 */
	void addLegacyLoggingDir(File legacyLoggingDir) {
		if (!retrieveLogFolders.contains(legacyLoggingDir)) {
			retrieveLogFolders.add(legacyLoggingDir);
		}
	}

	File getUserImportLogFolder() {
		return userImportLogFolder;
	}
}
