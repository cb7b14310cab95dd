/*
 * Works through charger recorder events in the audit log one device at a time, one batch of up to
 * 3000 per call. The fields carry the current device, query filter, charge processor, page
 * position and counters between calls, so a device spans many calls. Devices are taken in id order
 * after the one stored in the installation flags. When none remain, the flags mark the job
 * complete and later calls return true at once.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.Log;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;

/**
  * Background task that expunges charger related audit log recorder events, one device at a time
  * and in batches, keeping only the events the charge log processor marks as worth retaining.
  */
public class BackgroundAuditLogChargeEventPurger implements DeletionThread.BackgroundPurgeTask {

	
	private static final Log LOG = Log.makeLog();
	private static final AuditEntry.EventType EVENT_TYPES[] = new AuditEntry.EventType[] {AuditEntry.EventType.RECORDER_EVENT};
	private static final int BATCH_SIZE = 3000;
	
	/**
	 * Fields below hold the progress for the current device between calls, and a null device means
	 * the next call picks a new one.
	 */
	private Logic logic;
	private Device device;
	private AuditEntryFilter filter;
	private DeviceChargeLogProcessor processor;
	private PagedSearchSpec pageSpec;
	private int retainedEntries;
	private int totalEntries;
	
	public BackgroundAuditLogChargeEventPurger(Logic logic) {
		this.logic = logic;
	}
	
	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			// The device, filter, processor, page spec and counters are set up together here, so
			// they always describe the same device.
			if (device == null) {
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				if (installationFlags.getMinimizedAuditLogChargerEvents()) {
					ctxt.commit();
					return true;
				}
				// Resumes after the device id last recorded, so a restart continues with the next
				// device rather than starting over.
				device = ctxt.db.auditEntries.getNextAffectedDeviceByIdOrder(installationFlags.getAuditLogChargerEventsLastProcessedDevice());
				if (device == null) {
					LOG.info("Completed charge audit purge");
					installationFlags.setAuditLogChargerEventsLastProcessedDevice(null);
					installationFlags.setMinimizedAuditLogChargerEvents(true);
					ctxt.commit();
					return true;
				}
				filter = new AuditEntryFilter(null, null, null, null, null, device, EVENT_TYPES, null, null, null, null, null, false, null, null, null, null, null, null, null, null);	//	use filter as a convenience since it can perform the device query for us
				processor = new DeviceChargeLogProcessor();
				pageSpec = new PagedSearchSpec(0, BATCH_SIZE);
				totalEntries = 0;
				retainedEntries = 0;
				LOG.info("Purging charge audit for %s", device.getLogId());
			}
			MutableInt entryCount = new MutableInt();
			MutableLong lastEntryId = new MutableLong();
			// Snapshot taken so that after the batch the code can tell whether this batch kept
			// anything.
			int retainedBefore = retainedEntries;
			ctxt.db.auditEntries.process(filter, AuditEntryDao.AuditOrder.TIME_ASC, pageSpec, false, (auditEntry) -> {
				entryCount.increment();
				totalEntries++;
				// Each event's text and epoch-millisecond time go through the same processor
				// object, so its state carries across batches of one device.
				switch (processor.processEvent(auditEntry.getText(), auditEntry.getTimestamp().getTime())) {
					case KEEP :
						// Only kept entries advance the resume id, because discarded ones are
						// deleted and drop out of the next query anyway.
						lastEntryId.setValue(auditEntry.getId());
						retainedEntries++;
						break;
					case DISCARD :
						ctxt.db.auditEntries.delete(auditEntry);
						break;
					default :
						break;
				}
			});
			// Commits the deletions of this batch before deciding whether the device is finished.
			ctxt.commit();
			Thread.sleep(1000); 
			// A full batch of 3000 means more events may remain, so the device stays current; for
			// example, 1200 read means the device is done.
			if (entryCount.getValue() == BATCH_SIZE) {
				// If nothing was kept, the start id stays put, since the deleted rows no longer
				// match and the same query returns the following events.
				if (retainedEntries > retainedBefore) {
					pageSpec.setStartEntityId(lastEntryId.getValue());
				}
			} else {
				LOG.info("Purged charge audit for %s (%s/%s)", device.getLogId(), retainedEntries, totalEntries);
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				// Records the finished device so the next device lookup starts after it.
				installationFlags.setAuditLogChargerEventsLastProcessedDevice(device.getId());					
				ctxt.commit();
				device = null;
			}
			return false;
		} catch (InterruptedException ex) {
			throw ex;
		} catch (Throwable t) {
			LOG.error(t, "Error purging charging audit for %s; will retry", device);
			long timeToGo = timeLimit - System.currentTimeMillis();
			if (timeToGo > 0) {
				Thread.sleep(Math.min(30000, timeToGo));
			}
			return false;
		}
	}

}
