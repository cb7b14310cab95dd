/*
 * Tracks how full the footage, export and backup file spaces are, and raises, clears and notifies
 * about storage warnings. A listener registered in the constructor sends usage updates and
 * warning-setting changes to storageNearlyFullCheck, which tests each category against its
 * percentage threshold. The warnings set remembers which categories are warned, so a warning is
 * raised once on crossing and cleared only below a hysteresis margin.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.PssServerListener.ConfigChangeListener;
import com.albenex.pss.manager.clientserver.PssServerListener.FilesystemUsageListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.filesystem.Filesystem.FileSpaceCategory;
import com.albenex.pss.manager.model.monitor.FileStorageNearlyFullWarning;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class FileStorageNearlyFullLogic {
	
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Categories are checked in this order, which is also the order of lines in the combined
	 * notification.
	 */
	private static final List<FileSpaceCategory> MONITORED_CATEGORIES = CollectionUtil.list(
			FileSpaceCategory.FOOTAGE, FileSpaceCategory.EXPORTS, FileSpaceCategory.BACKUPS);
	/**
	 * Used for backups when their own threshold is disabled, so backups are still warned about
	 * once full.
	 */
	private static final int PERCENTAGE_LIMIT = 100;
	
	
	/**
	 * Categories with an active system warning; add and remove results decide whether a warning is
	 * raised or cleared.
	 */
	private HashSet<FileSpaceCategory> warnings = new HashSet<>();
	private Map<FileSpaceCategory, String> fsLevel = new HashMap<>();

	private Logic logic;
	private PssServerListener fileStorageNearlyFullListener;
	
	public FileStorageNearlyFullLogic(Logic logic) {
		this.logic = logic;
		logic.addServerListener(fileStorageNearlyFullListener = new FileStorageNearlyFullListener());
	}
	
	/**
	 * Do not use after shutdown.
	 */
	public void shutdown() {
		logic.removeServerListener(fileStorageNearlyFullListener);
	}
		
	/**
	 * Check if file storage is nearly full and send a notification if so.  Should be called whenever files are added or removed, 
	 * and when one of the file storage warning settings is changed.
	 * @param byteData Data showing the current usage and capacity of each monitored file space category.
	 */
	public synchronized void storageNearlyFullCheck(Map<FileSpaceCategory, FileStorageBytes> byteData) {
		StringBuilder notificationMessage = new StringBuilder("A File Space has exceeded the threshold:");
		// A mutable holder is needed because the lambda cannot assign a local; it is set only when
		// a non-backup category newly crosses.
		MutableBoolean sendNotification = new MutableBoolean(false);
		// Rebuilt each run, so only categories at or over their threshold now remain.
		fsLevel.clear();
		
		MONITORED_CATEGORIES.forEach(category -> 
			updateWarningForCategory(category, byteData.get(category), notificationMessage, sendNotification));
		
		// One notification covers everything: exports newly at 92% while footage was already over
		// lists both lines.
		if (sendNotification.isTrue()) {
			logic.notificationLogic().fileStorageNearlyFullNotification(notificationMessage.toString());
		}
		
	}
	
	private Integer getThreshold(FileSpaceCategory c) {
		SettingsController settings = logic.getSettings();
		switch (c) {
		case FOOTAGE: return settings.getFileSpaceFootageThresholdEnabled() ? settings.getFileSpaceFootageThreshold() : null;
		case EXPORTS: return settings.getFileSpaceExportThresholdEnabled() ? settings.getFileSpaceExportThreshold() : null;
		case BACKUPS: return settings.getFileSpaceBackupThresholdEnabled() ? settings.getFileSpaceBackupThreshold().intValue() : PERCENTAGE_LIMIT;
		default: throw new Error("No threshold defined for category " + c);
		}
	}
	
	private UiBundle.Key getTitle(FileSpaceCategory c) {
		switch (c) {
		case FOOTAGE: return Key.FileStorageWarningFootageTitle;
		case EXPORTS: return Key.FileStorageWarningExportTitle;
		case BACKUPS: return Key.FileStorageWarningBackupTitle;
		default: throw new Error("No threshold defined for category " + c);
		}
	}
	
	private void updateWarningForCategory(FileSpaceCategory category, FileStorageBytes bytes,
			StringBuilder notificationMessage, MutableBoolean sendNotification) {
		Integer threshold = getThreshold(category);
		if (threshold == null || bytes == null) {
			// Monitoring not enabled or no usage data
			if (warnings.remove(category)) {
				logic.clearWarning(new FileStorageNearlyFullWarning(category, null, null));
			}
			return;
		}
		
		// Truncated percentage: 850 of 1000 bytes gives 85.0, so 85; a maxBytes of zero yields
		// Infinity or NaN, not an exception.
		int fsUsage = (int) ((float) bytes.usedBytes / bytes.maxBytes * 100);
		boolean isOverLevel = fsUsage >= threshold;
		// With threshold 90 and hysteresis 5, a warning is raised at 90, kept from 85 to 89 and
		// cleared at 84.
		boolean isOverHysterisesLevel = fsUsage >= threshold - logic.getInitSettings().getFileStorageLevelHysteresis();
		
		if (isOverLevel) {
			String message = category + " has reached " + fsUsage + "%";
			fsLevel.put(category, Integer.toString(fsUsage));
			// Backups get a system warning but stay out of the notification text.
			if (category != FileSpaceCategory.BACKUPS) {
				notificationMessage.append("\n" + message);
			}
			// Only the transition into the warned state raises it, so repeated checks while still
			// over do not duplicate it.
			if (warnings.add(category)) {
				raiseSystemWarning(category, getTitle(category), 
						UiBundle.Key.FileStorageWarningDescription.addArgs(category, fsUsage));
				if (sendNotificationsForCategory(category)) {
					sendNotification.setTrue();
				}
			}
		} else if (!isOverHysterisesLevel) {
			if (warnings.remove(category)) {
				logic.clearWarning(new FileStorageNearlyFullWarning(category, null, null));
			}
		}
	}
	
	private void raiseSystemWarning(FileSpaceCategory category, UiBundle.Key title, UiBundle.MessageFormatArgs description) {
		LOG.error("Raising System Warning: %s, %s", 
				logic.getServerBundle().formatString(title),
				logic.getServerBundle().formatString(description));
		FileStorageNearlyFullWarning failure = new FileStorageNearlyFullWarning(category, title, description);
		logic.addWarning(failure);
	}
	
	private boolean sendNotificationsForCategory(FileSpaceCategory category) {
		return category != FileSpaceCategory.BACKUPS;
	}
	
	private class FileStorageNearlyFullListener implements FilesystemUsageListener, ConfigChangeListener {
		
		@Override
		public void filesystemBytesAltered(Map<FileSpaceCategory, FileStorageBytes> storageData) {
			storageNearlyFullCheck(storageData);
		}
		
		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
			// Only warning-setting changes trigger a recheck, using current usage for all
			// categories.
			if (changes.fileSpaceWarningConfigurationUpdated) {
				storageNearlyFullCheck(logic.fileStorageLogic().getAllStorageUse());
			}
		}
		
	}

	/**
	 * Returns the live map, which the next check clears and refills.
	 */
	public Map<FileSpaceCategory, String> getFsLevel() {
		return fsLevel;
	}
}
