/*
 * Serves one DASH period from up to one audio and one video representation, each an MP4 file with
 * a segment index (sidx) and an initialisation segment at byte ranges given by the manifest. Frame
 * reads go from readFrames to the matching representation, which fetches and caches the sidx,
 * turns its entries into per-subsegment durations and byte positions, and hands them to a
 * SubsegmentsFrameSource. That source fetches one subsegment's bytes, builds a sample index from
 * its moof and passes it to a ReadFrameRequest. Metadata reads fetch and parse the init segment
 * once per representation, cache the result and fan it out to every waiting MetadataReader. Cache
 * keys combine the outer hash key with the representation's base URL.
 */
package com.albenex.pss.mediaserver.video.dash;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.SampleFlags;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.BaseIndexedFileVideoSource;
import com.albenex.pss.mediaserver.video.ConcatRandomAccessFrameSource;
import com.albenex.pss.mediaserver.video.Mp4TrackMetadataInfo;
import com.albenex.pss.mediaserver.video.PrecomputedVideoFileIndex;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFileIndex;
import com.albenex.pss.mediaserver.video.VideoFileIndexCache;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadataReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.dash.DashManifest;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.MyMemoryDataSourceImpl;
import com.googlecode.mp4parser.boxes.threegpp26244.SegmentIndexBox;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

// Holds up to 2 representation sources (audio + video) for the chosen
// AdaptationSets of one period
class DashPeriodVideoSource {
    private static final Log LOG = Log.makeLog();
    /**
     * Bytes subtracted from a byte count when a whole stream or subsegment is reported as a single
     * size value instead of frames.
     */
    private static final int MINIMUM_FRAGMENT_OVERHEAD = 100;
    /**
     * Upper bound on bytes fetched from the start of a subsegment when only its moof is needed,
     * not its mdat.
     */
    private static final int MAX_MOOF_SIZE = 4096;
    
    /**
     * Prefix for every cache key built by getHashKey, so representations with the same base URL
     * under different outer sources keep separate entries.
     */
    private final String outerHashKey;
    private final DashSegmentStreamProvider streamProvider;
    /**
     * Period length in seconds; reported in metadata and used to spot a whole-period read.
     */
    private final double duration;
    
    private VideoRepresentationSource video;
    private AudioRepresentationSource audio;

    /**
     * Only the first representation of each adaptation set is used, and only if it has a base URL,
     * a segmentBase and an initialization. The first accepted audio and video sets win. When a
     * selector is given, an audio set with a null label is rejected.
     */
    public DashPeriodVideoSource(String outerHashKey, DashManifest.Period period, double duration, 
            DashSegmentStreamProvider streamProvider, BaseDashVideoFileSource.AudioStreamSelector audioStreamSelector) {
        this.outerHashKey = outerHashKey;
        this.streamProvider = streamProvider;
        this.duration = duration;
        if(period.adaptationSets != null)
            for(DashManifest.AdaptationSet set : period.adaptationSets)
                if(set.contentType != null && set.representations != null && !set.representations.isEmpty()) {
                    DashManifest.Representation r = set.representations.get(0);
                    if(r.baseURL != null && r.segmentBase != null && r.segmentBase.initialization != null)
                        switch(set.contentType) {
                            case "audio":
                                // Only audio/mp4 audio is supported, and later audio adaptation sets are ignored
                                if(audio == null && "audio/mp4".equals(set.mimeType) && (audioStreamSelector == null || set.label != null && audioStreamSelector.select(set.label))) 
                                    audio = new AudioRepresentationSource(set.representations.get(0));
                                break;
                            case "video":
                                if(video == null && "video/mp4".equals(set.mimeType))
                                    video = new VideoRepresentationSource(set.representations.get(0));
                                break;
                        }
                }
    }
    
    /**
     * The low six bits of flags choose the content: 1 reads audio, 2 or 6 read video, 4, 8 or 16
     * read nothing, and any other value throws an Error. When the chosen representation is absent,
     * the receiver is told at once that the read finished at startTime + duration, with no error
     * and the low three flag bits kept.
     */
    void readFrames(double startTime, double duration,
        double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, ReadFrameFlowControl flowControl,
            Metrics metrics) {
        RepresentationSource src = null;
        switch(flags & 0x3f) {
            case 1: 
                src = audio;
                break;
            case 2: 
            case 6: 
                src = video;
                break;
            case 4:
            case 8:
            case 16:
                break;
            default:
                throw new Error("Unsupported content option " + (flags & 0x3f));
        }
        if(src == null)
            // a missing source just reports the read as finished
            vfr.finished(startTime + duration, null, (flags & 7) | 0x180);
        else
            src.readFrames(startTime, duration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
    }

    /**
     * The MetadataReader does all its work from its constructor, so creating it starts the reads
     * and the receiver is called once they have all completed.
     */
    void readMetadata(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
        new MetadataReader(flags, vmr, metrics);
    }
    
    /**
     * Gathers the video and audio metadata of one request and reports them together, keeping the
     * first non-null error. Example: with both representations needing metadata the count goes 1 →
     * 2 → 3; the constructor's own readFinished drops it to 2, and the later gotVideo and gotAudio
     * take it to 1 and then 0, which triggers receiveMeta exactly once.
     */
    private class MetadataReader {
        VideoStreamMetadata videoMetadata;
        AudioStreamMetadata audioMetadata;
        String error;
        int flags;
        VideoSourceMetadataReceiver vmr;
        AtomicInteger remaining  = new AtomicInteger(1);    // Start with "1" so a synchronous implementation of gotXXXX() does not finish prematurely

        public MetadataReader(int flags, VideoSourceMetadataReceiver vmr, Metrics metrics) {
            // The constructor holds the reader's lock, so asynchronous callbacks to gotVideo or
            // gotAudio wait until both reads are started. A synchronous cache hit re-enters the
            // same lock on the same thread.
            synchronized(this) {
                this.flags = flags;
                this.vmr = vmr;
                if ((flags & 2 | 0x20) != 0 && video != null) {
                    remaining.getAndIncrement();
                    video.readMetadata(this, metrics);
                }
                if ((flags & 1) != 0 && audio != null) {
                    remaining.getAndIncrement();
                    audio.readMetadata(this, metrics);
                }
                // Drops the initial count of 1. If no read was started, this reports immediately
                // with null video and audio metadata.
                readFinished();
            }
        }

        synchronized void gotVideo(VideoStreamMetadata videoMetadata, String error) {
            this.videoMetadata = videoMetadata;
            if(this.error == null)
                this.error = error;
            readFinished();
        }

        synchronized void gotAudio(AudioStreamMetadata audioMetadata, String error) {
            this.audioMetadata = audioMetadata;
            if(this.error == null)
                this.error = error;
            readFinished();
        }

        /**
         * Calls receiveMeta only on the decrement that reaches zero, so the receiver runs once
         * whatever order the reads finish in.
         */
        void readFinished() {
            if(remaining.decrementAndGet() == 0) {
                vmr.receiveMeta(VideoSourceMetadata.build().video(videoMetadata).audio(audioMetadata).
                        duration(DashPeriodVideoSource.this.duration).toMeta(), error, flags);
            }
        }
    }

    /**
     * Shared logic for one representation file: the lazily opened stream, byte-range reads, the
     * cached sidx and the single-flight init-segment fetch. Subclasses choose which track metadata
     * to cache and report.
     */
    private abstract class RepresentationSource {
        DashManifest.Representation representation;
        MediaServerStream stream;
        /**
         * Non-null only while an init-segment fetch is in progress; it lists every reader waiting
         * for it.
         */
        List<MetadataReader> metadataReaders;
        double periodClipStart; // start of the period within the representation, from presentationTimeOffset
        
        public RepresentationSource(DashManifest.Representation representation) {
            this.representation = representation;
            if(representation.segmentBase.presentationTimeOffset != null && representation.segmentBase.presentationTimeOffset > 0)
                periodClipStart = (double)representation.segmentBase.presentationTimeOffset / representation.segmentBase.timescale;
        }

        /**
         * Times are in period seconds. Unless the whole-stream shortcut applies, the sidx is
         * loaded first (from the cache or by a range read), and frames are then read through a
         * SubsegmentsFrameSource whose first moof sits right after the index range.
         */
        public void readFrames(double startTime, double readDuration,
                double clipStart, double clipEnd, int flags, int maxFps, VideoFrameReceiver vfr, 
                ReadFrameFlowControl flowControl, Metrics metrics) {
            // The shortcut needs bit 0x400000, no period offset, and a read and clip window that
            // both cover the whole period; it then reports one size value instead of frames.
            if((flags & 0x400000) != 0 && periodClipStart == 0 && 
                    startTime <= 0 && clipStart <= 0 && startTime + readDuration >= duration && clipEnd >= duration) {
                // we assume if readStart is 0 and readEnd is >= period duration for an mp4 DASH stream without a period offset then we want whole thing
                getStream().streamSize((size) -> {
                    // A null size means the stream length is unknown, so the read ends with an
                    // error instead.
                    if(size != null) {
                        int sz = size.intValue();
                        // skip sidx, and ftyp+moov
                        sz -= representation.segmentBase.indexRange.getByteCount();
                        sz -= representation.segmentBase.initialization.range.getByteCount();
                        // Just use a generous estimate for space taken by the moof and mdat boxes
                        sz -= MINIMUM_FRAGMENT_OVERHEAD;
                        double t = Math.max(startTime, 0.0);
                        // The frame payload is the 4-byte size from mkSizeByteBuffer, given
                        // display sequence number 1.
                        vfr.receiveFrame(t, 1, mkSizeByteBuffer(sz), flags & 7);
                        vfr.finished(t, null, (flags & 7) | 0x180);
                    } else
                        vfr.finished(startTime, "Cannot determine size for " + stream, flags & 7);
                }, metrics);
            } else {
                withSegmentIndex((segmentIndex, error) -> {
                    // A sidx failure is reported with the low six flag bits plus 0x100, and no
                    // frames are delivered.
                    if(error != null)
                        vfr.finished(startTime, "Error reading segment index: " + error, 
                                (flags & 0x3f) | 0x100);
                    else {
                        // The subsegment source is rebuilt on every read from the sidx, which may
                        // be the cached instance.
                        SubsegmentsFrameSource src = makeSubsegmentSource(this, segmentIndex, representation.segmentBase.indexRange.end + 1);
                        // Add periodClipStart to translate user-specified time-markers to where they are in the period
                        if(periodClipStart == 0) 
                            src.readFrames(startTime, readDuration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
                        else {
                            // Example: with periodClipStart 10.0 and startTime 5.0 the read starts
                            // at 15.0 in file time, and a frame found at 15.4 reaches the caller
                            // as 5.4.
                            double nClipStart = clipStart + periodClipStart;
                            double nClipEnd = clipEnd + periodClipStart;
                            double nStartTime = startTime + periodClipStart;
                            // Skip the frames before the period, and translate the reported times back to period time
                            src.readFrames(nStartTime, readDuration, Math.max(nClipStart, periodClipStart), nClipEnd, flags, maxFps, new VideoFrameReceiver() {
                                @Override
                                public void receiveFrame(double frameTime, int displaySeqNo, ByteBuffer frame, int flags) {
                                    vfr.receiveFrame(frameTime - periodClipStart, displaySeqNo, frame, flags);
                                }

                                @Override
                                public void finished(double lastFrameTimeIncluded, String error, int flags) {
                                    vfr.finished(lastFrameTimeIncluded - periodClipStart, error, flags);
                                }
                            }, flowControl, metrics);
                        }
                    }
                }, metrics);
            }
        }
        
        /**
         * Opened on first use and reused for every later range read and size query of this
         * representation.
         */
        protected MediaServerStream getStream() {
            if(stream == null)
                stream = streamProvider.getSegmentStream(representation.baseURL, isVideo());
            return stream;            
        }
        
        @Override
        public String toString() {
            return representation.baseURL;
        }
        
        /**
         * Key for the sidx and metadata caches, in the form outerHashKey|baseURL.
         */
        protected String getHashKey() {
            return outerHashKey + "|" + representation.baseURL;
        }
        
        // Note this method will only achieve that single fetch of the DASH segment initialisation boxes
        // if it is only called from synchronous contexts (i.e., can't be called from I/O callback from 
        // the getStream() call in this method).
        protected void readMetadataFromInitSegment(MetadataReader metadataReader, Metrics metrics) {
            // Only the caller that creates the waiter list starts the fetch; callers arriving
            // while it is in flight just join the list.
            boolean initRead = false;
            synchronized(this) {
                if(metadataReaders == null) {
                    metadataReaders = new ArrayList<>();
                    initRead = true;
                }
                metadataReaders.add(metadataReader);
            }
            if(initRead)
                readRange(representation.segmentBase.initialization.range, this::handleInitSegment, metrics);
        }
        
        /**
         * Parses the fetched bytes as an ISO file and requires a moov box. Load failures, a
         * missing moov and parse exceptions all reach handleParsedInitSegment as an error with a
         * null box.
         */
        protected void handleInitSegment(ByteBuffer initSegment, String error) {
            if(error == null)
                try(IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(initSegment), Mp4BoxParser.get())) {
                    MovieBox box = isoFile.getMovieBox();
                    if(box == null)
                        throw new IOException("init segment is not a moov box");
                    handleParsedInitSegment(box, null);
                } catch(Throwable e) {
                    handleParsedInitSegment(null, "Error parsing init segment: " + e.getMessage());
                }
            else
                handleParsedInitSegment(null, "Cannot load init segment: " + error);
        }
        
        /**
         * The metadata is cached before the waiters are notified, and only when processMovieBox
         * succeeds. On any error each waiter gets null metadata and the message.
         */
        protected void handleParsedInitSegment(MovieBox box, String error) {
            Mp4TrackMetadataInfo parsedMeta = null;
            if(error == null)
                try {
                    Mp4TrackMetadataInfo meta = new Mp4TrackMetadataInfo();
                    meta.processMovieBox(box);
                    parsedMeta = meta;
                    storeMetaInCache(meta);
                } catch(Throwable e) {
                    error = "Error parsing init segment: " + e.getMessage();
                }
            List<MetadataReader> metadataReaders;
            // Call the finished readers out of the synchronized block, as we have finished with the metadataReaders list at this point
            synchronized(this) {
                // Resetting the list to null under the lock means a later
                // readMetadataFromInitSegment call starts a new fetch instead of joining one that
                // has already been delivered.
                metadataReaders = this.metadataReaders;
                this.metadataReaders = null;
            }
            if(metadataReaders != null)
                for(MetadataReader r : metadataReaders)
                    callMetadataReader(r, parsedMeta, error);                
        }

        protected abstract void storeMetaInCache(Mp4TrackMetadataInfo meta);
        protected abstract void callMetadataReader(MetadataReader r, Mp4TrackMetadataInfo meta, String error);
        protected abstract boolean isVideo();
        
        /**
         * Range ends are inclusive: start 900 and end 1399 request 500 bytes. A null range, an I/O
         * error and a short read each reach the handler as a null buffer with a message.
         */
        void readRange(DashManifest.Range range, BiConsumer<ByteBuffer, String> segmentDataHandler, Metrics metrics) {
            if(range == null)
                segmentDataHandler.accept(null, "Range is null");
            else
                getStream().multiRead(
                    new long[] {range.start}, new int[] {(int)(range.end - range.start + 1)}, 
                    1, 0,
                    (readIndex, data, isShort, error) -> {
                        if(error != null)
                            segmentDataHandler.accept(null, error);
                        else if(isShort)
                            segmentDataHandler.accept(null, "Too few bytes read");
                        else
                            segmentDataHandler.accept(data, null);
                    }, false, metrics
                );
        }        

        /**
         * Checks the cache first and answers synchronously on a hit. Otherwise it reads the index
         * range, and only the first sidx found is cached and returned.
         */
        protected void withSegmentIndex(BiConsumer<SegmentIndexBox, String> segmentIndexHandler, Metrics metrics) {
            String hashKey = getHashKey();
            SegmentIndexBox sib = VideoFileIndexCache.getSegmentIndex(hashKey);
            if(sib != null)
                segmentIndexHandler.accept(sib, null);
            else
                readRange(representation.segmentBase.indexRange, (indexBytes, error) -> {
                    if(error != null)
                        segmentIndexHandler.accept(null, error);
                    else
                        try(IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(indexBytes), Mp4BoxParser.get())) {
                            for(SegmentIndexBox box : isoFile.getBoxes(SegmentIndexBox.class)) {
                                // detach the box from the parsed file before caching it
                                box.setParent(null);
                                VideoFileIndexCache.putSegmentIndex(hashKey, box);
                                segmentIndexHandler.accept(box, null);
                                return;
                            }
                            // Reached when the index bytes parse but contain no sidx.
                            segmentIndexHandler.accept(null, "Segment index box not found");
                        } catch(Throwable e) {
                            segmentIndexHandler.accept(null, "Error parsing segment index: " + e.getMessage());
                        }
                }, metrics);
        }        
    }
    
    private class VideoRepresentationSource extends RepresentationSource {
        public VideoRepresentationSource(DashManifest.Representation representation) {
            super(representation);
        }
        
        /**
         * A cache hit reports through gotVideo at once; a miss joins or starts the shared
         * init-segment fetch.
         */
        public void readMetadata(MetadataReader metadataReader, Metrics metrics) {
            VideoStreamMetadata metadata = VideoFileIndexCache.getVideoStreamMetadata(getHashKey());
            if(metadata != null)
                metadataReader.gotVideo(metadata, null);
            else
                readMetadataFromInitSegment(metadataReader, metrics);
        }

        @Override
        protected void storeMetaInCache(Mp4TrackMetadataInfo meta) {
            // Caches nothing if the init segment has no video track metadata, so a later request
            // fetches the init segment again.
            if(meta.videoMeta != null)
                VideoFileIndexCache.putVideoStreamMetadata(getHashKey(), meta.videoMeta);
        }

        @Override
        protected void callMetadataReader(MetadataReader r, Mp4TrackMetadataInfo meta, String error) {
            // A failed parse passes null metadata and the error to the reader.
            r.gotVideo(meta == null ? null : meta.videoMeta, error);
        }

        @Override
        protected boolean isVideo() { return true; }
     }
    
    private class AudioRepresentationSource extends RepresentationSource {
        public AudioRepresentationSource(DashManifest.Representation representation) {
            super(representation);
        }
        
        /**
         * Same flow as the video side, but it uses the audio cache entry and gotAudio.
         */
        public void readMetadata(MetadataReader metadataReader, Metrics metrics) {
            AudioStreamMetadata metadata = VideoFileIndexCache.getAudioStreamMetadata(getHashKey());
            if(metadata != null)
                metadataReader.gotAudio(metadata, null);
            else
                readMetadataFromInitSegment(metadataReader, metrics);
        }

        @Override
        protected void storeMetaInCache(Mp4TrackMetadataInfo meta) {
            // Caches nothing if the init segment has no audio track metadata.
            if(meta.audioMeta != null)
                VideoFileIndexCache.putAudioStreamMetadata(getHashKey(), meta.audioMeta);
        }
        
        @Override
        protected void callMetadataReader(MetadataReader r, Mp4TrackMetadataInfo meta, String error) {
            r.gotAudio(meta == null ? null : meta.audioMeta, error);
        }

        @Override
        protected boolean isVideo() { return false; }
    }

    /**
     * Receives a parsed subsegment: an in-memory stream over its bytes, the sample index built
     * from its moof, and an error. The stream is null on error or when the mdat was not fetched,
     * and the index is null when the first box is not a moof.
     */
    public interface ParsedSubsegmentHandler {
        void process(MediaServerStream stream, VideoFileIndex index, String error);
    }
    
    /**
     * Each sidx entry adds one subsegment, and positions holds one more element than durations so
     * that entry i spans positions[i] to positions[i+1]. Example: timescale 1000, entries (2000,
     * 500 bytes) and (2000, 700 bytes), moofPosition 900 give durations [2.0, 2.0] and positions
     * [900, 1400, 2100].
     */
    private SubsegmentsFrameSource makeSubsegmentSource(RepresentationSource src, SegmentIndexBox index, long moofPosition) {
        long timescale = index.getTimeScale();
        List<SegmentIndexBox.Entry> entries = index.getEntries();
        double[] durations = new double[entries.size()];
        long[] positions = new long[entries.size() + 1];
        // The index entries give the geometry of the moofs+mdats
        for(int i = 0; i < durations.length; i++) {
            SegmentIndexBox.Entry entry = entries.get(i);
            durations[i] = (double)entry.getSubsegmentDuration() / timescale;
            positions[i] = moofPosition;
            moofPosition += entry.getReferencedSize();
        }
        // We set an end value for the last subsegment
        positions[durations.length] = moofPosition;
        return new SubsegmentsFrameSource(src, durations, positions, timescale);
    }
    
    /**
     * Returns a 4-byte big-endian int, flipped so its position is 0 and its limit is 4, ready to
     * be read.
     */
    public ByteBuffer mkSizeByteBuffer(int size) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putInt(size);
        bb.flip();
        return bb;
    }
    
    // Used when neither the trun nor the tfhd box supplies sample flags
    static final SampleFlags DEFAULT_SAMPLE_FLAGS = new SampleFlags();

    /**
     * Splits a representation into sidx subsegments for ConcatRandomAccessFrameSource and serves
     * each one by fetching its byte range and indexing its moof. The timescale comes from the sidx
     * and is also applied to trun sample timings.
     */
    private class SubsegmentsFrameSource extends ConcatRandomAccessFrameSource {
        private RepresentationSource src;
        private long[] positions;
        private long timescale;

        public SubsegmentsFrameSource(RepresentationSource src,
                double[] durations, long[] positions, long timescale) {
            super(durations);
            this.src = src;
            this.positions = positions;
            this.timescale = timescale;
        }

        @Override
        protected void readEntryFrames(int entryIndex, double startTime, double readDuration, double clipStart, double clipEnd, int flags, int maxFps,
                VideoFrameReceiver vfr, ReadFrameFlowControl flowControl, Metrics metrics) {
            // The 0.1-second slack lets a request that nearly covers the subsegment use the size
            // shortcut; for a 2.0-second entry, startTime 0 with readDuration 1.95 qualifies.
            if((flags & 0x400000) != 0 && startTime <= 0 && clipStart <= 0 && 
                    startTime + readDuration + 0.1 >= durations[entryIndex] && clipEnd + 0.1 >= durations[entryIndex]) {
                // startTime = 0 and readDuration > duration signifies a request for the whole fragment, so enable
                // special optimisation if it is what is wanted
                // Just use a generous estimate for space taken by the moof and mdat boxes
                int size = (int)(positions[entryIndex + 1] - positions[entryIndex] - MINIMUM_FRAGMENT_OVERHEAD);
                startTime = Math.max(0.0, startTime);
                vfr.receiveFrame(startTime, 1, mkSizeByteBuffer(size), flags & 7);
                vfr.finished(startTime, null, (flags & 7) | 0x180);
            } else {
                // The mdat is fetched unless bit 0x800000 or bit 0x100000 is set, and with bit
                // 0x800000 the request also learns the subsegment's file position and base URL.
                boolean requireMdat = (flags & 0x900000) == 0;
                BaseIndexedFileVideoSource.ReadFrameRequest req = new BaseIndexedFileVideoSource.ReadFrameRequest(src.stream, startTime, readDuration, clipStart, clipEnd, flags, maxFps, vfr, flowControl, metrics);
                if ((flags & 0x800000) != 0)
                    req.setBasePositionInfo(positions[entryIndex], src.representation.baseURL);
                // The request's start method takes the parsed subsegment, so frame reading begins
                // only after the byte range has been fetched and parsed.
                withParsedSubsegment(entryIndex, requireMdat, req::start, metrics);
            }
        }

        // stream is null if error != null, or if requireMdat was false
        protected void withParsedSubsegment(int entryIndex, boolean requireMdat, ParsedSubsegmentHandler handler, Metrics metrics) {
            // Without the mdat the fetch is capped at MAX_MOOF_SIZE bytes but never passes the
            // subsegment end. Example: positions 900 and 1400 fetch 900..1399 either way, while a
            // 10000-byte subsegment at 900 fetches only 900..4995.
            long endRange = requireMdat ? positions[entryIndex + 1] : Math.min(positions[entryIndex] + MAX_MOOF_SIZE, positions[entryIndex + 1]);
            DashManifest.Range range = new DashManifest.Range(positions[entryIndex], endRange - 1);
            src.readRange(range, (bytes, error) -> {
                VideoFileIndex index = null;
                // The slice is taken before parsing, so the stream built from it keeps its own
                // position and starts at the first byte of the subsegment.
                ByteBuffer bdata = bytes != null ? bytes.slice() : null;
                if(error == null)
                    try {
                        index = extractIndexFromSubsegmentBytes(bytes);
                    } catch(Throwable e) {
                        LOG.error(e, "Error parsing moof");
                        error = "Error parsing moof: " + e.getMessage();
                    }
                // The stream runs on the representation stream's executor and is named after the
                // entry index.
                MediaServerStream stream = (error == null && requireMdat) ? new DashSubsegmentMediaServerStream(src.getStream().getExecutor(), "subseg" + entryIndex, bdata) : null;
                handler.process(stream, index, error);
            }, metrics);
        }
        
        // Only the first box of the subsegment is considered, and it must be a moof
        protected VideoFileIndex extractIndexFromSubsegmentBytes(ByteBuffer bytes) throws IOException {
            // The buffer is parsed in memory, and sample offsets in the resulting index are
            // relative to its first byte, since the caller passes a base offset of 0.
            try(IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(bytes), Mp4BoxParser.get())) {
                Iterator<Box> boxes = isoFile.getBoxes().iterator();
                if(!boxes.hasNext())
                    return null;
                Box box = boxes.next();
                if(!(box instanceof MovieFragmentBox))
                    return null;
                return buildIndexFromMoof((MovieFragmentBox)box, 0);
            }
        }
        
        /**
         * Only the first traf is examined. Its first trun counts only once both a tfhd and a tfdt
         * have appeared before it, and otherwise an IOException names the first box that is
         * missing.
         */
        private VideoFileIndex buildIndexFromMoof(MovieFragmentBox moof, long fileOffset) throws IOException {
            for(TrackFragmentBox traf : moof.getBoxes(TrackFragmentBox.class)) {
                TrackFragmentHeaderBox tfhd = null;
                TrackFragmentBaseMediaDecodeTimeBox tfdt = null;
                for(Box b : traf.getBoxes()) {
                    if(b instanceof TrackFragmentHeaderBox)
                        tfhd = (TrackFragmentHeaderBox)b;
                    else if(b instanceof TrackFragmentBaseMediaDecodeTimeBox)
                        tfdt = (TrackFragmentBaseMediaDecodeTimeBox)b;
                    else if(b instanceof TrackRunBox && tfhd != null && tfdt != null) {
                        TrackRunBox trun = (TrackRunBox)b;
                        return buildIndexFromMoofBoxes(tfhd, tfdt, trun, fileOffset);
                    }
                }
                if(tfhd == null)
                    throw new IOException("No tfhd box found");
                if(tfdt == null)
                    throw new IOException("No tfdt box found");
                throw new IOException("No trun box found");
            }
            throw new IOException("No traf box found");
        }
        
        /**
         * Walks the trun samples, adding each duration to a running decode time and each size to a
         * running byte offset that starts at the trun data offset. For sample flags the per-sample
         * value wins, then the first-sample value for sample 0, then the tfhd default, then
         * DEFAULT_SAMPLE_FLAGS. Sizes and durations likewise fall back to the tfhd defaults.
         */
        private VideoFileIndex buildIndexFromMoofBoxes(TrackFragmentHeaderBox tfhd, TrackFragmentBaseMediaDecodeTimeBox tfdt, TrackRunBox trun, long fileOffset) 
                throws IOException {
            fileOffset += trun.getDataOffset();
            List<TrackRunBox.Entry> entries = trun.getEntries();
            int numEntries = entries.size();
            double indexDuration = 0;
            PrecomputedVideoFileIndex.Video index = new PrecomputedVideoFileIndex.Video(null);
            double[] timestamps = new double[entries.size()];
            long[] qboxPositionsAndContainerSizes = new long[entries.size()];
            byte[] sampleFlags = new byte[entries.size()];

            long pts = 0;
            boolean complexGop = false;
            for(int i = 0; i < numEntries; i++) {
                TrackRunBox.Entry e = entries.get(i);
                SampleFlags flags;
                if(trun.isSampleFlagsPresent())
                    flags = e.getSampleFlags();
                else if(i == 0 && trun.isFirstSampleFlagsPresent())
                    flags = trun.getFirstSampleFlags();
                else if(tfhd.hasDefaultSampleFlags())
                    flags = tfhd.getDefaultSampleFlags();
                else
                    flags = DEFAULT_SAMPLE_FLAGS;
                long cttsOffset = trun.isSampleCompositionTimeOffsetPresent() ? e.getSampleCompositionTimeOffset() : 0;
                // Example: timescale 1000, duration 40 and composition offsets 80, 120, 40 give
                // times 0.08, 0.16 and 0.12; the drop at the third sample marks the GOP as
                // complex.
                timestamps[i] = (double)(pts + cttsOffset) / timescale;
                if(i > 0 && timestamps[i] < timestamps[i-1])
                    complexGop = true;
                // mark non-difference samples as key frames
                if(!flags.isSampleIsDifferenceSample())
                    sampleFlags[i] |= 0xb;
                int sampleSize = trun.isSampleSizePresent() ? (int)e.getSampleSize() : (int)tfhd.getDefaultSampleSize();
                // Each entry packs the sample's byte offset within the fetched subsegment together
                // with its size.
                qboxPositionsAndContainerSizes[i] = PrecomputedVideoFileIndex.encodePositionAndSize(fileOffset, sampleSize);
                pts += trun.isSampleDurationPresent() ? e.getSampleDuration() : tfhd.getDefaultSampleDuration();
                fileOffset += sampleSize;
            }
            byte[] decodeToDisplayOffsets = null;
            // Runs only when presentation times go backwards, and the display offsets it returns
            // are passed to populate; otherwise they stay null.
            if(complexGop)
                decodeToDisplayOffsets = PrecomputedVideoFileIndex.fixArraysForComplexGop(timestamps, sampleFlags, numEntries);
            index.populate(indexDuration, numEntries, timestamps, qboxPositionsAndContainerSizes, sampleFlags, decodeToDisplayOffsets);
            return index;
        }

        @Override
        public String toString() {
            // Labels the source by its representation's base URL.
            return src.toString() + " subsegments";
        }
        
    }
}
