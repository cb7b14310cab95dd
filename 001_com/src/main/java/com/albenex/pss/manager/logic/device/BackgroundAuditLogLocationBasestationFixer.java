/*
 * Background purge task that rewrites audit entries whose location does not match their
 * basestation, walking entity ids downward from a stored marker one ID_RANGE block per purge call.
 * Each call fixes one block in a nested context, saves the new lower marker in the installation
 * flags and commits. purge returns true once the marker reaches 0, when the first run finds
 * nothing to do, or after repeated failures; otherwise it returns false so that it is called
 * again. Corrected locations are memoised across calls by location id and basestation id.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.util.Log;

import java.util.HashMap;

public class BackgroundAuditLogLocationBasestationFixer implements DeletionThread.BackgroundPurgeTask {
	private static final Log LOG = Log.makeLog();
	private static final long ID_RANGE = 20000L;
	
	private Logic logic;
	private boolean firstRun = true;
	private int errorCount = 0;
	private long cleanedCount;
	
	private HashMap<Long, HashMap<Long, AuditLocation>> locationAndBasestationToCorrectLocation = new HashMap<Long, HashMap<Long, AuditLocation>>();
	
	public BackgroundAuditLogLocationBasestationFixer(Logic logic) {
		this.logic = logic;
	}
	
	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			InstallationFlags installationFlags = ctxt.db.installationFlags.get();
			long lastProcessedId = installationFlags.getAuditLogAuditLocationBasestationLastProcessedId();
			
			if (firstRun) {
				firstRun = false;
				
				if (lastProcessedId <= 0) {
					ctxt.commit();
					return true;
				}
				
				LOG.info("Cleaning audit location basestation from id %s", lastProcessedId);
			}
			
			// Work backwards through the entries one ID range per call
			long target = Math.max(0L, lastProcessedId - ID_RANGE);
			if (target < lastProcessedId) {
				cleanedCount += fixAuditLogLocationBasestation(target, lastProcessedId - 1);
			}
			
			installationFlags.setAuditLogAuditLocationBasestationLastProcessedId(target);
			ctxt.commit();
			
			errorCount = 0;
			
			if (target == 0) {
				LOG.info("Audit location basestation cleanup complete (%s records updated)", cleanedCount);
				return true;
			}
		} catch (Throwable t) {
			// Cached locations may belong to the failed transaction, so they are dropped and
			// looked up again on the next call.
			locationAndBasestationToCorrectLocation.clear();
			
			errorCount++;
			
			LOG.error(t, "Error cleaning audit location basestation");
			
			// errorCount resets after each successful call, so the task is abandoned only after 11
			// failures in a row.
			if (errorCount > 10) {
				LOG.warn("Abandoning audit location basestation");
				return true;
			}
		}
		
		return false;
	}
	
	private long fixAuditLogLocationBasestation(long firstEntityId, long lastEntityId) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			long result = ctxt.db.auditEntries.processEntriesWithWrongBasestationLocation(firstEntityId, lastEntityId,
					entry -> {
						// A location copy carrying the entry's basestation is found or created
						// only the first time a given location and basestation pair is seen.
						AuditLocation correctLocation = locationAndBasestationToCorrectLocation
								.computeIfAbsent(entry.getLocation().getId(), id -> new HashMap<>())
								.computeIfAbsent(entry.getBasestation().getId(), basestationId-> ctxt.db.auditLocation.findOrCreate(entry.getLocation().cloneWithBasestation(entry.getBasestation())));
						
						entry.setLocation(correctLocation);
					});
			
			ctxt.commit();
			
			return result;
		}
	}
}
