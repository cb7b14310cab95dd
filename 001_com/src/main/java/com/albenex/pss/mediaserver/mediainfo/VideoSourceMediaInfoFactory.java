/*
 * Builds a VideoSourceMediaInfo from a RandomAccessVideoSource in two asynchronous stages. First,
 * readMetadata supplies the format, duration and video stream details. Then readFrames on a chosen
 * thumbnail stream gives the file position and size of the thumbnail frame and of any setup frames
 * before it. The thumbnail stream is picked by walking the metadata's nextStream chain, preferring
 * pixel counts near 320x256 and never above 4096x2160. Each exit from the metadata callback, and
 * the frame reader's finished callback, hands resultConsumer either the info or an error string,
 * and syncCreateVideoSourceMediaInfo blocks its caller until that happens.
 */
package com.albenex.pss.mediaserver.mediainfo;

import com.albenex.pss.mediaserver.MediaResource;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.mediainfo.VideoThumbnailMediaInfo.ThumbnailUnavailableReason;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/**
 * Creates VideoSourceMediaInfo for a video source.
 */
public class VideoSourceMediaInfoFactory{
    /**
     * Upper limit of 8,847,360 pixels: a chosen thumbnail stream above it yields TOO_BIG, and the
     * comparison below rejects any candidate above it.
     */
    private static final int MAX_THUMBNAIL_PIXEL_COUNT=4096*2160;
    /**
     * Target of 81,920 pixels that isBetterThumbnailPixelCount steers toward.
     */
    private static final int IDEAL_PIXEL_COUNT=320*256;

    /** Creates an asynchronous request to fill out the VideoSourceMediaInfo. */
    public static void createVideoSourceMediaInfo(final RandomAccessVideoSource src, final Double exactOffset, final BiConsumer<VideoSourceMediaInfo,String> resultConsumer, final Metrics metrics){
        src.readMetadata(98, new VideoSourceMetadataReceiver() {
            @Override
            public void receiveMeta(VideoSourceMetadata metadata, String err, int metaFlags) {
                // A metadata error ends the request with no media info at all.
                if(err!=null){
                    resultConsumer.accept(null,err);
                    return;
                }

                // Stamped with the current version so that a later fixup() leaves the thumbnail
                // transforms alone.
                final VideoSourceMediaInfo mi=new VideoSourceMediaInfo();
                mi.v=VideoSourceMediaInfo.CURRENT_VERSION;
                mi.format=metadata.formatInfo;
                mi.duration=metadata.duration;

                // Without video there is no thumbnail to find.
                if(metadata.video==null){
                    mi.thumb=VideoThumbnailMediaInfo.forError(ThumbnailUnavailableReason.NO_VIDEO);
                    resultConsumer.accept(mi,null);
                    return;
                }

                mi.video=VideoStreamMediaInfo.fromMeta(metadata.video);
                // Try to find a nice thumbnail stream. The default (best) one isn't
                // necessarily good.
                VideoStreamMetadata thumbVideoMeta;
                // Advances along nextStream only while each next stream beats the current one, so
                // it stops at the first stream that isn't better instead of scanning the whole
                // chain.
                for(thumbVideoMeta=metadata.video; thumbVideoMeta.nextStream!=null && isBetterThumbnailMeta(thumbVideoMeta.nextStream, thumbVideoMeta); thumbVideoMeta=thumbVideoMeta.nextStream){
                    // empty
                }
                // The thumbnail only records its own stream info when it differs from the main video stream.
                boolean fromVideo=metadata.video==thumbVideoMeta;
                // Size is checked on the chosen stream, so a huge main video still gets a
                // thumbnail when a smaller alternative stream was picked.
                if(isTooBigForThumbnail(thumbVideoMeta)){
                    mi.thumb=VideoThumbnailMediaInfo.forError(ThumbnailUnavailableReason.TOO_BIG);
                    resultConsumer.accept(mi,null);
                    return;
                }

                final boolean exact=exactOffset!=null;
                // Without an exact offset, the position comes from
                // MediaResource.getDefaultThumbnailOffset, based on the duration.
                final double offset=exactOffset!=null? exactOffset : MediaResource.getDefaultThumbnailOffset(metadata.duration);
                int flags=2 | 0x10000 | 0x80000 | 0x800000 | thumbVideoMeta.streamFlag;
                // The seek mode depends on whether an exact offset was requested.
                if(exact){
                    flags|=256;
                }else{
                    flags|=4096;
                }
                // Effectively final copy so that the anonymous receiver below can read the loop
                // variable.
                final VideoStreamMetadata fThumbVideoMeta=thumbVideoMeta;
                src.readFrames(offset, 0.1, 0, 365*24*3600, flags, 0, new VideoFrameReceiver() {
                    // Setup frames precede the thumbnail frame to rebuild the codec.
                    ArrayList<VideoThumbnailMediaInfo.VideoThumbnailSetupFrame> setupFrames=new ArrayList<>();

                    @Override
                    public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags) {
                        // Frame holds a long file position followed by an int size.
                        if(frame==null || frame.remaining()<12){
                            // Frames shorter than the 12-byte header (an 8-byte long plus a 4-byte
                            // int) are ignored.
                            return;
                        }
                        final long offset=frame.getLong();
                        final int size=frame.getInt();
                        // Frames flagged NO_DISPLAY are only collected, and setupFrames is never
                        // cleared, so every one received before a displayable frame is attached to
                        // it.
                        if((flags&VideoFrameReceiver.NO_DISPLAY)!=0){
                            final VideoThumbnailMediaInfo.VideoThumbnailSetupFrame setup=new VideoThumbnailMediaInfo.VideoThumbnailSetupFrame();
                            setup.offset=offset;
                            setup.size=size;
                            setupFrames.add(setup);
                        }else{
                            // Each displayable frame builds a fresh thumbnail, so if several
                            // arrive the last one is kept.
                            mi.thumb=new VideoThumbnailMediaInfo();
                            // Stream info is stored only when the thumbnail comes from an
                            // alternative stream; otherwise thumb.video stays null.
                            if(!fromVideo){
                                mi.thumb.video=VideoStreamMediaInfo.fromMeta(fThumbVideoMeta);
                            }
                            mi.thumb.offset=offset;
                            mi.thumb.size=size;
                            // setup stays null, rather than an empty array, when no setup frames
                            // came first.
                            if(!setupFrames.isEmpty()){
                                mi.thumb.setup=setupFrames.toArray(new VideoThumbnailMediaInfo.VideoThumbnailSetupFrame[setupFrames.size()]);
                            }
                            // Optional length-prefixed file name.
                            if(frame.remaining()>2){
                                // The length is read as an unsigned 16-bit value, so a stored
                                // short of -1 becomes 65535, and the name is taken only if that
                                // many bytes remain.
                                final int fileNameLen=frame.getShort()&0xFFFF;
                                if(fileNameLen>0 && fileNameLen<=frame.remaining()){
                                    final byte[] fileNameBytes=new byte[fileNameLen];
                                    frame.get(fileNameBytes);
                                    mi.thumb.file=new String(fileNameBytes, StandardCharsets.UTF_8);
                                }
                            }
                        }
                    }
                    @Override
                    public void finished(double lastFrameTimeIncluded, String err, int flags) {
                        // A read error discards the partly filled info and reports only the error.
                        if(err!=null){
                            resultConsumer.accept(null,err);
                            return;
                        }
                        // No displayable frame arrived, so the thumbnail is marked unavailable
                        // with NO_VIDEO.
                        if(mi.thumb==null){
                            mi.thumb=VideoThumbnailMediaInfo.forError(ThumbnailUnavailableReason.NO_VIDEO);
                        }
                        resultConsumer.accept(mi,null);
                    }
                }, ReadFrameFlowControl.unthrottled(), metrics);
            }
        }, metrics);
    }

    /** Creates the video source media info synchronously. */
    public static VideoSourceMediaInfo syncCreateVideoSourceMediaInfo(final RandomAccessVideoSource src, final Double exactOffset, final Metrics metrics) throws IOException, InterruptedException {
        // The callback may run on another thread or before createVideoSourceMediaInfo returns; the
        // done flag, guarded by its own monitor, covers both cases.
        final AtomicBoolean done=new AtomicBoolean();
        final AtomicReference<String> rerr=new AtomicReference<>();
        final AtomicReference<VideoSourceMediaInfo> result=new AtomicReference<>();
        // The result and error are set before done is raised under the lock, so the waiting thread
        // sees them once it wakes.
        createVideoSourceMediaInfo(src, exactOffset, (mediaInfo,error) -> {
            result.set(mediaInfo);
            rerr.set(error);
            synchronized(done) {
                done.set(true);
                done.notifyAll();
            }
        }, metrics);
        synchronized(done) {
            // Loops rather than waiting once, to guard against spurious wakeups; an interrupt
            // surfaces as InterruptedException.
            while(!done.get()){
                done.wait();
            }
            // An error string from either asynchronous stage becomes an IOException.
            if(rerr.get()!=null){
                throw new IOException(rerr.get());
            }
        }
        return result.get();
    }

    /** Checks if the input thumbnail meta is too big for a thumbnail. */
    private static boolean isTooBigForThumbnail(final VideoStreamMetadata vsm){
        // For example, 3840x2160 gives 8,294,400 pixels and passes, while 4096x2304 gives
        // 9,437,184 and is too big.
        final Dimension s=vsm.getSafeFrameSize();
        final int pc=s.width*s.height;
        return pc>MAX_THUMBNAIL_PIXEL_COUNT;
    }

    /** Checks if the first alternative thumbnail meta is better than the second. */
    private static boolean isBetterThumbnailMeta(final VideoStreamMetadata vsm1, final VideoStreamMetadata vsm2){
        final Dimension s1=vsm1.getSafeFrameSize();
        final Dimension s2=vsm2.getSafeFrameSize();
        final int pc1=s1.width*s1.height;
        final int pc2=s2.width*s2.height;
        // For example, 160x120 (19,200) against 640x480 (307,200) straddles the ideal: their
        // product of 5,898,240,000 is below 81,920 squared, 6,710,886,400, so the smaller is not
        // better. Products are computed as long because they exceed the int range.
        return isBetterThumbnailPixelCount(pc1, pc2);
    }

    /** Checks if the first alternative thumbnail pixel count is better than the second. */
    private static boolean isBetterThumbnailPixelCount(final int pcSmall, final int pcBig){
        // Normalises so that pcSmall holds the smaller count, negating the answer when the
        // arguments were swapped, so the result still says whether the first argument is better.
        // Equal counts are not swapped.
        if(pcSmall>pcBig){
            return !isBetterThumbnailPixelCount(pcBig, pcSmall);
        }
        // Once the larger count exceeds the limit, the smaller one wins whatever its size.
        if(pcBig>MAX_THUMBNAIL_PIXEL_COUNT){
            return true; // Too big, sorry.
        }
        if(pcSmall>=IDEAL_PIXEL_COUNT){
            return true; // Both are big enough, so the smaller one will do.
        }
        // Both are at or below the ideal, so the larger one is preferred.
        if(pcBig<=IDEAL_PIXEL_COUNT){
            return false;
        }
        // The two straddle the ideal size; prefer the smaller one if their geometric mean is above it.
        return ((long)pcBig)*((long)pcSmall)>((long)IDEAL_PIXEL_COUNT)*((long)IDEAL_PIXEL_COUNT);
    }
}
