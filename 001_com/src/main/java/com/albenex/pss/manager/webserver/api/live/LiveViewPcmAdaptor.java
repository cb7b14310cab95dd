/*
 * Describes a PCM audio stream for the live-view player: frame info is built from the audio
 * metadata and tagged PCM_F32LE, and no extra data is provided.
 */
package com.albenex.pss.manager.webserver.api.live;

import static com.albenex.pss.manager.webserver.api.live.LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.PCM_F32LE;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

import io.netty.buffer.ByteBuf;

public class LiveViewPcmAdaptor extends LiveViewAudioAdaptor {
    private RtspAudioStreamMetadata audioMeta;

    public LiveViewPcmAdaptor(RtspAudioStreamMetadata audioMeta) {
        this.audioMeta = audioMeta;
    }

    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo() {
        LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(audioMeta);
        frameInfo.codec = PCM_F32LE;
        return frameInfo;
    }

    @Override
    public ByteBuf getExtraData() {
        // No extra data is provided, so callers get null.
        return null;
    }
}
