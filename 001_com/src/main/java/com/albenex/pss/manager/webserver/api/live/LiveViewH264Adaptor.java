/*
 * Adapts an RTSP H.264 video stream for the live-view player. It reports frame info with the SPS
 * crop values, hands out the codec extra data in Annex B form, and builds a flow control that
 * holds pending frames in a queue. The queue restarts at every I-frame, and when I-frame-only
 * thumbnails apply it skips non-I frames. The head of the queue goes out whenever a window slot is
 * free, whether after a frame arrives or after an ack.
 */
package com.albenex.pss.manager.webserver.api.live;

import static com.albenex.pss.manager.webserver.api.live.LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.H264;

import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.api.live.LiveViewPlayerFrameInfoAdto.LiveViewCropInfoAdto;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.h264.H264Util;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.util.LinkedList;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.Pair;

class LiveViewH264Adaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {
    private static final Log LOG = Log.makeLog();

    private RtspVideoStreamMetadata videoMeta;

    LiveViewH264Adaptor(RtspVideoStreamMetadata videoMeta) {
        this.videoMeta = videoMeta;
    }

    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo() {
        LiveViewPlayerFrameInfoAdto frameInfo = getFrameInfo(videoMeta);
        frameInfo.codec = H264;

        // The extra data is parsed again from the codec data on every call; nothing is cached.
        H264ExtraData extraData = H264ExtraData.fromCodecExtraData(videoMeta.codecData);

        // Crop is always a fresh object, so every edge stays 0 when the SPS has no crop or cannot
        // be decoded.
        frameInfo.crop = new LiveViewCropInfoAdto();
        try {
            H264Sps sps = extraData.decodeSps();
            if (sps.crop) {
                frameInfo.crop.left = sps.crop_left;
                frameInfo.crop.right = sps.crop_right;
                frameInfo.crop.top = sps.crop_top;
                frameInfo.crop.bottom = sps.crop_bottom;
            }
        } catch (IOException e) {
            // A decode failure is only logged, and the frame info is still returned with a zero
            // crop.
            LOG.warn("failed to decode sps: %s", e.getMessage());
        }

        return frameInfo;
    }

    @Override
    public ByteBuf getExtraData() {
        return H264ExtraData.fromCodecExtraData(videoMeta.codecData).toAnnexB();
    }

    @Override
    public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame,
            Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
        // The base gets a window one smaller than asked, so maxWindow 4 becomes 3, and a sender
        // that converts each frame to Annex B before passing it on.
        return new LiveViewVideoFlowControl(maxWindow - 1,
                (meta, frame) -> sendFrame.accept(meta, H264Util.toAnnexB(frame)), dropFrame) {
            // Frames that are waiting for a window slot, oldest first; access is guarded by the
            // synchronized methods.
            private LinkedList<Pair<RtspFrameMeta, ByteBuf>> frames = new LinkedList<>();
            private boolean iframeOnly;

            @Override
            void setFullFrameRate(boolean fullFrameRate) {
                // I-frame-only mode applies only at reduced frame rate and only when the stream
                // asks for I-frame-only thumbnails.
                iframeOnly = !fullFrameRate && stream.getIframeOnlyThumbnails();
            }

            @Override
            synchronized void ack(int ack) {
                super.ack(ack);
                // An ack frees a slot, so at most one queued frame is tried right away.
                maybeSendNextFrame();
            }

            @Override
            synchronized void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
                if (frameMeta.iframe) {
                    // A new I-frame makes every queued frame stale; each one is reported as
                    // dropped so the queue restarts at the I-frame.
                    frames.forEach((x) -> dropFrame.accept(x.getLeft()));
                    frames.clear();
                } else if (iframeOnly) {
                    // In I-frame-only mode non-I frames are dropped at once and never queued.
                    dropFrame.accept(frameMeta);
                    return;
                }

                frames.add(Pair.of(frameMeta, frame));
                maybeSendNextFrame();
            }

            void maybeSendNextFrame() {
                Pair<RtspFrameMeta, ByteBuf> frame = frames.peek();
                // Peeking first means a window slot is claimed only when a frame exists; this
                // method holds no lock and is called only from the synchronized methods.
                if (frame != null && obtainWindowSlot()) {
                    frames.poll();
                    sendFrame.accept(frame.getLeft(), frame.getRight());
                }
            }

            @Override
            public synchronized void close() {
                // Queued frames are reported as dropped and the queue is cleared.
                frames.forEach((x) -> dropFrame.accept(x.getLeft()));
                frames.clear();
            }
        };
    }
}
