package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

/**
 * Frame group for picking up video meta data.
 */
class VideoBufferedFrameGroup extends BufferedFrameGroup {

    final RtspVideoStreamMetadata meta;

    /**
     * Construct new frame group.
     *
     * @param meta
     *            video meta data
     * @param channelIndex
     *            stream channel index
     */
    public VideoBufferedFrameGroup(RtspVideoStreamMetadata meta, int channelIndex) {
        // Passes true to mark the group as video and takes its clock rate from the metadata.
        super(true, meta.clock, channelIndex);
        this.meta = meta;
    }
}
