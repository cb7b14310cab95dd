/*
 * Describes an AAC audio stream to the live-view player: frame info from the shared audio fields
 * tagged as AAC, and extra data from the stream's codec data.
 */
package com.albenex.pss.manager.webserver.api.live;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

class LiveViewAacAdaptor extends LiveViewAudioAdaptor
{
    private RtspAudioStreamMetadata audioMeta;

    LiveViewAacAdaptor(RtspAudioStreamMetadata audioMeta)
    {
        this.audioMeta = audioMeta;
    }

    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo()
    {
        LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(this.audioMeta);
        frameInfo.codec = LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.AAC;
        return frameInfo;
    }

    @Override
    public ByteBuf getExtraData()
    {
        // wrappedBuffer shares the codecData array rather than copying it.
        return Unpooled.wrappedBuffer(this.audioMeta.codecData);
    }
}
