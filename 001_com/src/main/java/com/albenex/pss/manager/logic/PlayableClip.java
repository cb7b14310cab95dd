/*
 * Models one clip over a buffer of video files and decides whether the current user may play,
 * thumbnail or add it to an incident. At construction each pre-record file is mapped to the normal
 * file after it and to how much of it the configured pre-record length allows. The extension
 * methods and changeExtents check that map before widening the clip, and they record the ids of
 * the videos they pull in. The play, locality and restriction flags are cached, and checkStatus
 * recomputes them once a change to the buffer has cleared statusUpToDate.
 */
package com.albenex.pss.manager.logic;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.export.AnnotationConfig;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class PlayableClip {
	public enum PlayPermission {NO_PERMISSION_PLAY, NO_PERMISSION_THUMBNAIL, NO_PERMISSION_RESTRICTED, NO_PERMISSION_ADD_TO_INCIDENT, NOT_LOCAL, EXPUNGED, NOT_PLAYABLE, EMPTY}
	/**
	 * For a pre-record file, this holds the normal file it leads into, whose permissions stand in
	 * for it, and whether any of it may be used. When only its tail fits the pre-record length, it
	 * also holds the earliest instant the clip may start.
	 */
	public record PrerecordFileInfo(VideoFile nextNonPrerecordFile, boolean allowFile, Date earliestAllowedStartTime) {}

	private static Log LOG = Log.makeLog();
	private VideoFileClipBuffer fileBuffer;
	private UserPermissionProvider visit;
	private boolean requirePlayPermission;
	private boolean requireThumbnailPermission;
	private boolean requireAddToIncidentPermission;
	private VideoFile requestedStart;
	private boolean useDefaultPlaybackOffset;
	private Long parentIncidentId;
	/**
	 * Keyed by pre-record file; a pre-record file with no later normal file in the buffer has no
	 * entry.
	 */
	private HashMap<VideoFile,PrerecordFileInfo> prerecordInfo = new HashMap<>();
	/**
	 * Ids of the videos brought in by extension, null until the first one; videos in this set are
	 * also held to the add-to-incident rules.
	 */
	private HashSet<Long> addedToIncidentIds = null;
	/**
	 * When false, the next checkStatus recomputes canPlay, noPlayReason, isLocal and isRestricted.
	 */
	private boolean statusUpToDate;
	private boolean canPlay;
	private PlayPermission noPlayReason;
	private boolean isLocal;
	private boolean isRestricted;
	/**
	 * Set only by forward extension; it stays true unless a pre-record or permission check stopped
	 * the walk, so running out of files leaves it true.
	 */
	private boolean couldExtendIfNextFileArrives;
	private boolean watermarkOptional;

	public PlayableClip(VideoFileClipBuffer fileBuffer, UserPermissionProvider visit, Long parentIncidentId, boolean requirePlayPermission, boolean requireThumbnailPermission, boolean requireAddToIncidentPermission) {
		this.fileBuffer = fileBuffer;
		this.visit = visit;
		// Captured before any extension; changeExtents resets it to the new clip start.
		this.requestedStart = fileBuffer.getClipStartVideo();
		this.parentIncidentId = parentIncidentId;
		this.requirePlayPermission = requirePlayPermission;
		this.requireThumbnailPermission = requireThumbnailPermission;
		this.requireAddToIncidentPermission = requireAddToIncidentPermission;
		preprocessPrerecords();
	}

	public boolean isEmpty() {
		return getBuffer() == null || getBuffer().isEmpty();
	}
	
	public boolean isWatermarkOptional() {
		return watermarkOptional;
	}
	
	public void setWatermarkOptional(boolean watermarkOptional) {
		this.watermarkOptional = watermarkOptional;
	}

	public VideoFileClipBuffer getBuffer() {
		return fileBuffer;
	}

	public VideoFile getRequestedStartVideo() {
		return requestedStart;
	}

	public void setRequestedStart(VideoFile requestedStart) {
		this.requestedStart = requestedStart;
	}

	/**
	 * Builds a filter for the file that would directly follow the clip's last video in the same
	 * recording, for example index 7 gives 8, limited to available local files. Returns null
	 * unless the last forward extension left open the chance of continuing.
	 */
	public VideoFileFilter getAutoExtendNextFileVideoFilter() {
		if (!couldExtendIfNextFileArrives) {
			return null;
		}
		if (fileBuffer.isEmpty()) {
			return null;
		}
		VideoFile lastVideo = fileBuffer.getClipEndVideo();
		if (lastVideo == null || lastVideo.getRecordingIdentifier() == null) {
			return null;
		}
		VideoFileFilter filter = new VideoFileFilter();
		filter.availableOnly = true;
		filter.includeRemote = false;
		filter.recordingId = lastVideo.getRecordingIdentifier();
		filter.recordingIndex = lastVideo.getIndex()+1;
		return filter;
	}
	
	public PrerecordFileInfo getPrerecordInfo(VideoFileClipBuffer.ClipBufferFile file) {
		return prerecordInfo.get(file.getVideoFile());
	}

	public Long getParentIncidentId() {
		return parentIncidentId;
	}

	public void extendBackToPrerecord(boolean playableOnly) {
		extendBestEffort(true, playableOnly);
	}

	public void extendAsFarAsPossible(boolean playableOnly) {
		extendBestEffort(false, playableOnly);
	}

	public void useDefaultPlaybackOffset(boolean useDefaultPlaybackOffset) {
		this.useDefaultPlaybackOffset = useDefaultPlaybackOffset;
	}

	public boolean useDefaultPlaybackOffset() {
		return useDefaultPlaybackOffset;
	}

	/**
	 * Swaps in the buffer's re-annotated copy and returns true in every case.
	 */
	public boolean changeAnnotationConfig(AnnotationConfig newAnnotationConfig) {
		VideoFileClipBuffer buffer = fileBuffer.changeAnnotations(newAnnotationConfig);
		fileBuffer = buffer;
		return true;
	}

	/**
	 * Works on a candidate buffer and adopts it only if every newly covered or widened file passes
	 * the pre-record limits; on false the clip keeps its old buffer. Files are paired by position,
	 * so the candidate is expected to list the same files in the same order.
	 */
	public boolean changeExtents(Date clipStart, VideoFile clipStartFile, Date clipEnd, VideoFile clipEndFile) {
		VideoFileClipBuffer targetBuffer = fileBuffer.changeTimes(clipStart, clipStartFile, clipEnd, clipEndFile);
		List<VideoFileClipBuffer.ClipBufferFile> currentFiles = fileBuffer.getClipFiles();
		List<VideoFileClipBuffer.ClipBufferFile> targetFiles = targetBuffer.getClipFiles();
		for (int i=0;  i<currentFiles.size(); i++) {
			VideoFileClipBuffer.ClipBufferFile targetFile = targetFiles.get(i);
			VideoFileClipBuffer.ClipBufferFile currentFile = currentFiles.get(i);
			if  (targetFile.isAnyOfVideoInClip() && 
				(!currentFile.isAnyOfVideoInClip() || targetFile.getStartOffset() < currentFile.getStartOffset() || targetFile.getEndOffset() > currentFile.getEndOffset())) {
				// video referenced in target but not in currentBuffer
				if (targetFile.getVideoFile().isPreRecording()) {
					// The info is looked up through the current file at the same position, and the
					// normal file it leads into is what gets marked as extended.
					PrerecordFileInfo prerecinfo = prerecordInfo.get(currentFile.getVideoFile());
					if (prerecinfo != null) {
						if (!prerecinfo.allowFile) {
							return false; // can't start here
						}
						// For example, if only the last 10 s of this file fit the pre-record
						// length, a requested start earlier than that is refused.
						if (prerecinfo.earliestAllowedStartTime != null && DateUtil.isBefore(clipStart, prerecinfo.earliestAllowedStartTime)) {
							return false;  // no further back allowed
						}
						addExtendedVideo(prerecinfo.nextNonPrerecordFile);
					}
				} else {
					addExtendedVideo(currentFile.getVideoFile());
				}
			}
		}
		fileBuffer = targetBuffer;
		requestedStart = fileBuffer.getClipStartVideo();
		statusUpToDate = false;
		return true;
	}

	/**
	 * Widens the clip one adjacent file at a time, backwards and, unless prerecordOnly is set,
	 * also forwards. It stops at the first gap in continuity, at a refused permission when
	 * playableOnly is set, or at a disallowed pre-record file. With prerecordOnly, the backward
	 * walk stops at the first normal file. The buffer is rebuilt once, with the new ends, only if
	 * at least one file was added.
	 */
	private void extendBestEffort(boolean prerecordOnly, boolean playableOnly) {
		boolean changed = false;
		Date clipStart = fileBuffer.getClipStart();
		VideoFile clipStartVideo = fileBuffer.getClipStartVideo();
		Date clipEnd = fileBuffer.getClipEnd();
		VideoFile clipEndVideo = fileBuffer.getClipEndVideo();

		List<VideoFileClipBuffer.ClipBufferFile> files = fileBuffer.getClipFiles();
		// startIndex and endIndex bound the first unbroken run of files that overlap the clip.
		int startIndex = 0;
		while (startIndex < files.size() && !files.get(startIndex).isAnyOfVideoInClip()) {
			startIndex++;
		}
		int endIndex = startIndex;
		while (endIndex < files.size()-1 && files.get(endIndex+1).isAnyOfVideoInClip()) {
			endIndex++;
		}
		if (startIndex >= files.size()) {
			return;  // wasn't anything OK in clip anyway? something odd going on
		}

		// go backwards 
		boolean checkContinuity = true;	// don't do continuity check against first file if it's not a continuing into the clip
		// When the clip begins partway through its first file, that file is the first candidate,
		// so its earlier part is added without a continuity check.
		if (!files.get(startIndex).isStartOfVideoInClip()) {
			checkContinuity = false;
			startIndex++;	// skip this non-start one since we look to start file to challenge previous
		}
		while (startIndex > 0) {
			VideoFileClipBuffer.ClipBufferFile file = files.get(startIndex-1);
			if (checkContinuity && !files.get(startIndex).getVideoFile().follows(file.getVideoFile())) {
				break;
			}
			if (playableOnly) {
				PlayPermission extendBackProblem = canUseVideo(file.getVideoFile(), true);   
				if (extendBackProblem != null) {
					break;
				}
			}
			// A pre-record file counts only if its info allows it. A partial allowance pins the
			// start to earliestAllowedStartTime and ends the walk, since nothing earlier may be
			// used.
			if (file.getVideoFile().isPreRecording()) {
				PrerecordFileInfo prerecinfo = prerecordInfo.get(file.getVideoFile());
				if (prerecinfo != null && prerecinfo.allowFile) {
					changed = true;
					clipStartVideo = file.getVideoFile();
					if (prerecinfo.earliestAllowedStartTime != null) {
						clipStart = prerecinfo.earliestAllowedStartTime;
						break;
					} else {
						clipStart = clipStartVideo.getStartTimeStamp();
					}
				} else {
					break;
				}
			} else {
				if (prerecordOnly) {
					break;
				}
				changed = true;
				clipStartVideo = file.getVideoFile();
				clipStart = clipStartVideo.getStartTimeStamp();
			}
			addExtendedVideo(clipStartVideo);
			startIndex--;
			checkContinuity = true;
		}

		if (!prerecordOnly) {
			// go forwards
			checkContinuity = true;	// don't do continuity check against first file if it's not a continuing into the clip
			// This mirrors the backward case: a clip that ends partway through its last file first
			// extends to that file's end.
			if (!files.get(endIndex).isEndOfVideoInClip()) {
				checkContinuity = false;
				endIndex--;		// skip this non-end one since we look from end file to challenge next
			}
			couldExtendIfNextFileArrives = true;
			while (endIndex < files.size()-1) {
				VideoFile permissionFile = null;
				VideoFileClipBuffer.ClipBufferFile file = files.get(endIndex+1);
				if (checkContinuity && !file.getVideoFile().follows(files.get(endIndex).getVideoFile())) {
					break;
				}
				if (file.getVideoFile().isPreRecording()) {
					PrerecordFileInfo prerecinfo = prerecordInfo.get(file.getVideoFile());
					// Going forward, a pre-record file is taken only when it is allowed in full,
					// and its permissions are checked on the normal file it leads into.
					if (prerecinfo != null && prerecinfo.allowFile && prerecinfo.earliestAllowedStartTime == null) {
						permissionFile = prerecinfo.nextNonPrerecordFile;
					} else {
						couldExtendIfNextFileArrives = false;
						break;
					}
				} else {
					permissionFile = file.getVideoFile();
				}
				if (playableOnly) {
					PlayPermission extendForwardProblem = canUseVideo(permissionFile, true);
					if (extendForwardProblem != null) {
						couldExtendIfNextFileArrives = false;
						break;
					}
				}
				changed = true;
				clipEndVideo = file.getVideoFile();
				clipEnd = clipEndVideo.getEndTimeStamp();
				addExtendedVideo(clipEndVideo);
				endIndex++;
				checkContinuity = true;
			}
		}
		if (changed) {
			statusUpToDate = false;
			fileBuffer =  fileBuffer.changeTimes(clipStart, clipStartVideo, clipEnd, clipEndVideo);
		}
	}

	/**
	 * Ids are stored rather than files, so a video reached twice is recorded once.
	 */
	private void addExtendedVideo(VideoFile vf) {
		if (addedToIncidentIds == null) {
			addedToIncidentIds = new HashSet<Long>();
		}
		addedToIncidentIds.add(vf.getId());
	}

	private boolean isExtendedVideo(VideoFile vf) {
		return addedToIncidentIds != null && addedToIncidentIds.contains(vf.getId());
	}

	public boolean canPlay() {
		checkStatus();
		return canPlay;
	}

	public PlayPermission getCantPlayReason() {
		// Returns what the last checkStatus found without running the check, so it is null before
		// any check and whenever the clip is playable.
		return noPlayReason;
	}

	public boolean canThumbnail() {
		checkStatus();
		// A thumbnail needs the clip to be playable and to contain no restricted file.
		return canPlay() && !isRestricted;
	}

	public boolean isLocal() {
		checkStatus();
		return isLocal;
	}

	public boolean isRestricted() {
		checkStatus();
		return isRestricted;
	}

	/**
	 * When the buffer offers no replacement (null), nothing changes and false is returned.
	 */
	public boolean replaceVideo(VideoFile vf) {
		VideoFileClipBuffer newFiles = fileBuffer.replaceVideo(vf);
		if (newFiles != null) {
			fileBuffer = newFiles;
			statusUpToDate = false;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Walks the files from last to first, so each pre-record file is reached after the normal file
	 * that follows it. The time budget starts at the first pre-record file's configured length and
	 * resets at each normal file. Example with 30 s and files P1 (20 s), P2 (20 s), N: P2 uses 20
	 * s and is allowed whole. P1 needs only 10 s, so its earliest start is its end minus 10 s, and
	 * any earlier pre-record file gets allowFile false.
	 */
	private void preprocessPrerecords() {
		prerecordInfo.clear();
		VideoFile nonPrecordVideoFile = null;
		double remainingPrerecordTime  = 0;
		List<VideoFile> videoFiles = fileBuffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.ALL);
		VideoFile firstPrerecord = videoFiles.stream().filter(vf -> vf.isPreRecording()).findFirst().orElse(null);
		double configuredPrerecordTime = firstPrerecord == null ? 0 : firstPrerecord.getPrerecordSecs(); // pre-record length taken from the first pre-record file
		Collections.reverse(videoFiles);
		for (VideoFile vf : videoFiles) {
			if (!vf.isPreRecording()) {
				nonPrecordVideoFile = vf;
				remainingPrerecordTime = configuredPrerecordTime;
				continue;
			} else if (nonPrecordVideoFile != null) {
				boolean includeFile = true;
				Date earliestAllowedStartTime = null;
				if (remainingPrerecordTime == 0) {
					includeFile = false;
				} else {
					if (vf.getDurationInSeconds() >= remainingPrerecordTime) {
						earliestAllowedStartTime = new Date(vf.getEndTimeStamp().getTime() - (long)(remainingPrerecordTime*1000));
						remainingPrerecordTime = 0;
					} else {
						remainingPrerecordTime -= vf.getDurationInSeconds();
					}
				}
				prerecordInfo.put(vf, new PrerecordFileInfo(nonPrecordVideoFile, includeFile, earliestAllowedStartTime));
			}
		}
	}	
	
	public void logClip(String action) {
		LOG.info("%s CLIP: %s - %s", action, fileBuffer.getClipStart(), fileBuffer.getClipEnd());
	}

	/**
	 * Recomputes the cached flags only after a change has cleared statusUpToDate. Any non-local
	 * file makes the clip non-local, any restricted file makes it restricted, and any refused file
	 * makes it unplayable, with the first refusal kept as the reason. Videos added by extension
	 * are also held to the add-to-incident rules.
	 */
	public void checkStatus() {
		if (statusUpToDate) {
			return;
		}
		statusUpToDate = true;
		isLocal = true;
		isRestricted = false;
		canPlay = true;
		noPlayReason = null;
		for (VideoFile vf : fileBuffer.getVideoFiles(VideoFileClipBuffer.GetVideosMode.PART_OF_CLIP)) {
			if (!vf.isLocal()) {
				isLocal = false;
			}
			if (vf.isRestricted()) {
				isRestricted = true;
			}
			PlayPermission npr = canUseVideo(vf, isExtendedVideo(vf));
			if (npr != null) {
				canPlay = false;
				if (noPlayReason == null) {
					noPlayReason = npr;
				}
			}
		}
	}

	public String getAllowedActions() {
		// For example, a playable clip with no restricted file gives "pt", a playable but
		// restricted clip gives "p", and otherwise the result is an empty string.
		return (canPlay() ? "p" : "")+(canThumbnail() ? "t" : "");
	}

	/**
	 * Returns null when the video may be used; otherwise it returns the first failing reason in a
	 * fixed order. That order is: no permission provider, deleted, not viewable, role permissions,
	 * add-to-incident rules, then locality.
	 */
	private PlayPermission canUseVideo(VideoFile vf, boolean addingToIncident) {
		VideoFile originalVf = vf;
		if (visit == null) {
			return PlayPermission.NO_PERMISSION_PLAY;
		}
		if (vf.getDeletionTimeStamp() !=  null) {
			return PlayPermission.EXPUNGED;
		}
		if (!vf.isViewable()) {
			return PlayPermission.NOT_PLAYABLE;
		}
		// A pre-record file with no info is accepted outright. Otherwise its rights come from the
		// normal file it leads into, while locality below is still judged on the pre-record file
		// itself.
		if (vf.isPreRecording()) {
			PrerecordFileInfo info = prerecordInfo.get(vf);
			if (info == null) {
				return null;
			}
			vf = info.nextNonPrerecordFile;			
		}
		// Routine and restricted videos also pass when the user may view the parent incident.
		if (vf.isRoutineRecording() && !PssPermissions.has(visit, PssPermission.VIDEO_PLAY_ROUTINE) && !hasViewPermissionForParentIncident()) {
			return PlayPermission.NO_PERMISSION_PLAY;
		}
		if (vf.isRestricted() && !PssPermissions.has(visit, PssPermission.VIDEO_PLAY_RESTRICTED) && !hasViewPermissionForParentIncident()) {
			return PlayPermission.NO_PERMISSION_RESTRICTED;
		}
		// These checks apply only to videos being added to the incident, and only the ones the
		// constructor flags ask for.
		if (addingToIncident) {
			VideoFileAllowedActions vfa = new VideoFileAllowedActions(vf, visit);
			if (requirePlayPermission && !vfa.canPlayNow()) {
				return PlayPermission.NO_PERMISSION_PLAY;
			}
			if (requireThumbnailPermission && !vfa.canShowThumbnailNow()) {
				return PlayPermission.NO_PERMISSION_THUMBNAIL;
			}
			if (requireAddToIncidentPermission && !vfa.canAddToIncident()) {
				return PlayPermission.NO_PERMISSION_ADD_TO_INCIDENT;
			}
		}
		
		if (!originalVf.isLocal()) {
			return PlayPermission.NOT_LOCAL;
		} 
		return null;
	}

	private boolean hasViewPermissionForParentIncident() {
		// False whenever no parent incident is set.
		return parentIncidentId != null && PssPermissions.hasSpecific(this.visit, SpecificActionPermission.ObjectType.INCIDENT, parentIncidentId, SpecificActionPermission.ActionType.VIEW);
	}
}
