/*
 * Base for tasks that produce one video segment into a temp file, registered at construction with
 * a size and time estimate. Image formats use the format's fixed image estimates. Other formats
 * scale the format's per-duration size and encoding factor by the given adjustment factors. One
 * progress step is added, weighted by duration.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.webserver.api.dto.VideoFileMediaType;

public abstract class VideoSegmentProducerTask extends ExportTask {

	protected final ExportTempFile segment;
	private double durationInSeconds;

	protected VideoSegmentProducerTask(ExportTaskHelper helper, String description, double durationInSeconds, TargetVideoFormat format, double encodeTimeAdjust, double encodeSizeAdjust) {
		super(helper);
		
		this.durationInSeconds = durationInSeconds;
		
		//	Estimate output size and encoding time
		long byteEstimate;
		long timeEstimate;
		
		if (format.getMediaType() == VideoFileMediaType.IMAGE) {
			byteEstimate = format.getImageMaxBytesUsed();
			timeEstimate = format.getImageTimeEstimate();
		} else {
			byteEstimate = (long) (format.getMaxBytesUsed(durationInSeconds) * encodeSizeAdjust);
			// Example: 10 s with encoding factor 0.5 and adjust 1.0 gives 5000 ms; with the 150 ms
			// overhead below the estimate is 5150 ms.
			timeEstimate = Math.round(1000 * durationInSeconds * format.getEncodingFactor() * encodeTimeAdjust);
		}

		this.segment = new ExportTempFile(this, false, "video segment", byteEstimate, true);

		//  Fixed overhead added to the time estimate
		final long encodingTimeEstimateInMillis = 150 + timeEstimate;
		
		// The weight is the duration in tenths of a second, truncated; for example, 2.57 s gives
		// 25.
		addProgressStep(description, (int)(durationInSeconds * 10), encodingTimeEstimateInMillis);
	}
	
	public ExportTempFile getOutput() {
		return segment;
	}
	
	public double getDuration() {
		return durationInSeconds;
	}
}
