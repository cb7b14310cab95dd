/*
 * Abstract base for the API description of a video clip, holding operator, recording device,
 * thumbnail, restriction and locality flags, asset info and media category. Its protected
 * constructor fills these from the first video file and an optional device. Start time, duration,
 * location entries and visible duration are not set by this constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

public abstract class VideoClipAdto
{
	@Schema(description = "The time which a video clip started")
	public Date startTime;

	@Schema(description = "The duration in seconds that the video clip lasts")
	public double durationSeconds;

	@Schema(implementation = UserNameAdto.class, description = "The user who took the video")
	public UserNameAdto operator;

	@Schema(description = "The given name for the device which took the video")
	public String deviceName;

	@Schema(description = "The id for the device which took the video")
	public String deviceLongId;

	@Schema(description = "This is the device type if the device is a special device type")
	public SpecialDeviceType deviceType;

	@Schema(implementation = ThumbnailAdto.class, description = "The contains the info about the video clip thumbnail")
	public ThumbnailAdto thumbnail;

	@Schema(description = "Is the video clip restricted", defaultValue = "false")
	public boolean isRestricted;

	@Schema(description = "Is the video clip held locally rather than on another site")
	public boolean isLocal;

	@ArraySchema(schema = @Schema(implementation = GeoFixEntryAdto.class, description = "List of location entries"))
	public List<GeoFixEntryAdto> locationEntries;

	@Schema(description = "This is media type of the video clip", defaultValue = "OTHER")
	public VideoFileMediaType category;

	@Hidden
	@Schema(description = "The visible duration in seconds that the video clip lasts. It will not be affected by permissions")
	public Double visibleDurationSeconds;

	@Schema(description = "Describes the video and audio assets contained in this clip")
	public PlayRecordingAdto.PlayAssetInfo playAssetInfo;

	public static enum SpecialDeviceType
	{SOURCE}

	protected VideoClipAdto()
	{
	}

	/**
	 * Every argument may be null: a missing file leaves the operator unset and the category OTHER,
	 * and a missing device falls back to the file's own device.
	 */
	protected VideoClipAdto(VideoFile firstVideoFile, Device device, ThumbnailAdto thumbnail, boolean isLocal, boolean isRestricted, PlayRecordingAdto.PlayAssetInfo keyLessPlayAssetInfo)
	{
		if (firstVideoFile != null && firstVideoFile.getOperator() != null)
		{
			this.operator = new UserNameAdto(firstVideoFile.getOperator());
		}

		// The fallback applies only when no device was passed, so an explicit device takes
		// precedence over the file's device; with both null the device fields stay null.
		if (device == null && firstVideoFile != null)
		{
			device = firstVideoFile.getDevice();
		}

		if (device != null)
		{
			this.deviceName = device.getDisplayId();
			this.deviceLongId = device.getLongId();

			// Only source devices get a deviceType; for all other devices it stays null.
			if (device.isSource())
			{
				this.deviceType = SpecialDeviceType.SOURCE;
			}
		}

		this.thumbnail = thumbnail;
		this.isRestricted = isRestricted;
		this.isLocal = isLocal;
		this.playAssetInfo = keyLessPlayAssetInfo;
		// A null file gives OTHER, matching the schema default; otherwise the file's media type is
		// used as it is.
		this.category = firstVideoFile == null ? VideoFileMediaType.OTHER : firstVideoFile.getMediaType();
	}
}
