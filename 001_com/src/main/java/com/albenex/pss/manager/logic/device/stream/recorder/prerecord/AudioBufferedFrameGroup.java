/*
 * Audio variant of a frame group: it marks frames as non-video, takes its clock from the stream
 * metadata and keeps that metadata for startAudio.
 */
package com.albenex.pss.manager.logic.device.stream.recorder.prerecord;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

class AudioBufferedFrameGroup extends BufferedFrameGroup {

    final RtspAudioStreamMetadata meta;

    public AudioBufferedFrameGroup(RtspAudioStreamMetadata meta, int channelIndex) {
        super(false, meta.clock, channelIndex);
        this.meta = meta;
    }

}
