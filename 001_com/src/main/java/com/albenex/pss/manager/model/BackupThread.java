package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.filestore.FileStoreTempWriteAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.monitor.BackupThreadFailWarning;
import com.albenex.pss.manager.webserver.api.dto.BackupStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Runs as a daemon, so it never keeps the JVM alive by itself. Every minute it checks the settings
 * and runs a backup when the interval has passed or one was requested; shutdown() stops it.
 */
public class BackupThread extends Thread {

	private static final Log LOG = Log.makeLog();

	/** How often we looks for backup jobs */
	private static final long WAKEUP_INTERVAL = 1000 * 60; // 1 min

	/** Name of data for database backup */
	private static final String DB_FILENAME_FORMAT = "pss-db-%s.sql.gz";

	/** Name of incident file list backup */
	private static final String INCIDENT_FILE_LIST_FILENAME_FORMAT = "pss-db-%s-incident-files.txt";

	private static final String DATE_FORMAT = "yyyyMMdd";
	private static final String DATETIME_FORMAT = "yyyyMMdd-HHmmss";

	private Logic logic;
	private PssServerListenerSet listeners;
	private Object mutex = new Object();
	/**
	 * Zero when no database backup exists yet, so the first check after start finds a backup due
	 * at once.
	 */
	private long timeOfPreviousBackup = 0;

	private AtomicBoolean running = new AtomicBoolean(true);

	private BackupStatusAdto status = new BackupStatusAdto();

	private AtomicBoolean forceBackup = new AtomicBoolean(false);

	public BackupThread(Logic logic, PssServerListenerSet listeners) {
		super("backup");

		this.setDaemon(true);
		this.logic = logic;
		this.listeners = listeners;

		// The last backup time is loaded from the database so a restart does not reset the
		// interval.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			BackupFile bf = ctxt.db.backupFiles.getMostRecentBackup(BackupFile.BackupFileType.POSTGRES_DATABASE);
			if (bf != null) {
				timeOfPreviousBackup = bf.getCreationTimeStamp().getTime();
			}
		}
	}

	public BackupStatusAdto getStatus() {

		// Callers get a copy, so they never see the status change under them while this thread
		// updates it.
		return status.clone();
	}

	public void requestEarlyBackup() {

		// The flag is set while holding the mutex, so the run loop cannot check it and then start
		// waiting just after the notify.
		synchronized(mutex) {
			forceBackup.set(true);
			mutex.notifyAll();
		}
	}

	@Override
	public void run() {

		while (running.get()) {

			// The previous failure warning is cleared on each pass; it is added again only if this
			// pass fails.
			logic.clearWarning(new BackupThreadFailWarning(null, null, null));

			try {
				if (! logic.isShuttingDown()) {
					BackupSettings settings = logic.getSettings().backupSettings();
					if (settings.getBackupMode() == Settings.BackupMode.ENABLED || forceBackup.get()) {
						long backupInterval = settings.getBackupInterval();
						long timeOfNextBackup = timeOfPreviousBackup + backupInterval;
						long startTime = System.currentTimeMillis();

						// Sort out whether or not we should do a backup
						boolean backupRequired = forceBackup.get() || startTime >= timeOfNextBackup;
						// Only scheduled backups are postponed for live downloads. A forced backup
						// always runs, and the forced flag stays set until the run actually
						// starts.
						if (backupRequired && ! forceBackup.get() && settings.getBackupAvoidBusyTimes() && logic.hasLiveDownloads()) {

							// There are currently live downloads, and the settings mean that we don't perform the backup
							// in this case.
							LOG.warn("Autobackup postponed due to current live downloads");
							status.completeBackup(BackupStatusAdto.BackupResult.SKIPPED, null);
							listeners.fireBackupStatusUpdated(status.clone());
							backupRequired = false;
						}

						if (backupRequired) {
							LOG.info("Database autobackup starting...");

							// The flag is cleared before the backup starts, so a request made
							// during the backup causes one more run.
							forceBackup.set(false);

							status.startBackup();
							listeners.fireBackupStatusUpdated(status.clone());

							if (logic.isServerFrozen()) {
								throw new FileStoreUnavailableException(FileStoreUnavailableException.Reason.BROKEN, "one or more filespaces are unavailable");
							}

							// Cleanup failed backups
							purgeIncompleteBackups();

							// Now do the backup
							doBackup();
							LOG.info("Database autobackup complete");

							status.completeBackup(BackupStatusAdto.BackupResult.SUCCEEDED, null);
							listeners.fireBackupStatusUpdated(status.clone());

							// The start time is recorded rather than the end time, so the interval
							// is measured from start to start.
							timeOfPreviousBackup = startTime;

							// And purge old backups if necessary
							purgeOldBackups(settings.getBackupRetainDays(), settings.getBackupRetainHours());
						}
					}
				}
			} catch (Throwable t) {

				// After shutdown() an interrupt or a backup failure ends the loop quietly. While
				// still running, they are reported like any other error.
				if (t instanceof InterruptedException || t instanceof BackupFailure) {
					// Could be cause by unexpected interrupt if we're told to shutdown. Only log a warning
					// if we're not shutting down.
					if (!running.get()) {
						break;
					}
				}

				// Unknown cause of error - dump stack trace and add a warning about it.
				LOG.error(t, "Error trying to carry out backup task.");
				BackupThreadFailWarning warning;
				if (t instanceof BackupFailure) {
					warning = new BackupThreadFailWarning((BackupFailure) t);
				} else if (t instanceof FileStoreUnavailableException) {
					warning = new BackupThreadFailWarning(null, t, t.getMessage());
				} else {
					// Unknown cause of error
					warning =  new BackupThreadFailWarning(null, t, "There was a problem attempting the automatic backup.");
				}
				status.completeBackup(BackupStatusAdto.BackupResult.FAILED, t.getMessage());
				listeners.fireBackupStatusUpdated(status.clone());

				logic.addWarning(warning);
			}

			if (running.get()) {
				// Should always run this code block unless we've been asked to shutdown
				try {
					// Wait for the next trigger interval, or a forced backup trigger
					synchronized(mutex) {
						// With a pending forced request the wait is skipped, so the loop goes
						// straight to the next pass.
						if (! forceBackup.get()) {
							mutex.wait(WAKEUP_INTERVAL);
						}
					}
				} catch(InterruptedException ie) {
					if (running.get()) {
						LOG.error(ie, "Interrupted during BackupThread sleep");
					}
				}
			}
		}
	}

	/**
	 * Actually carry out the backup task
	 * @throws BackupFailure
	 */
	private void doBackup() throws BackupFailure {
		Date date = new Date();
		// A non-null value means initial setup is still pending. The backup is skipped and still
		// counts as succeeded.
		if (logic.getInitialSetupRequired() != null) {
			LOG.warn("Backup file space is not initialised.");
			return;
		}

		doDbBackup(date);
	}

	private void doDbBackup(Date date) throws BackupFailure {

		BackupFile backupFile = new BackupFile(getDbBackupFilename(date), BackupFile.BackupFileType.POSTGRES_DATABASE);

		try {
			// The record is saved and space reserved before the file exists. If the run fails,
			// purgeIncompleteBackups() removes this record on the next attempt.
			logic.backupsLogic().saveAndReserveSpaceForBackup(backupFile);
		} catch (FileStoreUnavailableException | FilesystemFull e) {
			throw new BackupFailure(null, "No available filespace for backup", e);
		}

		try (ExclusiveFileStoreFile file = logic.fileStorageLogic().getExclusiveStoreFile(backupFile)) {

			try (FileStoreTempWriteAccess access = file.getTempAccessForWrite()) {
				File outFile = access.getLocalFile();
				boolean ok = false;
				try {
					ok = logic.exportDatabase(outFile);
				} catch(Throwable t) {
					throw new BackupFailure(file, "There was an error attempting to back up to '" + outFile + "'", t);
				}
				if (ok) {
					// The file is committed only after the export reports success, and
					// completedBackup records the size of the committed file.
					access.commit();

					// Commit the backup into the DB, stop it appearing in disk space calcs etc
					logic.backupsLogic().completedBackup(backupFile, access.getLocalFile().length());

					LOG.info("Backup complete: saved to %s", access.getLocalFile().getAbsolutePath());
				} else {
					throw new BackupFailure(file, "Could not complete the backup to '" + outFile + "'");
				}
			} catch(IOException ioe) {
				throw new BackupFailure(file, "Could not setup access to the backup file '" + backupFile.getName() + "'", ioe);
			}
		} catch(FileStoreLockException fsle) {
			throw new BackupFailure(null, "Could not lock the backup file '" + backupFile.getName() + "'", fsle);
		}

	}

	public void purgeIncompleteBackups() throws BackupFailure {
		List<BackupFile> incompleteBackups;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			incompleteBackups = ctxt.db.backupFiles.getIncompleteBackups();
		}

		// Each incomplete backup is deleted separately. A lock failure is only logged, so one
		// locked file does not block the rest.
		incompleteBackups.forEach((bk) -> {
			try {
				logic.backupsLogic().deleteBackup(bk);
			} catch (FileStoreLockException e) {
				LOG.info("Failed to delete backup %s", bk.getName());
			}
		});
	}

	/**
	 * Each type keeps its first backupRetainHours entries as they arrive from
	 * getCompletedBackups(). A backup past that limit is still kept if it is the first one seen
	 * for its calendar day and no more than backupRetainDays such days have been counted. For
	 * example, with hours=2 and days=3 the 3rd file is kept only if it starts a new day among the
	 * first 3 days seen.
	 */
	public void purgeOldBackups(int backupRetainDays, int backupRetainHours) throws BackupFailure {
		List<BackupFile> completedBackups;
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			completedBackups = ctxt.db.backupFiles.getCompletedBackups();
		}

		Map<BackupFile.BackupFileType, Integer> recentBackupCount = new HashMap<>();
		Map<BackupFile.BackupFileType, Integer> dailyBackupCount = new HashMap<>();
		HashSet<Pair<Date, BackupFile.BackupFileType>> daysAlreadyCovered = new HashSet<>();

		for (BackupFile bf : completedBackups) {
			boolean delete = false;

			// How many backups older the n hours do we have
			int total = recentBackupCount.compute(bf.getBackupFileType(),
					(t, c) -> c == null ? 1 : c + 1);

			// If we have now gone over our limit for n hourly backups, we mark the file to delete
			delete = total > backupRetainHours;

			// How many backups older than the last day, <= n days, do we have
			Pair<Date, BackupFile.BackupFileType> p = Pair.of(DateUtil.startOfDay(bf.getCreationTimeStamp()), bf.getBackupFileType());
			// add() returns false for a day already seen, so only the first backup of each day for
			// a type counts toward the daily limit.
			if (daysAlreadyCovered.add(p)) {
				int dtotal = dailyBackupCount.compute(bf.getBackupFileType(),
						(t, c) -> c == null ? 1 : c + 1);

				if (delete) {
					// We're marked for deletion, so reverse if we are still under the limit for days
					delete = dtotal > backupRetainDays;
				}
			}

			if (delete) {
				try {
					logic.backupsLogic().deleteBackup(bf);
				} catch(Throwable t) {
					// The first failed delete stops the purge; later old backups wait for the next
					// run.
					throw new BackupFailure(null, "There was a problem deleting old backup " + bf.getName(), t);
				}
			}
		}
	}

	/**
	 * The running flag is cleared before the interrupt, so the loop treats the interrupt as a stop
	 * request rather than an error. The call blocks until the thread ends.
	 */
	public void shutdown() {
		running.set(false);
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			LOG.error(e, "Interrupted while joining database backup thread");
		}
	}

	/**
	 * An error occurred while attempting to do a backup
	 * The Exception subtypes are for internal logging. The top-level client should
	 * just output to the log, and add a user warning.
	 */
	public static final class BackupFailure extends Exception {

		private static final long serialVersionUID = -1861277087265302447L;

		/**
		 * Null when the failure happened before the exclusive file was opened.
		 */
		private FileStoreFile backupFile;

		public BackupFailure(FileStoreFile backupFile, String reason) {
			this(backupFile, reason, null);
		}

		public BackupFailure(FileStoreFile backupFile, String reason, Throwable cause) {
			super(reason, cause);
			this.backupFile = backupFile;
		}

		public FileStoreFile getBackupFile() {
			return backupFile;
		}
	}

	/**
	 * The name has second precision, for example "pss-db-20240101-120000.sql.gz". Two backups in
	 * the same second would get the same name.
	 */
	protected static String getDbBackupFilename(Date date) {
		DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
		return String.format(DB_FILENAME_FORMAT,  df.format(date));
	}

	protected static String getIncidentFileListBackupFilename(Date date) {
		DateFormat df = new SimpleDateFormat(DATETIME_FORMAT);
		return String.format(INCIDENT_FILE_LIST_FILENAME_FORMAT,  df.format(date));
	}
}
