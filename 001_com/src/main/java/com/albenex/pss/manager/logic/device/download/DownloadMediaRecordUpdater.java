/*
 * Decides, for each new top-level file reported by an external-agent device, whether it is
 * deleted, ignored, marked done or queued for download, and gathers database save steps to run
 * later. processNewMediaRecords hands each new entry to processNewMediaFileRecord, which applies
 * the first matching rule in a fixed order. Media files and bookmarked names add Runnables to one
 * shared list. complete must be called afterwards to pass that list to the ActionExecutor as a
 * single "save file" task, because no queued action runs before then.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.FileDownloadMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DownloadMediaRecordUpdater {
	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final ExternalAgentDeviceController eadc;
	private final DeviceController dc;
	private final ActionExecutor executor;
	private final String autoDeleteFootageUserPrefix;
	/**
	 * Created on the first addSaveFileAction call and left null when nothing was queued, so
	 * complete then submits no task.
	 */
	private List<Runnable> saveFileActions;

	public DownloadMediaRecordUpdater(Logic logic, ExternalAgentDeviceController eadc,
			String autoDeleteFootageUserPrefix, ActionExecutor executor) {
		this.logic = logic;
		this.eadc = eadc;
		this.dc = eadc.getController();
		this.executor = executor;
		this.autoDeleteFootageUserPrefix = autoDeleteFootageUserPrefix;
	}

	public void addSaveFileAction(Runnable action) {
		if (this.saveFileActions == null) {
			this.saveFileActions = new ArrayList<>();
		}
		this.saveFileActions.add(action);
	}

	public void complete() {
		if (this.saveFileActions != null) {
			List<Runnable> sfa = this.saveFileActions;
			// The lambda runs the list captured just above, in the order the actions were added,
			// whenever the executor chooses to run it.
			this.executor.execute("save file", () -> {
				sfa.forEach(sa -> sa.run());
			});
		}
	}

	/**
	 * Each name becomes its own deferred action that marks that local file as part of a bookmarked
	 * recording on the controller's device. A null list adds nothing.
	 */
	public void saveFileNamesAsBookmarked(List<String> fileNamesToSaveAsBookmarked) {
		if (fileNamesToSaveAsBookmarked != null) {
			fileNamesToSaveAsBookmarked.forEach(localFileName -> {
				addSaveFileAction(() -> {
					this.logic.videoLogic().setVideoFileInBookmarkedRecording(this.dc.getDevice(), localFileName);
				});
			});
		}
	}

	public void processNewMediaRecords(DownloadFileDataStore fileStore, FileDownloadMode downloadMode) {
		for (DownloadFileData data : fileStore.topLevel()) {
			if (data.isNew()) {
				data.acceptNewFileSizeChange();
				processNewMediaFileRecord(fileStore, data, downloadMode);
			}
		}
	}

	private void processNewMediaFileRecord(DownloadFileDataStore fileStore, DownloadFileData data,
			FileDownloadMode downloadMode) {

		ExternalAgentFileAdto fileRecord = data.getFileRecord();
		DownloadModeFileDisposition disposition = DownloadModeFileDisposition.fromDownloadMode(downloadMode,
				data.getFileType(), data.getVideoFileGroup().isPrioritisedAndBookmarked());

		boolean wantDownload = false;

		// Order matters. Zero-size files and files from auto-delete users are deleted before the
		// download mode is consulted, even in modes that would ignore or download them. A size-0
		// entry that has elements falls through to the later rules.
		if (fileRecord.size == 0 && fileRecord.elements == null) {
			LOG.warn("DEV %s auto deleting zero length file %s", this.dc.getDid(), fileRecord.importFile);
			data.setAwaitingDeletion("size=0");
		} else if (data.isMedia()
				&& isAutoDeleteFootageUser(fileRecord.operator, this.dc.getAssignedOperator())) {
			LOG.warn("DEV %s auto deleting file %s", this.dc.getDid(), fileRecord.importFile);
			data.setAwaitingDeletion("auto delete footage user");
		} else if (disposition == DownloadModeFileDisposition.DELETE) {
			data.setAwaitingDeletion("streaming-only device");
		} else if (!data.isMedia() && fileRecord.elements != null) {
			LOG.warn("DEV %s ignoring non-media multi-file %s", this.dc.getDid(), fileRecord.importFile);
			data.setIgnored();
		} else if (disposition == DownloadModeFileDisposition.IGNORE) {
			data.setIgnored();
		} else {
			wantDownload = true;
			// Even when the mode allows a download, the device type can still send the file
			// straight to deletion.
			if (this.eadc.getDeviceType().shouldDeleteWithoutDownload(data.deviceFileName)) {
				wantDownload = false;
				data.setAwaitingDeletion("pointless device file");
			} else if (data.getFileType().isMedia()) {
				// The end time is the start plus durationInTicks / 90 milliseconds. For example,
				// 900000 ticks adds 10000 ms. If either field is null, the end time is null.
				Date endTimestamp = (fileRecord.startTimestamp == null || fileRecord.durationInTicks == null) ? null
						: new Date(fileRecord.startTimestamp.getTime() + (fileRecord.durationInTicks / 90));

				// wantDownload stays true, so the file is marked as awaiting download now. When
				// this deferred save later finds the saved VideoFile's content okay, it adds
				// synthetic photo entries and marks the file as already downloaded.
				this.addSaveFileAction(() -> {
					VideoFile vf = this.logic.videoLogic().saveVideoFileForExternalAgent(this.dc.getDevice(),
							data.getLocalFileName(), data.importFileName, data.isMultiFile(),
							this.dc.getAssignedOperator(),
							fileRecord.operator, fileRecord.startTimestamp, endTimestamp, null,
							fileRecord.durationInTicks == null ? 0 : fileRecord.durationInTicks.longValue(),
							fileRecord.preRecording == null ? false : fileRecord.preRecording,
							fileRecord.cfgPreRecordSecs == null ? 0 : fileRecord.cfgPreRecordSecs.intValue(),
							fileRecord.getRecordingUuid(),
							fileRecord.fileIndex == null ? 0 : fileRecord.fileIndex.intValue(),
							data.getVideoFileGroup().isPrioritisedAndBookmarked(),
							null,
							fileRecord.isRoutineRecording());

					if (data.getVideoFileGroup().isPrioritisedAndBookmarked()) {
						data.setBookmarkSaved();
					}
					if (vf.isContentOkay()) {
						fileStore.addSyntheticPhotoEntries(data, vf);
						data.setFileAlreadyDownloaded();
					}
				});
			} else {
				// The listed types keep wantDownload true and are downloaded unconditionally.
				// Every other non-media type is decided by its flags.
				switch (data.getFileType()) {
				case PSS_EVENT_LOG:
				case PSS_DEBUG_STATE:
				case MOBILE_APP_INCIDENT:
				case COMPANION_APP_META:
				case GPS_LOG:
				case GPS_DB_FIX:
				case CSX_BOOKMARKS:
				case POWER_LOG:
				case PSS_FIELD_TRIP:
					break;

				default: {
					// other file types: download only when flag bit 1 is set, otherwise
					// delete (flag bit 2) or mark as done
					wantDownload = (fileRecord.flags & 1) != 0;
					// For example, flags 3 downloads because bit 1 is checked first, flags 2
					// deletes, and flags 0 is only marked as downloaded.
					if (!wantDownload) {
						if ((fileRecord.flags & 2) != 0) {
							data.setAwaitingDeletion("delete unknown file type");
						} else {
							data.setDownloaded();
						}
					}
					break;
				}
				}
			}
		}

		if (wantDownload) {
			data.setAwaitingDownload();
		}
	}

	/**
	 * A null prefix turns the rule off. The file's own operator takes precedence. If that operator
	 * exists but has a null name, the result is false and the assigned operator is not checked.
	 */
	private boolean isAutoDeleteFootageUser(DeviceOperatorMetadata operator, PssUserOrGroup assignedOperator) {
		if (this.autoDeleteFootageUserPrefix == null) {
			return false;
		}
		if (operator != null) {
			return operator.getName() != null && operator.getName().startsWith(this.autoDeleteFootageUserPrefix);
		}
		if (assignedOperator != null) {
			return assignedOperator.getUsername().startsWith(this.autoDeleteFootageUserPrefix);
		}
		return false;
	}

	/**
	 * Lets the caller decide where and when deferred actions run. The name labels the action, for
	 * example "save file".
	 */
	public interface ActionExecutor {
		public void execute(String name, Runnable action);
	}
}
