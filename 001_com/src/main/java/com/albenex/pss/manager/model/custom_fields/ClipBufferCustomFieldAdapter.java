/*
 * Presents a VideoFileClipBuffer through the VideoCustomFieldHolder interface, so custom field
 * code can treat a clip cut from recordings like a single video. Start time, duration and
 * availability are read live from the buffer on each call. All other values come from the video at
 * the start of the clip, which is read once in the constructor. No download time is reported.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

import java.util.Date;
import java.util.Map;
import java.util.UUID;

/**
 * Presents a clip buffer as a custom field holder. Timing and availability come from the buffer,
 * everything else from the video at the start of the clip.
 */
public class ClipBufferCustomFieldAdapter implements VideoCustomFieldHolder {
	
	/**
	 * Taken from the buffer once at construction, so the adapter keeps this video even if the
	 * buffer's start video changes later.
	 */
	private VideoFile vf;
	private VideoFileClipBuffer clipBuffer;

	/**
	 * clipBuffer must be non-null, since its start video is read at once.
	 */
	public ClipBufferCustomFieldAdapter(VideoFileClipBuffer clipBuffer) {
		this.vf = clipBuffer.getClipStartVideo();
		this.clipBuffer = clipBuffer;
	}
	
	@Override
	public Date getStartTimeStamp() { return clipBuffer.getClipStart(); }

	@Override
	public double getDurationInSeconds() { return clipBuffer.getDuration(); }

	/**
	 * Custom field values, derived values and deletion time all belong to the start video, so they
	 * apply to the whole clip.
	 */
	@Override
	public Map<CustomField,Variant> getProperties() {
		return vf.getProperties();
	}

	@Override
	public Variant getDerivedValue(CustomField f) {
		return vf.getDerivedValue(f);
	}

	@Override
	public Date getCfDeletionTimeStamp() {
		return vf.getCfDeletionTimeStamp();
	}

	@Override
	public boolean isRestricted() {
		return vf.isRestricted();
	}

	@Override
	public boolean isLocal() {
		return vf.isLocal();
	}

	@Override
	public VideoFileMediaType getMediaType() {
		return vf.getMediaType();
	}

	@Override
	public Device getDevice() {
		return vf.getDevice();
	}

	@Override
	public int getVideoCodec() {
		return vf.getVideoCodec();
	}

	@Override
	public int getAudioCodec() {
		return vf.getAudioCodec();
	}

	@Override
	public String getUrn() {
		return vf.getUrn();
	}

	@Override
	public int getFrameWidth() {
		return vf.getFrameWidth();
	}

	@Override
	public int getFrameHeight() {
		return vf.getFrameHeight();
	}

	@Override
	public String getName() {
		return vf.getName();
	}

	@Override
	public String getOriginalName() {
		return vf.getOriginalName();
	}

	@Override
	public PssUserOrGroup getOwner() {
		return vf.getOwner();
	}

	@Override
	public PssUserOrGroup getOperator() {
		return vf.getOperator();
	}

	@Override
	public UUID getRecordingIdentifier() {
		return vf.getRecordingIdentifier();
	}

	/**
	 * Availability follows the buffer, not the start video, because the clip can span more than
	 * that one file.
	 */
	@Override
	public boolean isAvailable() {
		return clipBuffer.isAvailable();
	}

	@Override
	public boolean isBookmarked() {
		return vf.isBookmarked();
	}

	/**
	 * Always null, whatever download time the start video holds.
	 */
	@Override
	public Date getDownloadTimeStamp() { return null; }

}
