/*
 * Immutable description of one video section to export: source video, optional original file,
 * offset and duration in seconds, annotation and stream indices. The constructor also derives the
 * absolute start time, device and operator from the video.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.OriginalFile;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Date;

public class ExportVideoFileSpec  {

	public final VideoFile videoFile;
	public final OriginalFile originalFile;
	public final double startOffset;
	public final double duration;
	public final AnnotationConfigIterator annotation;
	public final Date startTime;
	public final Device device;
	public final PssUserOrGroup operator;
	public final int videoStreamIndex;
	public final int audioStreamIndex;

	public ExportVideoFileSpec(
			VideoFile videoFile,
			OriginalFile originalFile,
			double startOffset,
			double duration,
			AnnotationConfigIterator annotation,
			int videoStreamIndex,
			int audioStreamIndex) {
		this.videoFile = videoFile;
		this.originalFile = originalFile;
		this.startOffset = startOffset;
		this.duration = duration;
		this.annotation = annotation;
		// The offset is converted from seconds to milliseconds and truncated. For example, an
		// offset of 2.5 adds 2500 ms to the video's start timestamp.
		this.startTime = new Date(videoFile.getStartTimeStamp().getTime() + (long)(startOffset * 1000));
		this.device = videoFile.getDevice();
		this.operator = videoFile.getOperator();
		this.videoStreamIndex = videoStreamIndex;
		this.audioStreamIndex = audioStreamIndex;
	}

	public SimpleTransformMatrix getTransform() {
		// Without an annotation the identity transform is used.
		if (annotation != null)
			return annotation.getTransform();
		else
			return SimpleTransformMatrix.IDENT;
	}

	public Integer getAudioStreamIndex() {
		// This reads the index from the original file, not the audioStreamIndex field, and returns
		// null when there is no original file.
		return originalFile != null ? originalFile.getAudioStreamIndex() : null;
	}
}
