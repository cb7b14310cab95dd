/*
 * Collects the video file groups of one recording UUID, tracks their latest end time and a
 * bookmark flag, and decides whether the whole recording can be deleted. Rises in end time found
 * in add are reported to the owning store, which tracks the most recent recording.
 */
package com.albenex.pss.manager.logic.device.download;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class DownloadRecordingGroup {
	private DownloadFileDataStore store;
	private final UUID uuid;
	private final List<DownloadVideoFileGroup> videos = new ArrayList<>();
	private Instant endTime;
	private boolean prioritisedAndBookmarked;

	public DownloadRecordingGroup(DownloadFileDataStore store, UUID uuid) {
		this.store = store;
		this.uuid = uuid;
	}

	public UUID getUuid() {
		return this.uuid;
	}

	public Collection<DownloadVideoFileGroup> getVideos() {
		return this.videos;
	}

	Instant getEndTime() {
		return this.endTime;
	}

	boolean isPrioritisedAndBookmarked() {
		return this.prioritisedAndBookmarked;
	}

	/**
	 * Called from DownloadVideoFileGroup.add when a child's end time grows. Unlike add, it does
	 * not notify the store.
	 */
	void maybeUpdateEndTime(Instant newEndTime) {
		if (this.endTime == null || newEndTime.isAfter(this.endTime)) {
			this.endTime = newEndTime;
		}
	}

	void add(DownloadVideoFileGroup group) {
		this.videos.add(group);
		group.setRecording(this);
		// Groups without an end time are added but leave endTime and the store unchanged.
		if ((group.getEndTime() != null) && ((this.endTime == null)
				|| group.getEndTime().isAfter(this.endTime))) {
			this.endTime = group.getEndTime();
			this.store.maybeUpdateMostRecentRecording(this, this.endTime);
		}
	}

	/**
	 * Returns true only on the first change, so callers can act once per recording.
	 */
	public boolean setPrioritisedAndBookmarked() {
		if (!this.prioritisedAndBookmarked) {
			this.prioritisedAndBookmarked = true;
			return true;
		}
		return false;
	}

	public boolean isReadyForDeletion() {
		// The store's current recording is never ready for deletion. An empty video list counts as
		// ready, because allMatch is true on an empty stream.
		return !this.store.isCurrentRecording(this) && videos.stream().allMatch(vfg -> vfg.isReadyForDeletion());
	}

	public boolean wouldBeReadyForDeletionIfRecordingExpired() {
		return videos.stream().allMatch(vfg -> vfg.isReadyForDeletion());
	}
}
