/*
 * Clears the client name column of audit entries, moving downward from a stored id in steps of
 * 20000 ids and saving the new lower bound after each step. The stored id in the installation
 * flags is the resume point, so progress survives restarts.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

/**
  * Background task to clean up the client name column in the audit log table.  It works backwards
  * from the last processed entry id, one id range at a time, until id 0 is reached.
  */
public class BackgroundAuditLogMachineNamePurger implements DeletionThread.BackgroundPurgeTask {

	private static final Log LOG = Log.makeLog();
	private static final long ID_RANGE = 20000;

	
	private Logic logic;
	/**
	 * The first call returns true at once when the stored id is zero or below, meaning there is
	 * nothing to clean.
	 */
	private boolean firstRun = true;
	private int errorCount = 0;
	private long cleanedCount;
	
	public BackgroundAuditLogMachineNamePurger(Logic logic) {
		this.logic = logic;
	}

	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			long lastProcessedId = installationFlags.getAuditLogClientNameLastProcessedId();
			if (firstRun) {
				firstRun = false;
				if (lastProcessedId <= 0L) {
					ctxt.commit();
					return true;
				} else {
					LOG.info("Cleaning audit 'client record' from id %s", lastProcessedId);
				}
			}
			// Example: stored id 45000 gives a target of 25000 and purges ids 25000 to 44999; the
			// next calls cover 5000 to 24999 and then 0 to 4999.
			long target = Math.max(0L, lastProcessedId - ID_RANGE);
			if (target < lastProcessedId) {
				// Once the target reaches zero the stored id is zero, so a later call skips the
				// purge and returns true.
				cleanedCount += ctxt.db.auditEntries.purgeClientNamesForEntriesInIdRange(target, lastProcessedId - 1);
			}
			installationFlags.setAuditLogClientNameLastProcessedId(target);
			ctxt.commit();
			if (target == 0L) {
				LOG.info("Client column cleanup complete (%s records updated)", cleanedCount);
				return true;
			} else {
				return false;
			}
		} catch (Throwable t) {
			errorCount++;
			LOG.error(t, "Error cleaning client column");
			// After the eleventh failure the task returns true and stops, leaving the stored id
			// where it was.
			if (errorCount > 10) {
				LOG.warn("Abandoning client column cleanup");
				return true;
			} else {
				return false;
			}
		}				
	}
}
