/*
 * Deletes each device's GPS points whose timing is not covered by that device's video files, one
 * device and one batch of up to 10000 points per call. The device, filter, page spec and counters
 * stay in fields between calls, and the video time ranges are reloaded for every batch. Devices
 * are taken in id order after the one recorded in the installation flags. When no device is left,
 * the flags mark the job complete and later calls return true at once.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.db.dao.GeoFixEntryDao;
import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.util.Log;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;

/**
  * Background task to remove GPS points of each device that are not kept by the time ranges
  * of that device's video files.
  */

public class BackgroundGpsPointsPurger implements DeletionThread.BackgroundPurgeTask {

	private static final Log LOG = Log.makeLog();
	private static final int BATCH_SIZE = 10000;
	
	private Logic logic;	
	private Device device;	
	private TimeRangeFilter timeRangeFilter;
	private VideoFileFilter filter;
	private PagedSearchSpec pageSpec;
	private int deletedEntries;
	private int totalEntries;

	public BackgroundGpsPointsPurger(Logic logic) {
		this.logic = logic;
	}
	
	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {
			if (device == null) {
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				if (installationFlags.isRemovedGpsPoints()) {
					ctxt.commit();
					return true;
				}
				device = ctxt.db.geoFixEntries.getNextDeviceByIdOrder(installationFlags.getGpsPointLastProcessedDeviceId());
				if (device == null) {
					LOG.info("Completed gps points purge");
					installationFlags.setGpsPointLastProcessedDeviceId(null);
					installationFlags.setRemovedGpsPoints(true);
					ctxt.commit();
					return true;
				}
				filter = new VideoFileFilter.Builder(null, logic.getServerBundle()).setDevices(Arrays.asList(device)).build();
				// Expunged video files are excluded, so their time ranges do not protect any
				// points.
				filter.visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_EXPUNGED;
				pageSpec = new PagedSearchSpec(0, BATCH_SIZE);
				totalEntries = 0;
				deletedEntries = 0;
				LOG.info("Purging gps points for %s", device.getLogId());
			}
			MutableInt entryCount = new MutableInt();
			MutableLong lastEntryId = new MutableLong();
			// Each point is judged with its successor: the pair's timestamps go to the time-range
			// filter, and a failing pair deletes the earlier point.
			AtomicReference<GeoFixEntry> lastFixEntry = new AtomicReference<>();
			timeRangeFilter = getVideoFileEntries(filter);
			ctxt.db.geoFixEntries.process(device, GeoFixEntryDao.GpsFixOrder.TIME_ASC, pageSpec, (geoFixEntry) -> {
				entryCount.increment();
				totalEntries++;
				if (lastFixEntry.get() == null) {
					// The first point of a batch has no predecessor here, so it is only held as
					// the previous point.
					lastFixEntry.set(geoFixEntry);
				} else if (timeRangeFilter.keepPoint(lastFixEntry.get().getTimeStamp(), geoFixEntry.getTimeStamp())) {
					// Only kept points advance the resume id; deleted points drop out of later
					// queries on their own.
					lastEntryId.setValue(geoFixEntry.getId());
					lastFixEntry.set(geoFixEntry);
				} else {
					ctxt.db.geoFixEntries.delete(lastFixEntry.get());
					lastFixEntry.set(geoFixEntry);
					deletedEntries++;
				}
			});
			ctxt.commit();
			Thread.sleep(1000); 
			// A batch of exactly 10000 means more points may remain, so the device stays current;
			// fewer means the device is finished.
			if (entryCount.getValue() == BATCH_SIZE) {
				if (lastEntryId.longValue() != 0) {
					pageSpec.setStartEntityId(lastEntryId.getValue());
				} 
			} else {
				//	the final point of the device has no successor, so check it on its own
				if (lastFixEntry.get() != null && !timeRangeFilter.keepPoint(lastFixEntry.get().getTimeStamp(), lastFixEntry.get().getTimeStamp())) {
					ctxt.db.geoFixEntries.delete(lastFixEntry.get());
					deletedEntries++;
				}	
				// Logs kept points against total, for example 9400 kept of 10000 after 600
				// deletions.
				LOG.info("Purged gps points for %s (%s/%s)", device.getLogId(), totalEntries - deletedEntries, totalEntries);
				InstallationFlags installationFlags = ctxt.db.installationFlags.get();
				installationFlags.setGpsPointLastProcessedDeviceId(device.getId());					
				ctxt.commit();
				device = null;
				// Both are cleared together so the next call looks up a new device and builds its
				// ranges again.
				timeRangeFilter = null;
			}
			return false;
		} catch (InterruptedException ex) {
			throw ex;
		}  catch (Throwable t) {
			LOG.error(t, "Error purging gps points for %s; will retry", device);
			long timeToGo = timeLimit - System.currentTimeMillis();
			if (timeToGo > 0) {
				Thread.sleep(Math.min(30000, timeToGo));
			}
			return false;
		}

	}
	
	/**
	 * Reads every matching video file in a read-only context, sorted by start time, and adds each
	 * start and end timestamp as a range.
	 */
	private TimeRangeFilter getVideoFileEntries( VideoFileFilter filter) {
		TimeRangeFilter timeRangeFilterTmp = new TimeRangeFilter();
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			PagedSearchResults <VideoFile> videoFiles = ctxt.db.videoFiles.find(filter, VideoFileSortOrder.STARTTIME_ASC, null);			
			videoFiles.getResults().stream().forEach(vf -> timeRangeFilterTmp.addEntry(vf.getStartTimeStamp(), vf.getEndTimeStamp()));
			return timeRangeFilterTmp;
		}
	}

}
