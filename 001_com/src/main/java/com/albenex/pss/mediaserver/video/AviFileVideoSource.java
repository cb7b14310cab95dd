/*
 * Builds frame indexes for an AVI file through asynchronous reads. The first read fetches the
 * start of the file, which is parsed into stream headers and one super index per stream. Each
 * super index entry's chunk is then fetched and parsed into per-frame entries with offsets, sizes,
 * keyframe marks and timestamps. The stream headers also supply the codec, frame size, frame rate
 * and audio format. Once every super index has reported all its chunks, both lists become
 * precomputed video and audio indexes passed to loadedIndex; read and parse errors are reported
 * through loadedIndex instead. Indexes are also read from and written to a cache keyed by the
 * stream's hash key.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.util.AviParser;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.util.Log;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Source that builds its video file indexes from the index chunks stored in an .avi file.
 */
public class AviFileVideoSource extends BaseIndexedFileVideoSource {
    private static Log LOG = Log.makeLog();

    private AviParser parser = new AviParser();
    private AviParser.Hdrl hdrl;
    
    private Index videoIndex = new Index();
    private Index audioIndex = new Index();
    
    private Codec vidCodec;
    private Integer frameWidth;
    private Integer frameHeight;
    private Double fps;
    private byte[] videoCodecData = null;

    private Codec audioCodec;
    private int sampleRate;
    private int sampleBits;
    private int channels;

    int depth = 0;
    int dumpedIndexCount = 0;

    public AviFileVideoSource(MediaServerStream stream, VideoSourceExternalMetadata streamMetadata) {
        super(stream,streamMetadata);
    }

    private void extractVideoMetadata(AviParser.Strl strl) {
        // Only the H264 handler is recognised; any other is logged and leaves vidCodec unset.
        if (strl.strh.fccHandler.equals("H264")) {
            this.vidCodec = Codec.H264;
        }
        else {
            LOG.error("Don't know which video codec to use for fccHandler " + strl.strh.fccHandler);
        }
        AviParser.VideoStrf strf = (AviParser.VideoStrf)strl.strf;
        this.frameWidth = strf.biWidth;
        this.frameHeight = strf.biHeight;
        // The frame rate is dwRate divided by dwScale, e.g. 30000 / 1001 gives about 29.97 frames
        // per second.
        this.fps = strl.strh.dwRate * 1.0 / strl.strh.dwScale;
    }
    
    private void extractAudioMetadata(AviParser.Strl strl) {
        AviParser.AudioStrf strf = (AviParser.AudioStrf)strl.strf;
        // Only format tag 2 maps to a codec; other tags are logged and leave audioCodec unset,
        // while the rate, bits and channels are still taken.
        if (strf.wFormatTag == 2) {
            this.audioCodec = Codec.ADPCM_MS;
        }
        else {
            LOG.error("Don't know which audio codec to use for wFormatTag " + strf.wFormatTag);
        }
        this.sampleRate = strf.nSamplesPerSec;
        this.sampleBits = strf.wBitsPerSample;
        this.channels = strf.nChannels;
    }

    @Override
    protected void startLoadingIndex(Metrics metrics) {
        LOG.trace("Loading super index");
        new IndxLoader().loadSuperIndex();
    }

    @Override
    protected VideoFileIndexes readCachedIndexes() {
        return VideoFileIndexCache.getIndexes(this.stream.getHashKey());
    }

    @Override
    protected void writeCachedIndex(VideoFileIndexes indexes) {
        VideoFileIndexCache.putIndexes(this.stream.getHashKey(), indexes);
    }


    
    private void allIndexesLoaded() {
        // The display-order reordering in makePrecomputedVideoFileIndex is applied only to H264 at
        // 1280x720 without codec data; the audio index never gets it.
        boolean pinnacleHack = vidCodec == Codec.H264 
                && frameWidth == 1280 && frameHeight == 720 
                && videoCodecData == null;
        
        VideoStreamMetadata videoMeta = new VideoStreamMetadata(vidCodec, new Dimension(frameWidth,frameHeight), null, fps, videoCodecData);
        
        AudioStreamMetadata audioMeta = new AudioStreamMetadata(this.audioCodec, this.sampleRate, this.sampleBits, this.channels, (byte[])null,null);
        
        PrecomputedVideoFileIndex.Video precomputedVideoIndex = new PrecomputedVideoFileIndex.Video(videoMeta);
        makePrecomputedVideoFileIndex(precomputedVideoIndex, videoIndex, pinnacleHack);

        PrecomputedVideoFileIndex.Audio precomputedAudioIndex = new PrecomputedVideoFileIndex.Audio(audioMeta);
        makePrecomputedVideoFileIndex(precomputedAudioIndex, audioIndex, false);

        LOG.trace("Loaded indexes successfully");
        // Hands the video and audio indexes to the base class together, with no third index and no
        // error.
        loadedIndex(new VideoFileIndexes(precomputedVideoIndex, precomputedAudioIndex, null), null, null);
    }

    
    private void makePrecomputedVideoFileIndex(PrecomputedVideoFileIndex precomputedIndex, Index index, boolean pinnacleHack) {
        int size = index.frameIndexes.size();
        // Parallel arrays with one slot per entry, in the order the entries were added.
        double[] timestamps = new double[size];
        long[] qboxPositionsAndContainerSizes = new long[size];
        byte[] decodeToDisplayOffsets = null;
        byte[] flags = new byte[size];
        byte keyframeFlag = 11;
        
        int frameIndexWithinGop = 0;
        
        if (pinnacleHack) {
            decodeToDisplayOffsets = new byte[size];
        }
        
        try {
            for (int i = 0; i < size; i++) {
                Index.Entry e = index.frameIndexes.get(i);
                // Entry timestamps are in microseconds and are converted to seconds here, e.g.
                // 8,040,000 becomes 8.04.
                timestamps[i] = e.timestamp * 1.0 / 1000000;
                qboxPositionsAndContainerSizes[i] = PrecomputedVideoFileIndex.encodePositionAndSize(e.absoluteFileOffset, e.sizeOfFrame);
                flags[i] = e.isKeyframe ? keyframeFlag : 0;
                
                if (pinnacleHack) {
                    // Within each GOP, every second non-key frame is swapped in display order
                    // with the frame before it and flagged accordingly.
                    if (e.isKeyframe) {
                        frameIndexWithinGop = 0;
                    }
                    else {
                        frameIndexWithinGop++;
                        // Non-key frames are counted from one after each keyframe, and the even
                        // ones are swapped. For K P1 P2 P3 P4, P1 gets offset +1 and P2 gets -1,
                        // then P3 gets +1 and P4 gets -1. The counter is at least 2 here, so i-1
                        // is always a non-key frame of the same GOP.
                        if (frameIndexWithinGop % 2 == 0) {
                            decodeToDisplayOffsets[i-1] = 1;
                            decodeToDisplayOffsets[i] = -1;
                            flags[i] = (byte) (flags[i] | 0x10);
                        }
                    }
                }
            }
        }
        catch (IOException e) {
            // An error while building the entries is reported through loadedIndex and this index
            // is left unpopulated.
            loadedIndex(null, e.getMessage(), null);
            return;
        }
        
        precomputedIndex.populate(null, size, timestamps, qboxPositionsAndContainerSizes, flags, decodeToDisplayOffsets);
    }
    
    private class IndxLoader implements MultiReadReceiver {
        private static final int INITIAL_READ_SIZE = 32768;
        private List<AviParser.Indx> indxs;

        public void loadSuperIndex() {
            long readOffset = 0;
            // Reads INITIAL_READ_SIZE bytes from offset zero, and only this block is passed to
            // parseHeader.
            stream.multiRead(new long[] { readOffset }, new int[] { INITIAL_READ_SIZE }, 1, 0, this, true, null);
        }

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {
            // An empty error string counts as success.
            if (error != null && !error.equals("")) {
                loadedIndex(null, error, null);
                return;
            }

            try {
                LOG.trace("Parsing AVI header");
                hdrl = parser.parseHeader(data);
                // Collects every stream's super index so that indexLoaded can tell when the last
                // one is done.
                indxs = new ArrayList<AviParser.Indx>();
                for (AviParser.Strl strl: hdrl.strls) {
                    AviParser.Indx indx = strl.indx;
                    indxs.add(indx);
                    // Each stream gets its own IxLoader. The loader's Index object is installed as
                    // the audio or video index before loading starts, so entries parsed later land
                    // in it directly. Streams of other types are still loaded, into an index that
                    // nothing keeps.
                    IxLoader loader = new IxLoader();
                    switch (strl.strh.getTrackType()) {
                        case AUDIO:
                            extractAudioMetadata(strl);
                            audioIndex = loader.index;
                            break;
                        case VIDEO:
                            extractVideoMetadata(strl);
                            videoIndex = loader.index;
                            break;
                        default:
                            // ignore
                    }
                    LOG.trace("loading ixes for indx " + indx.dwChunkId);
                    loader.loadIxes(indx, this);
                }

            }
            catch (Throwable t) {
                LOG.error(t, "Error parsing avi header");
                loadedIndex(null, t.getMessage(), null);
            }
        }

        public void indexLoaded(AviParser.Indx i) {
            LOG.trace("Loaded all ixes for indx " + i.dwChunkId);
            // Completion is tracked by removing each finished super index from indxs; when the
            // list is empty, the precomputed indexes are built.
            indxs.remove(i);
            if (indxs.isEmpty()) {
                LOG.trace("All ixes loaded");
                allIndexesLoaded();
            }
        }
    }

    private class IxLoader implements MultiReadReceiver {

        private long[] offsets;
        private int[] readSizes;
        private AviParser.Indx indxChunk;
        private IndxLoader parentLoader;
        private Index index = new Index();
        private int parsedIxs = 0;

        /**
         * Issues one read for all entries of the super index, each at its qwOffset with its
         * dwSize; results come back per entry through dataRead, with readIndex naming the entry.
         */
        public void loadIxes(AviParser.Indx indx, IndxLoader parent) {
            int size = indx.entries.size();
            offsets = new long[size];
            readSizes = new int[size];

            for(int i = 0; i < size; i++) {
                AviParser.Indx.Entry e = indx.entries.get(i);
                offsets[i] = e.qwOffset;
                readSizes[i] = e.dwSize;
            }
            this.indxChunk = indx;
            this.parentLoader = parent;
            LOG.trace("Fetching %d chunks for indx " + indx.dwChunkId, size);
            stream.multiRead(offsets, readSizes, size, 0, this, true, null);
        }

        @Override
        public void dataRead(int readIndex, ByteBuffer data, boolean isShort, String error) {

            if (error != null && !error.equals("")) {
                loadedIndex(null, error, null);
                return;
            }
            try {
                LOG.trace("Processing chunk %d for indx " + indxChunk.dwChunkId, readIndex);

                // A chunk's starting timestamp is the sum of dwDuration over all earlier super
                // index entries, times the microseconds per frame from the main header. For
                // example, two earlier entries of 100 frames at 40000 us give 8,000,000 us. Audio
                // and video chunks both use this same per-frame duration.
                int elapsedFrames = 0;
                for (int i = 0; i < readIndex; i++) {
                    AviParser.Indx.Entry previousEntry = indxChunk.entries.get(i);
                    elapsedFrames += previousEntry.dwDuration;
                }
                long baseTimestampUs = (long) elapsedFrames * hdrl.avih.dwMicroSecPerFrame;

                AviParser.Ix ix = parser.parseIx(data, indxChunk);
                extractIndexEntries(ix, baseTimestampUs);

                // The super index is reported done once as many chunks have been parsed as it has
                // entries, in whatever order they arrive.
                parsedIxs++;
                if (parsedIxs == indxChunk.entries.size()) {
                    parentLoader.indexLoaded(indxChunk);
                }
            }
            catch (Throwable t) {
                LOG.error(t, "Error while processing ix for indx %s", indxChunk.dwChunkId);
                loadedIndex(null, t.getMessage(), null);
            }

        }

        private void extractIndexEntries(AviParser.Ix ix, long baseTimestamp) {
            int usPerFrame = hdrl.avih.dwMicroSecPerFrame;
            for (int i = 0; i < ix.entries.size(); i++) {
                AviParser.Ix.Entry ixEntry = ix.entries.get(i);
                // The product usPerFrame * i is computed in long.
                long timestamp = baseTimestamp + (long) usPerFrame * i;
                index.addIndex(ixEntry.isKeyframe(), ixEntry.dwOffset + ix.qwBaseOffset, ixEntry.getSize(), timestamp);
            }
        }
    }

    private static class Index {
        List<Entry> frameIndexes = new ArrayList<Entry>();

        public void addIndex(boolean isKeyframe, long absoluteFileOffset, int sizeOfFrame, long timestamp) {
            // A timestamp lower than the last one is only logged; the entry is still appended, so
            // the list keeps arrival order.
            if (!frameIndexes.isEmpty()) {
                long lastTimestamp = frameIndexes.get(frameIndexes.size() - 1).timestamp;
                if (timestamp < lastTimestamp) {
                    LOG.warn("Adding timestamp %d that's lower than our latest timestamp %d", timestamp, lastTimestamp);
                }
            }
            Entry e = new Entry(isKeyframe, absoluteFileOffset, sizeOfFrame, timestamp);
            frameIndexes.add(e);
        }

        @Override
        public String toString() {
            return "Indexes [frameIndexes=" + StringUtils.join(frameIndexes, ",") + "]";
        }

        private static class Entry {
            long absoluteFileOffset;
            int sizeOfFrame;
            boolean isKeyframe;
            long timestamp;

            public Entry(boolean isKeyframe, long absoluteFileOffset, int sizeOfFrame, long timestamp) {
                super();
                this.absoluteFileOffset = absoluteFileOffset;
                this.sizeOfFrame = sizeOfFrame;
                this.isKeyframe = isKeyframe;
                this.timestamp = timestamp;
            }

            @Override
            public String toString() {
                return String.format("Entry [absoluteFileOffset=0x%x, sizeOfFrame=0x%x, isKeyframe=%s, timestamp=%d]",
                        absoluteFileOffset, sizeOfFrame, isKeyframe, timestamp);
            }
        }
    }
}
