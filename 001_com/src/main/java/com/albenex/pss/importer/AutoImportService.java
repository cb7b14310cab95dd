/*
 * Runs one auto import profile in the background. It picks a Monitor for the profile type and
 * hands it a callback that creates an import job for each directory the monitor reports. start,
 * shutdown and restart drive the monitor's lifecycle. running is true only after a start that
 * succeeded and before the next shutdown.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportProfile;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.nio.file.Path;

public class AutoImportService {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private Monitor monitor;
	private ImportProfile importProfile;
	private boolean running;

	public AutoImportService(Logic logic, ImportProfile profile) {
		this.logic = logic;
		this.importProfile = profile;
	}

	public void start() {
		LOG.info("Starting Auto Import service %s", importProfile.getName());

		try {
			monitor = loadMonitor(importProfile);
			// Errors while creating a job are logged and turned into a null job instead of
			// propagating to the monitor. If loading or starting the monitor fails, running stays
			// false.
			monitor.start(importDir -> {
				try {
					return logic.importLogic().createImportJob(importDir.toString(), null, importProfile, ImportManager.ImportState.INIT,
							null, AuditSession.SYSTEM, true);
				} catch (Throwable t) {
					LOG.error(t, "Problem starting auto import %s on %s", importProfile.getName(), importDir);
					return null;
				}
			});
			running = true;
		} catch (Throwable t) {
			LOG.error(t, "Problem starting Auto Import service %s", importProfile.getName());
			return;
		}

	}

	public void restart() {
		shutdown();
		start();
	}

	public void shutdown() {
		LOG.info("Shutting down Auto Import service.");
		running = false;
		if (monitor != null) {
			monitor.shutdown();
		}
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * @return a monitor implementation based on the profile type set
	 */
	Monitor loadMonitor(ImportProfile importProfile) {
		
		// A profile with no type falls back to the filesystem monitor; any type other than
		// FILESYSTEM is rejected with an exception.
		if (importProfile.getProfile().type == null) {
			return new FilesystemMonitor(logic, importProfile);
		}
		switch (importProfile.getProfile().type) {
		case FILESYSTEM: return new FilesystemMonitor(logic, importProfile);
		default: throw new UnsupportedOperationException("Import monitor for '"+importProfile.getProfile().type+"' is currently not supported.");
		}
	}

	public interface ImportProcess {
		ImportJob process(Path p);
	}
}
