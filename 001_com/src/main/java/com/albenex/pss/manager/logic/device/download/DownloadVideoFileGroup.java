/*
 * Holds the files that share one base name, tracks their latest end time and bookmark flag, picks
 * the companion-app metadata file to use, and reports whether every file can be deleted. add links
 * each file back to this group and pushes growing end times up to the recording. remove does not
 * recompute endTime.
 */
package com.albenex.pss.manager.logic.device.download;

import com.albenex.pss.manager.logic.PssFileType;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DownloadVideoFileGroup {
	final String baseFileName;

	private DownloadRecordingGroup recording;
	private boolean prioritisedAndBookmarked;

	private final List<DownloadFileData> files = new ArrayList<>();
	private Instant endTime;

	public DownloadVideoFileGroup(String baseFileName) {
		this.baseFileName = baseFileName;
	}

	public Collection<DownloadFileData> getFiles() {
		return this.files;
	}

	public Instant getEndTime() {
		return this.endTime;
	}

	public boolean isPrioritisedAndBookmarked() {
		return this.prioritisedAndBookmarked;
	}

	void setPrioritisedAndBookmarked() {
		this.prioritisedAndBookmarked = true;
	}

	public DownloadRecordingGroup getRecording() {
		return recording;
	}

	/**
	 * Set by DownloadRecordingGroup.add, which reads this group's end time at that point.
	 */
	void setRecording(DownloadRecordingGroup recording) {
		this.recording = recording;
	}

	void add(DownloadFileData fd) {
		fd.fileGroup = this;
		this.files.add(fd);
		Instant endTime = fd.getEndTime();
		if (endTime != null && (this.endTime == null
				|| endTime.isAfter(this.endTime))) {
			this.endTime = endTime;
			// Files added before the group joins a recording do not propagate here. The recording
			// picks up the group's end time in its own add instead.
			if (this.recording != null) {
				this.recording.maybeUpdateEndTime(endTime);
			}
		}
	}

	void remove(DownloadFileData fd) {
		this.files.remove(fd);
	}

	public String findCompanionAppMetadataFilename() {
		DownloadFileData fd = getCompanionAppMetdataFile();
		return (fd == null) ? null : fd.getLocalFileName();
	}

	private DownloadFileData getCompanionAppMetdataFile() {
		DownloadFileData result = null;
		int resultVer = 0;
		for (DownloadFileData fd : this.files) {
			if (fd.getFileType() == PssFileType.COMPANION_APP_META) {
				// take the highest version; among equal versions the first one wins
				int ver = getMetadataFileVersion(fd.importFileName);
				// The result == null test makes sure the first metadata file is taken even when
				// its version parses as 0.
				if ((result == null) || (ver > resultVer)) {
					result = fd;
					resultVer = ver;
				}
			}
		}
		return result;
	}

	private int getMetadataFileVersion(String name) { // version number sits between the first and second dots
		int firstDot = name.indexOf('.');
		if (firstDot == -1) {
			return 0;
		}
		int secondDot = name.indexOf('.', firstDot + 1);
		if (secondDot == -1) {
			return 0;
		}
		try {
			// For example, "meta.3.json" gives 3, while "meta.json" or "meta.x.json" gives 0.
			return Integer.parseInt(
					name.substring(firstDot + 1, secondDot));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean isReadyForDeletion() {
		// An empty group counts as ready for deletion.
		return this.files.stream().allMatch(fd -> fd.isReadyForDeletion());
	}
}
