/*
 * Turns RTSP video metadata into player frame info whose aspect width and height come from the
 * stream's display aspect applied to its frame size.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import java.awt.Dimension;

class LiveViewVideoAdaptor {
	
	LiveViewPlayerFrameInfoAdto getFrameInfo(final RtspVideoStreamMetadata videoMeta) {
		final LiveViewPlayerFrameInfoAdto frameInfo = new LiveViewPlayerFrameInfoAdto();
		// getSafeFrameSize supplies the frame size that dar scales into display dimensions.
		final Dimension frameSize = videoMeta.dar.getDisplaySize(videoMeta.getSafeFrameSize());
		frameInfo.aspectWidth = frameSize.width;
		frameInfo.aspectHeight = frameSize.height;
		return frameInfo;
	}
}
