/*
 * Packs H.264 frames into fragmented MP4 for Media Source Extensions playback. The constructor
 * sets up a video track indexed by FragmentIndex and drains the builder output produced so far
 * into the extra data. The flow control gathers frames into the shared list. Whenever a window
 * slot is free, it indexes all pending frames, writes them as one fragment, sends it as a single
 * frame and clears the list. The rx/tx timestamps come from baseTimestamps and are updated after
 * each fragment, so a later adaptor can continue the same timeline through getLastTimestamps.
 */
package com.albenex.pss.manager.webserver.api.live;

import static com.albenex.pss.manager.webserver.api.live.LiveViewPlayerFrameInfoAdto.LiveViewPlayerCodec.MSE;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.avstream.LiveViewAvStream;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspFrame;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.ResizableMdatAllocator;
import com.albenex.pss.util.mp4.SimpleTrackIndex;
import com.google.common.net.MediaType;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class LiveViewMseAdaptor extends LiveViewVideoAdaptor implements LiveViewAdaptor {
    private static final Log LOG = Log.makeLog();
    
    /**
     * An I-frame flushes pending frames only when more than this many are waiting.
     */
    private static final int MIN_DROP_FRAME_THRESHOLD = 2;
    /**
     * Upper bound on pending frames; it is also the index capacity, and the drop rules keep the
     * list at or below it.
     */
    private static final int MAX_DROP_FRAME_THRESHOLD = 24;
    /**
     * Bounds for one sample's duration, in the same units as the frame timestamps.
     */
    private static final int MIN_FRAME_DURATION = 1800;
    private static final int MAX_FRAME_DURATION = 9000;

    private Mp4Builder builder;
    private ResizableMdatAllocator mdatAllocator;
    private FragmentIndex videoIndex;
    private RtspVideoStreamMetadata videoMeta;
    private ByteBuf extraData;

    /**
     * Frames waiting for the next fragment; the list is also the lock for every read and write of
     * the frame queue.
     */
    private List<RtspFrame> frames = new ArrayList<>();

    /**
     * Timestamp of the last frame put into a fragment; the first frame of the next fragment
     * measures its duration from it.
     */
    private long lastRxTimestamp;
    /**
     * Presentation time at which the next fragment's first sample starts.
     */
    private long nextTxTimestamp;

    public LiveViewMseAdaptor(RtspVideoStreamMetadata videoMeta,
                              AvStreamMetadata streamMeta,
                              LiveViewFlowControl.Timestamps baseTimestamps) {
        this.videoMeta = videoMeta;

        mdatAllocator = new ResizableMdatAllocator();
        builder = new Mp4Builder(Mp4Builder.FileType.MP4, Mp4Builder.Mp4Layout.FRAGMENTED, mdatAllocator);

        lastRxTimestamp = baseTimestamps.lastRxTimestamp;
        nextTxTimestamp = baseTimestamps.nextTxTimestamp;

        try {
            if (videoMeta != null) {
                // With no video metadata, videoIndex stays null and every frame is dropped in
                // frameReceived.
                videoIndex = new FragmentIndex(MAX_DROP_FRAME_THRESHOLD, videoMeta.clock);
                builder.setVideoTrackInfo(videoMeta, videoIndex,
                                          streamMeta != null && streamMeta.transform != null ? streamMeta.transform.toMp4Matrix() : null);
            }
        } catch (IOException error) {
            LOG.error(error, "failed to create video track");
        }

        // Whatever the builder has output before any fragment is kept as the extra data.
        extraData = buildBuffer();
    }

    private String getVideoCodecString() {
        // Needs non-null videoMeta; getFrameInfo reaches it through getMimeCodec.
        return H264Util.getCodecString(H264ExtraData.fromCodecExtraData(videoMeta.codecData));
    }

    private String getMimeCodec() {
        // Produces "video/mp4;codecs=\"...\"" with the H.264 codec string inside the quotes.
        return MediaType.MP4_VIDEO + ";codecs=\"" + getVideoCodecString() + "\"";
    }

    @Override
    public LiveViewPlayerFrameInfoAdto getFrameInfo() {
        LiveViewPlayerFrameInfoAdto frameInfo = super.getFrameInfo(videoMeta);
        frameInfo.codec = MSE;
        frameInfo.mimeCodec = getMimeCodec();
        return frameInfo;
    }

    @Override
    public ByteBuf getExtraData() {
        return extraData;
    }

    @Override
    public LiveViewFlowControl createFlowControl(int maxWindow, BiConsumer<RtspFrameMeta, ByteBuf> sendFrame, Consumer<RtspFrameMeta> dropFrame, LiveViewAvStream stream) {
        return new LiveViewVideoFlowControl(maxWindow, sendFrame, dropFrame) {
            private boolean dropFramesUntilNextIframe;

            @Override
            void ack(int ack) {
                super.ack(ack);
                maybeSendNextFragment();
            }

            @Override
            public Timestamps getLastTimestamps() {
                // Exposes the current timestamps so a replacement adaptor can carry on from them.
                return new Timestamps(lastRxTimestamp, nextTxTimestamp);
            }

            private void clearFrames() {
                synchronized (frames) {
                    frames.forEach((frame) -> dropFrame.accept(frame.meta));
                    frames.clear();
                }
            }

            @Override
            public void close() {
                clearFrames();
            }

            @Override
            void frameReceived(RtspFrameMeta frameMeta, ByteBuf frame) {
                if (videoIndex == null) {
                    dropFrame.accept(frameMeta);
                    return;
                }

                synchronized (frames) {
                    // Trace: an I-frame with 3 or more frames pending clears them first, while
                    // with 2 or fewer pending it is simply appended after them.
                    if (frameMeta.iframe && frames.size() > MIN_DROP_FRAME_THRESHOLD) {
                        // new I frame
                        // drop frames that haven't been sent yet
                        clearFrames();
                    } else if (!frameMeta.iframe &&
                               (frames.size() == MAX_DROP_FRAME_THRESHOLD || dropFramesUntilNextIframe)) {
                        // too many frames pended
                        // or we still need an iframe
                        // drop this non-I frame
                        dropFramesUntilNextIframe = true;
                        dropFrame.accept(frameMeta);
                        return;
                    }

                    // Any accepted frame clears the flag; an I-frame is never refused.
                    dropFramesUntilNextIframe = false;
                    frames.add(new RtspFrame(0.0, frameMeta, frame));

                    maybeSendNextFragment();
                }
            }

            private void maybeSendNextFragment() {
                synchronized (frames) {
                    // Without a free slot, frames keep piling up until an ack triggers another
                    // try.
                    if (!frames.isEmpty() && obtainWindowSlot()) {
                        videoIndex.buildIndex(frames);
                        produceFragment();

                        // preserve last rx timestamp and calculate tx timestamp
                        if (!frames.isEmpty()) {
                            int lastIndex = frames.size() - 1;
                            lastRxTimestamp = frames.get(lastIndex).meta.timestamp;
                            // The next fragment starts one sample past the last one, with 90000
                            // passed as the timescale.
                            nextTxTimestamp = videoIndex.getSampleDisplayPts(lastIndex + 1, 90000);

                            // These frames are not reported as dropped; their metas are released
                            // through the fragment's release callback.
                            frames.clear();
                        }
                    }
                }
            }

            private void produceFragment() {
                // The mdat size must come from the fresh index before the fragment data is
                // written.
                mdatAllocator.setMdatSize(videoIndex.getMdatSize());

                builder.startNextFragment();
                List<RtspFrameMeta> metas = new ArrayList<>(frames.size());
                for (RtspFrame frame : frames) {
                    builder.addMdatData(frame.frame);
                    metas.add(frame.meta);
                }
                try {
                    builder.mdatComplete();
                } catch (IOException e) {
                    // A write failure is turned into an unchecked Error.
                    throw new Error(e);
                }

                // The fragment goes out as one non-I frame with timestamp 0, and releasing it
                // releases every included frame meta.
                sendFrame.accept(new RtspFrameMeta(false, 0, () -> metas.forEach(RtspFrameMeta::release)),
                                 buildBuffer());
            }

        };
    }

    /**
     * Drains the builder until poll returns null and wraps all the buffers as one ByteBuf; with
     * nothing queued the result is empty.
     */
    private ByteBuf buildBuffer() {
        List<ByteBuffer> buffers = new ArrayList<>();
        while (true) {
            ByteBuffer buffer = builder.poll();
            if (buffer == null)
                break;
            buffers.add(buffer);
        }
        return Unpooled.wrappedBuffer(buffers.toArray(new ByteBuffer[buffers.size()]));
    }

    /**
     * Index for a single fragment, rebuilt from scratch by buildIndex before each one.
     */
    private class FragmentIndex extends SimpleTrackIndex {
        private int sampleCount;
        private long currentOffset;

        FragmentIndex(int capacity, int clock) {
            super(capacity, clock);
        }

        /**
         * Example: a gap of 3000 becomes 2400; a gap of 20000 becomes 16000 and is capped at 9000;
         * a gap of 1000 becomes 800 and is raised to 1800. A result of exactly 1800 also stays
         * 1800.
         */
        private long getDuration(List<RtspFrame> frames, int index) {
            RtspFrame frame = frames.get(index);
            long duration = frame.meta.timestamp;
            if (index == 0) {
                duration -= lastRxTimestamp;
            } else {
                duration -= frames.get(index - 1).meta.timestamp;
            }

            // apply 80% duration
            // adjust duration to expected bounds
            duration = (duration * 80) / 100;
            if (duration > MAX_FRAME_DURATION)
                duration = MAX_FRAME_DURATION;
            if (duration <= MIN_FRAME_DURATION)
                duration = MIN_FRAME_DURATION;

            return duration;
        }

        /**
         * Example with sizes 100, 200 and 50: the offsets are 0, 100 and 300 and the mdat size is
         * 350. Timestamps start at nextTxTimestamp and grow by each clamped duration, and the
         * extra entry at sampleCount holds the fragment's end time.
         */
        void buildIndex(List<RtspFrame> frames) {
            currentOffset = 0;
            sampleCount = frames.size();
            long cumulativeDuration = 0;
            for (int i = 0; i < sampleCount; ++i) {
                RtspFrame frame = frames.get(i);
                syncPoints[i] = frame.meta.iframe;
                timestamps[i] = nextTxTimestamp + cumulativeDuration;
                offsets[i] = currentOffset;

                int size = frame.frame.readableBytes();
                sizes[i] = size;
                currentOffset += size;

                cumulativeDuration += getDuration(frames, i);
            }
            timestamps[sampleCount] = nextTxTimestamp + cumulativeDuration;
        }

        public long getMdatSize() {
            // Total payload bytes from the last buildIndex call.
            return currentOffset;
        }

        @Override
        public int getSampleCount() {
            return sampleCount;
        }
    }
}
