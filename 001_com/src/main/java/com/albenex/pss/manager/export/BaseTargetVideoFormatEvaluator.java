/*
 * Gives target video format evaluators a shared helper and accessor provider, plus two bitrate
 * steps. evaluateClipBitrate reads a clip's source bitrate from its original file when the
 * settings ask for it, and selectBitrate picks an output bitrate from the resolution, that source
 * value and the configured maximum.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.mediaserver.VideoGeneration;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;

public abstract class BaseTargetVideoFormatEvaluator implements TargetVideoFormatEvaluator
{
	private final static Log LOG = Log.makeLog();

	protected ExportTaskHelper helper;

	private final ExportVideoFileAccessorProvider exportVideoFileAccessorProvider;

	protected BaseTargetVideoFormatEvaluator(
		ExportTaskHelper helper, ExportVideoFileAccessorProvider exportVideoFileAccessorProvider)
	{
		this.helper = helper;
		this.exportVideoFileAccessorProvider = exportVideoFileAccessorProvider;
	}

	/**
	 * Returns null when the setting is off, when the metadata has no bps, or when reading fails or
	 * is interrupted. On interruption the thread's interrupt flag is set again so callers can
	 * still see it, and bps is truncated to an int.
	 */
	protected Integer evaluateClipBitrate(IncidentVideoClip clip, VideoFile video)
	{
		if (!helper.getInitSettings().getExportMp4BitrateFromSource())
			// Return early, so as to avoid reading video metadata unnecessarily
			return null;

		try
		{
			// The spec spans the clip from 0 to its duration in seconds, using the clip's own
			// video and audio stream indices.
			ExportVideoFileSpec spec = new ExportVideoFileSpec(video, helper.getOriginalFile(video), 0.0,
				clip.getDurationInSeconds(), null, clip.getVideoStreamIndex(), clip.getAudioStreamIndex());

			try (ExportVideoFileAccessor accessor = exportVideoFileAccessorProvider.get(spec))
			{
				VideoStreamMetadata metadata = accessor.getVideoMetadata();
				return metadata.bps != null ? Integer.valueOf(metadata.bps.intValue()) : null;
			}
		}
		catch (IOException e)
		{
			LOG.error(e, "Failed reading bitrate from file '%s'", video.getName());
			return null;
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			return null;
		}
	}

	/**
	 * Takes the larger of the resolution-based and source bitrates, capped at the configured
	 * maximum; for example, 4,000,000 and 6,000,000 with a 5,000,000 cap gives 5,000,000.
	 */
	protected int selectBitrate(Dimension outputResolution, int sourceBitrate)
	{
		int resolutionBasedBitrate = VideoGeneration.getVideoBitRate(outputResolution);

		return Math.min(
			helper.getInitSettings().getExportMp4BitrateMax(), Math.max(resolutionBasedBitrate, sourceBitrate));
	}
}
