/*
 * Produces an MP4 or QuickTime file as a sequence of ByteBuffers that the caller pulls with
 * poll(). A state machine, whose order of ftyp, moov, mdat and moof output is fixed by the chosen
 * Mp4Layout, drives poll(). Callers register track metadata and TrackIndex views first. They then
 * queue payload with addMdatData, or count bytes they wrote themselves with addMdatDataExternal,
 * and end each mdat or fragment with mdatComplete. The moov is built from the indexes: their
 * timestamps go into one shared decode-time cache, are analysed for start delays and reordering,
 * and become edit lists and sample tables. Chunk offsets are shifted afterwards when the payload
 * sits behind the moov. Fragmented layouts instead emit one moof per fragment from the current
 * index, and filePosition counts every emitted byte so payload positions and mdat header positions
 * can be predicted or rewritten via pollFixup.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffset64BitBox;
import com.coremedia.iso.boxes.CompositionTimeToSample;
import com.coremedia.iso.boxes.DataEntryUrlBox;
import com.coremedia.iso.boxes.DataInformationBox;
import com.coremedia.iso.boxes.DataReferenceBox;
import com.coremedia.iso.boxes.EditBox;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.FileTypeBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.NullMediaHeaderBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBoxFixed;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.coremedia.iso.boxes.SoundMediaHeaderBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.SyncSampleBox;
import com.coremedia.iso.boxes.TimeToSampleBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.VideoMediaHeaderBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsHeaderBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentBox;
import com.coremedia.iso.boxes.fragment.MovieFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.SampleFlags;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBaseMediaDecodeTimeBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentBox;
import com.coremedia.iso.boxes.fragment.TrackFragmentHeaderBox;
import com.coremedia.iso.boxes.fragment.TrackRunBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.TextSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.ESDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfo;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.SLConfigDescriptor;
import com.googlecode.mp4parser.boxes.threegpp26245.FontTableBox;
import com.googlecode.mp4parser.util.ByteBufferByteChannel;
import com.googlecode.mp4parser.util.Matrix;
import com.mp4parser.iso14496.part12.BitRateBox;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import io.netty.buffer.ByteBuf;

import java.awt.Dimension;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * After the moov is built, the sample entries and subtitle tracks are always released, and the
 * indexes too outside FRAGMENTED, so one instance produces one output file or one stream of
 * fragments.
 */
public class Mp4Builder {

    /**
     * Sets the starting State in the constructor and steers every transition in poll, as well as
     * the mdat header size and how chunk offsets are shifted.
     */
    public enum Mp4Layout {
        /**
         * ftyp, then mdat, then moov. The mdat header may be fixed up
         * afterwards once its size is known.
         */
        MOV_AT_END,
        /**
         * ftyp, then moov, then an mdat of pre-allocated size.
         */
        MOV_AT_START,
        /**
         * The mdat payload is written first; ftyp, moov and the mdat
         * header follow it.
         */
        SPLIT,
        /**
         * ftyp, moov with no samples, then moof/mdat pairs.
         */
        FRAGMENTED,
        /**
         * moof/mdat pairs only, with no ftyp or moov.
         */
        SEGMENT;
        
        /**
         * These are the two layouts whose samples are described by moof boxes; they use an 8-byte
         * mdat header and leave the moov sample tables empty.
         */
        boolean isFragmented() {
            return this == FRAGMENTED || this == SEGMENT;
        }
    }
    
    /**
     * poll emits the output that belongs to the current state and moves to the next one, or
     * returns null and stays put while it waits for data, mdatComplete or startNextFragment.
     */
    private enum State {
        /**
         * Next output is the ftyp box.
         */
        BEFORE_FTYP,
        /**
         * Next output is the moov box.
         */
        BEFORE_MOOV,
        /**
         * Next output is an mdat header.
         */
        BEFORE_MDAT,
        /**
         * Mux mdat packets until fixed mdat size is reached (for layout
         * MOV_AT_START) or upstream end-of-data is signalled (for layout
         * MOV_AT_END).
         */
        IN_MDAT,
        /**
         * Next output is a fragment moof box. Used by fragmented
         * and segmented movies.
         */
        BEFORE_MOOF,
        /**
         * Done all writing
         */
        DONE;
    }
    
    /**
     * Only VIDEO gets a sync-sample box, and only AUDIO can take the combined fixed-size
     * sub-sample path in createSampleTableBox.
     */
    private enum TrackType {
        AUDIO,
        VIDEO,
        SUBTITLE;
    }
    
    /**
     * Affects the ftyp brands, the form of the 16-byte mdat header, handler component types, the
     * mdhd language and how MP2 audio is described.
     */
    public enum FileType {
        MP4, MOV;
        
        public String getExtension() {
            switch (this) {
            case MP4:
                return ".mp4";
            default:
                return ".mov";
            }
        }
    }
    
    /**
     * A per-track view of samples already placed in the payload, indexed 0 to getSampleCount()-1.
     * Fragment building also reads the display timestamp at index getSampleCount() as the end time
     * of the last sample.
     */
    public interface TrackIndex {
        int getSampleCount();

        /**
         * Display timestamp of a sample in the given timescale.
         */
        long getSampleDisplayPts(int index, int timescale);

        /**
         * Used directly as a chunk offset. For MOV_AT_START and SPLIT the value is relative to the
         * payload start and is shifted by adjustOffsets once the moov size is known.
         */
        long getSampleOffset(int index);

        int getSampleLength(int index);

        /**
         * Sync points become stss entries in the moov, or sample flags in moof track runs.
         */
        boolean getSampleIsSyncPoint(int index);

        /**
         * Read only to derive the average video bitrate for the btrt box.
         */
        long getTotalSampleSize();
    }
    
    /**
     * Holds the index and tx3g sample entry for one subtitle stream; the index is dropped once its
     * trak is built.
     */
    private static class SubtitleTrack {
        TrackIndex index;
        TextSampleEntry sampleEntry;
    }
    
    /**
     * Movie-level timescale, so mvhd, tkhd, mehd and edit list durations are all in milliseconds.
     */
    public static final int MOVIE_TIMEBASE = 1000;
    /**
     * Track timescale for video; audio tracks use their sample rate and subtitles
     * SUBTITLE_TIMEBASE.
     */
    public static final int VIDEO_TIMEBASE = 90000;
    public static final int SUBTITLE_TIMEBASE = 1000;

    /**
     * Caps a single padding buffer returned by poll; larger gaps are filled over several polls.
     */
    private static final int MAX_PADDING_BYTES = 64*1024;
    
    /**
     * Fixed ids: video 1 and audio 2, with subtitles numbered from 3 upward in the order they were
     * added.
     */
    private static final int VIDEO_TRACK_ID      = 1;
    private static final int AUDIO_TRACK_ID      = 2;
    private static final int BASE_SUBTITLE_TRACK_ID = 3;
    
    private static final Date DEFAULT_START_TIME;
    /**
     * Shared instances handed out by mkSampleFlags for every track-run entry and tfhd default.
     */
    private static final SampleFlags SYNCPOINT_SAMPLE_FLAGS;
    private static final SampleFlags NON_SYNCPOINT_SAMPLE_FLAGS;
    
    static {
        Mp4ParseUtil.setupAndCheckAssertions();
        // Epoch according to mp4 rules (1904-01-01 UTC)
        DEFAULT_START_TIME = new Date(-2082844800000L);

        SYNCPOINT_SAMPLE_FLAGS = new SampleFlags();
        // Per the ISO sample flags, a sync sample depends on no other sample and is not a
        // difference sample, while other samples depend on others.
        SYNCPOINT_SAMPLE_FLAGS.setSampleDependsOn(2);
        SYNCPOINT_SAMPLE_FLAGS.setSampleIsDifferenceSample(false);

        NON_SYNCPOINT_SAMPLE_FLAGS = new SampleFlags();
        NON_SYNCPOINT_SAMPLE_FLAGS.setSampleDependsOn(1);
        NON_SYNCPOINT_SAMPLE_FLAGS.setSampleIsDifferenceSample(true);
    }

    private static Log LOG = Log.makeLog();
    
    /**
     * Gathered into one udta box when the moov is built, then cleared.
     */
    private final List<Box> userDataBoxes = new ArrayList<>();
    /**
     * Chunk offset arrays of the tracks in the moov under construction, kept so adjustOffsets can
     * shift them in place once the moov size is known.
     */
    private final List<long[]> absoluteOffsets = new ArrayList<>();
    
    private Date startTime = DEFAULT_START_TIME;
    /**
     * Movie duration in MOVIE_TIMEBASE ticks (milliseconds). It feeds the headers, edit lists,
     * media durations, mehd and the video bitrate.
     */
    private long duration;
    
    private final FileType fileType;
    private final Mp4Layout layout;
    /**
     * 8 or 16 bytes depending on the layout, and the same for every mdat of this builder; see
     * getMdatHeaderSizeForLayout.
     */
    private final int mdatHeaderSize;
    
    private State state;
    
    /**
     * Serialized ftyp box waiting to be emitted.
     */
    private ByteBuffer pendingFtyp;
    
    /**
     * Mdat payload buffers queued for output.
     */
    private Queue<ByteBuffer> mdatDataChunks = new ArrayDeque<>(128);
    
    /**
     * Rewritten mdat header, to be written back at its original position
     * once the mdat size is known.
     */
    private ByteBufferAtOffset fixupChunk;
    
    /**
     * Sum of remaining() over the queued chunks, so poll and getMdatDataPosition need not walk the
     * queue.
     */
    private int mdatDataChunksLen;

    /**
     * The amount getMdatDataPosition expects to be skipped (padding of the current mdat plus the
     * next header). poll resets it when it pads or finds the queue empty while waiting.
     */
    private long predictedMdatPadding = 0;
    /**
     * True once no more payload is expected for the current mdat or fragment. Fragmented layouts
     * start with it set, so nothing is emitted until startNextFragment is called or data arrives.
     */
    private boolean mdatFinished;
    /** Start pos of next write operation within complete file.
     */
    private long filePosition;
    /** Start pos of the current mdat header within the file.
     */
    private long mdatHeaderPosition;

    /**
     * Payload size written into the current mdat header; minus mdatBytesRemaining it gives the
     * bytes actually written so far.
     */
    private long mdatAllocatedSize;
    /**
     * Payload bytes the current mdat can still take. Chunks are emitted only while they fit, and
     * any remainder is padded when the data ends.
     */
    private long mdatBytesRemaining;
    
    /** Source of moof sequence numbers
     */
    private AtomicInteger sequenceNumberAllocator = new AtomicInteger();
    
    /**
     * Sizes each new mdat from the bytes queued at that moment, and decides whether the header may
     * be rewritten after the payload.
     */
    private MdatAllocator mdatAllocator;
    /**
     * mdatPadding records any nonzero padding and mdatCount counts every header created; together
     * they answer wasPerfectMdatFit.
     */
    private boolean mdatPadding = false;
    private int mdatCount = 0;
    
    /**
     * Decided in createMovAtom; in FRAGMENTED the pair also decides which trex boxes go into mvex.
     */
    private boolean hasAudio;
    private TrackIndex audioIndex;
    private AudioSampleEntry audioSampleEntry;
    private Codec audioCodec;
    private int audioSampleRate;
    private int audioSampleSize;
    
    private boolean hasVideo;
    private TrackIndex videoIndex;
    /**
     * Decode times of the track being processed, in that track's timescale, filled by
     * loadTimestampsCache. Each track's tables or runs must be built before another track reloads
     * it. The array only grows, so entries past the current sample count may belong to an earlier
     * track.
     */
    private long[] decodeTimeStampsCache = null;
    private VisualSampleEntry visualSampleEntry;
    /**
     * Optional transformation copied into the video tkhd; when null, the box keeps its own
     * default.
     */
    private Matrix videoMatrix;
    private long averageVideoBitrate;
    
    /**
     * A stream's position in this list fixes its track id, as returned by addSubtitleTrackInfo.
     */
    private List<SubtitleTrack> subtitleTracks = new ArrayList<>(1);

    /**
     * Reflective access to the offsets array of ChunkOffset64BitBox, so it
     * can be set without copying.
     */
    static Field ChunkOffset64BitBox_chunkOffsets;
    static {
        try {
            // Looked up once when the class loads; any failure becomes an Error, so the class is
            // unusable without this field.
            ChunkOffset64BitBox_chunkOffsets
                    = ChunkOffset64BitBox.class.getDeclaredField(
                            "chunkOffsets");
            ChunkOffset64BitBox_chunkOffsets.setAccessible(true);
        } catch (Throwable e) {
            throw new Error(e);
        }
    }
    
    /**
     * Each layout gets its own starting state. SPLIT begins directly in IN_MDAT so payload streams
     * before any header exists, and the fragmented layouts mark the mdat finished so poll idles
     * until a fragment starts. A null layout fails in the switch.
     */
    public Mp4Builder(FileType fileType,
                      Mp4Layout layout,
                      MdatAllocator mdatAllocator) {
        assert fileType != null;
        assert mdatAllocator != null;
        switch (layout) {
        case MOV_AT_START:
            assert mdatAllocator instanceof FixedSizeMdatAllocator;
            state = State.BEFORE_FTYP;
            break;
        case FRAGMENTED:
            state = State.BEFORE_FTYP;
            mdatFinished = true;
            break;
        case MOV_AT_END:
            state = State.BEFORE_FTYP;
            break;
        case SPLIT:
            // An allowance of 2^40 bytes, so SPLIT payload below that size is never refused. The
            // real size is worked out as allocated minus remaining when the header is finally
            // written.
            mdatBytesRemaining = 1099511627776L;
            mdatAllocatedSize = 1099511627776L;
            state = State.IN_MDAT;
            break;
        case SEGMENT:
            state = State.BEFORE_MOOF;
            mdatFinished = true;
            break;
        }
        this.fileType = fileType;
        this.layout = layout;
        this.mdatAllocator = mdatAllocator;
        this.mdatHeaderSize = getMdatHeaderSizeForLayout(layout);
    }
    
    /**
     * A fragmented mdat is described with a 32-bit size, so 8 bytes suffice. Other layouts reserve
     * 16 bytes so the header can hold either a wide+mdat pair or a 64-bit size without changing
     * length, which allows a rewrite in place.
     */
    public static int getMdatHeaderSizeForLayout(Mp4Layout layout) {
        return layout.isFragmented()
                ? 8 : 16; // header + 8-byte length (allow for mp4 fixup)
    }

    /**
     * Sets the source of moof sequence numbers, so that several builders
     * can share one numbering.
     */
    public void setSequenceNumberAllocator(
            AtomicInteger sequenceNumberAllocator) {
        // Sequence numbers come from incrementAndGet, so builders sharing one allocator never
        // reuse a number.
        this.sequenceNumberAllocator = sequenceNumberAllocator;
    }

    /**
     * Both null and the mp4 epoch default count as having no start time.
     */
    public boolean hasStartTime() {
        return startTime != null
                && !ObjectUtil.areEqual(startTime, DEFAULT_START_TIME);
    }
    
    /**
     * Null falls back to the mp4 epoch, so after this call startTime is never null.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime != null ? startTime : DEFAULT_START_TIME;
    }
    
    public Date getStartTime() {
        return startTime;
    }

    /**
     * Set duration from a value in the given timebase
     */
    public void setDuration(double duration, long scale) {
        // Converted to milliseconds and truncated; for example, 450000 at scale 90000 gives 5000.
        this.duration = (long)(duration * 1000. / scale);
    }

    /** Only one audio track is supported; a second call replaces the first */
    public void setAudioTrackInfo(AudioStreamMetadata audioMeta,
                                  TrackIndex audioIndex)
            throws IOException {
        // The sample entry is built before any field is assigned, so an unsupported codec throws
        // IOException and leaves the previous audio settings intact.
        this.audioSampleEntry = createAudioSampleEntryBox(audioMeta);
        this.audioCodec = audioMeta.codec;
        this.audioSampleRate = audioMeta.sampleRate;
        this.audioSampleSize = audioMeta.sampleBits;
        this.audioIndex = audioIndex;
    }
    
    public void setVideoTrackInfo(VideoStreamMetadata videoMeta,
                                  TrackIndex videoIndex,
                                  Matrix matrix) throws IOException {
        // The averaging uses the duration set so far, so setDuration must come first. Otherwise
        // there is no bitrate box. Bytes times 8 times 1000 divided by ms gives bits per
        // second.
        Long localAverageVideoBitrate = getAverageBitrate(
                videoIndex.getTotalSampleSize()*8, duration); 
        // An unsupported codec throws here, before videoIndex and videoMatrix are replaced.
        this.visualSampleEntry = createVisualSampleEntryBox(
                videoMeta, localAverageVideoBitrate);
        this.videoIndex = videoIndex;
        this.videoMatrix = matrix;
    }
    
    /**
     * Returns null when no positive duration is known, and createVisualSampleEntryBox then omits
     * the btrt box. For example, 2,500,000 bytes arrive as 20,000,000 bits, and
     * 20,000,000*1000/5000 ms gives 4,000,000.
     */
    private static Long getAverageBitrate(long dataLength, long duration) {
        if (duration <= 0) return null;
        return dataLength*1000 / duration;
    }

    /**
     * Returns the subtitle track id that the contents of this subtitle stream
     * will be written to.
     */
    public long addSubtitleTrackInfo(SubtitleStreamMetadata subtitleMeta,
                                     TrackIndex subtitleIndex) {
        // Ids are BASE_SUBTITLE_TRACK_ID plus the list position, so the first subtitle gets 3.
        // createMovAtom walks the list in the same order and advances the id even for empty
        // tracks, so the returned id stays correct.
        SubtitleTrack st = new SubtitleTrack();
        st.sampleEntry = createSubtitleSampleEntryBox(subtitleMeta);
        st.index = subtitleIndex;
        long trackId = BASE_SUBTITLE_TRACK_ID + subtitleTracks.size();
        subtitleTracks.add(st);
        return trackId;
    }

    /**
     * Any custom user data for the MP4.
     */
    public void addUserBox(Box box) {
        // Boxes are placed into the moov's udta in insertion order.
        userDataBoxes.add(box);
    }
    
    public void addMdatData(ByteBuffer mdatData) {
        // The buffer is queued as given and read from its current position; only its remaining()
        // bytes count toward the queued length.
        mdatDataChunks.add(mdatData);
        mdatDataChunksLen += mdatData.remaining();
    }
    
    /**
     * Zero nio buffers adds nothing. A composite buffer contributes each of its nio views in turn,
     * so the payload keeps the ByteBuf's byte order.
     */
    public final void addMdatData(ByteBuf mdatData) {
        switch (mdatData.nioBufferCount()) {
        case 0:
            break;
        case 1:
            addMdatData(mdatData.nioBuffer()); 
            break;
        default:
            for (ByteBuffer nio : mdatData.nioBuffers()) {
                addMdatData(nio);
            }
            break;
        }
    }
    
    /**
     * Accounts for payload the caller writes itself. The bytes are accepted only while inside an
     * mdat that still has room for them, and then count against the allowance and toward
     * filePosition; otherwise false is returned and no counter changes.
     */
    public boolean addMdatDataExternal(int bytes) {
        if (state == State.IN_MDAT && mdatBytesRemaining >= bytes) {
            mdatBytesRemaining -= bytes;
            filePosition += bytes;
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Confirm that no more mdat data will be fed in.
     */
    public void mdatComplete() throws IOException {
        // With the queue drained, this lets poll close the current mdat: it rewrites or pads the
        // header, then moves on to the moov, the next moof or DONE, depending on the layout.
        this.mdatFinished = true;
    }

    /**
     * Returns the next piece of output, or null when nothing can be produced yet. The caller must
     * write results in the order returned and keep polling until the state is DONE, or until it
     * stops feeding fragments.
     */
    public ByteBuffer poll() {
        ByteBuffer result = null;
        try {
            switch (state) {
            // The next state is chosen before the ftyp is handed out. MOV_AT_END goes straight to
            // the mdat and writes the moov last, while SEGMENT never emits an ftyp.
            case BEFORE_FTYP:
                switch (layout) {
                case FRAGMENTED:
                case MOV_AT_START:
                case SPLIT:
                    this.state = State.BEFORE_MOOV;
                    break;
                case SEGMENT:
                    throw new Error("No ftyp in segment layout");
                case MOV_AT_END:
                    this.state = State.BEFORE_MDAT;
                    break;
                }
                // getMdatDataPosition may already have built the ftyp to learn its size; reusing
                // it keeps that prediction consistent with what is written.
                if (pendingFtyp == null) {
                    createFileTypeBox();
                }
                result = pendingFtyp;
                pendingFtyp = null;
                break;
            // MOV_AT_END reaches this state only after all payload, so its moov ends the file.
            // MOV_AT_START and SPLIT still owe an mdat header, and FRAGMENTED owes moofs.
            case BEFORE_MOOV:
                switch (layout) {
                case MOV_AT_START:
                case SPLIT:
                    this.state = State.BEFORE_MDAT;
                    break;
                case FRAGMENTED:
                    this.state = State.BEFORE_MOOF;
                    break;
                case SEGMENT:
                    throw new Error("No moov in segment layout");
                case MOV_AT_END:
                    this.state = State.DONE;
                    break;
                }
                // createMovAtom reads filePosition to shift offsets; at this point it excludes the
                // moov itself, which the finally block adds afterwards.
                result = createMovAtom();
                break;
            case BEFORE_MDAT:
                // With nothing queued and nothing more expected, no new mdat is opened. Fragmented
                // layouts wait for the next moof and MOV_AT_END proceeds to the moov. SPLIT emits
                // the header for payload it already wrote, sized as allocated minus remaining.
                if (mdatFinished && mdatDataChunksLen == 0) {
                    switch (layout) {
                    case FRAGMENTED:
                    case SEGMENT:
                        state = State.BEFORE_MOOF;
                        break;
                    case MOV_AT_START:
                        state = State.DONE;
                        break;
                    case SPLIT:
                        state = State.DONE;
                        long mdatDataSize = mdatAllocatedSize - mdatBytesRemaining;
                        result = createMdatHeader(mdatDataSize);
                        break;
                    case MOV_AT_END:
                        state = State.BEFORE_MOOV;
                        // The recursive call returns the moov in the same poll; its bytes are
                        // counted by that inner call.
                        return poll();
                    }
                } else {
                    // SPLIT returns here only after all payload, so pending data implies another
                    // layout.
                    assert layout != Mp4Layout.SPLIT;
                    this.state = State.IN_MDAT;
                    // The allocator sizes the new mdat from the bytes queued now. The header
                    // position is recorded so a post-fixup can later rewrite the header at that
                    // file position. A size of zero or less yields no header on this call.
                    long size = mdatAllocator.getMdatSize(mdatDataChunksLen);
                    if (size <= 0) {
                        result = null;
                    } else {
                        this.mdatBytesRemaining = size;
                        this.mdatHeaderPosition = filePosition;
                        this.mdatAllocatedSize = size;
                        result = createMdatHeader(size);
                    }
                }
                break;
            case IN_MDAT:
                // Nothing queued yet but more expected, so wait. The padding prediction is dropped
                // because the next chunk can still go into this mdat.
                if (mdatDataChunksLen == 0 && !mdatFinished) {
                    predictedMdatPadding = 0;
                    result = null;
                } else {
                    // Chunks are emitted whole, and only while all queued bytes fit the remaining
                    // allowance. For example, with 500 bytes left and 600 queued, this mdat is
                    // closed with 500 bytes of padding and the queue waits for a new mdat.
                    if (mdatDataChunksLen != 0 && mdatDataChunksLen <= mdatBytesRemaining) {
                        result = mdatDataChunks.poll();
                        mdatDataChunksLen -= result.remaining();
                        mdatBytesRemaining -= result.remaining();
                    } else {
                        predictedMdatPadding = 0;
                        // Reached with the queue empty only once data is finished. If a header
                        // position was recorded and the allocator allows it, the header is rebuilt
                        // with the bytes actually written and held for pollFixup, so no padding is
                        // emitted.
                        if (mdatDataChunksLen == 0
                                && mdatHeaderPosition != 0
                                && mdatAllocator.useMdatPostFixup()) {
                            assert fixupChunk == null;
                            assert layout == Mp4Layout.MOV_AT_END;
                            long mdatSize = mdatAllocatedSize - mdatBytesRemaining;
                            mdatBytesRemaining = 0;
                            fixupChunk = new ByteBufferAtOffset(
                                    mdatHeaderPosition, createMdatHeader(mdatSize));
                            state = State.BEFORE_MOOV;
                            return poll();
                        } else if (layout == Mp4Layout.SPLIT) {
                            // End of mdat data, continue with ftyp and moov
                            state = State.BEFORE_FTYP;
                            return poll();
                        } else {
                            // Pad out the rest of the allocated mdat space
                            int padding = (int)Math.min(MAX_PADDING_BYTES, mdatBytesRemaining);
                            mdatBytesRemaining -= padding;
                            // The state changes only once the allowance is used up; until then
                            // each poll returns another padding buffer. Unfinished data then opens
                            // a new mdat, MOV_AT_START ends the file, and otherwise the moov
                            // follows.
                            if (mdatBytesRemaining == 0) {
                                if (layout.isFragmented()) {
                                    state = State.BEFORE_MOOF;
                                } else if (!mdatFinished) {
                                    state = State.BEFORE_MDAT;
                                } else if (layout == Mp4Layout.MOV_AT_START) {
                                    state = State.DONE;
                                } else {
                                    state = State.BEFORE_MOOV;
                                }
                            }
                            if (padding > 0) {
                                mdatPadding = true;
                            }
                            // ByteBuffer.allocate zero-fills the padding. A zero-length buffer is
                            // returned when no allowance was left.
                            result = ByteBuffer.allocate(padding);
                        }
                    }
                }
                break;
            case BEFORE_MOOF:
                assert layout.isFragmented();
                // A moof is produced only for a started fragment or queued data, built from
                // whichever index is set at this moment; otherwise null is returned and the state
                // stays the same.
                if (!mdatFinished || mdatDataChunksLen > 0) {
                    state = State.BEFORE_MDAT;
                    result = createMoofBox();
                }
                break;
            }
        } finally {
            if (result != null) {
                // Recursive calls return without assigning result here, so each emitted buffer is
                // counted once, by the call that produced it.
                filePosition += result.remaining();
            }
        }
        return result;
    }
    
    /**
     * Allows mdat data for a further fragment to be added.
     */
    public void startNextFragment() {
        // Fragmented layouts idle in BEFORE_MOOF until this is called or data is queued; the next
        // mdatComplete then ends the fragment.
        mdatFinished = false;
    }
    
    /**
     * Returns the rewritten mdat header and its file position once all
     * other output is done, or null.
     */
    public ByteBufferAtOffset pollFixup() {
        // The fixup is handed out only once poll has reached DONE, so the rewritten header comes
        // after all regular output, and only once.
        if (state == State.DONE) {
            ByteBufferAtOffset result = fixupChunk;
            fixupChunk = null;
            return result;
        } else {
            // write in progress (or in preparation)
            return null;
        }
    }
    
    /**
     * Predicts the absolute file position where dataSize further payload bytes would land if
     * queued now, counting output not yet emitted. For MOV_AT_END this is the real offset, so
     * TrackIndex offsets need no later shift.
     */
    public long getMdatDataPosition(long dataSize) {
        switch (layout) {
        case FRAGMENTED:
        case MOV_AT_START:
        case SEGMENT:
            // can't do this here because we don't know the size of the moov atom,
            // which contains video/audio frame arrays and has to precede the mdats
            if (dataSize != 0 || state != State.BEFORE_FTYP) {
                throw new Error("getMdatDataPosition() cannot be used in moov at start mode");
            }
            return 0;
        case MOV_AT_END:
            switch (state) {
            case BEFORE_FTYP:
                // ftyp not emitted yet, so count its size too
                createFileTypeBox();
                return filePosition
                        + pendingFtyp.remaining()
                        + mdatHeaderSize
                        + mdatDataChunksLen;
            case BEFORE_MDAT:
                return filePosition + mdatHeaderSize + mdatDataChunksLen;
            case IN_MDAT:
                // If the queued bytes still fit but dataSize more would overflow the mdat, poll
                // will pad it and open a new one, so the prediction skips the padding and the next
                // header. For example, filePosition 1000, 500 left, 200 queued and 400 new gives
                // padding 316, so the data goes to 1516. The prediction persists until poll resets
                // it.
                if (mdatDataChunksLen <= mdatBytesRemaining
                        && dataSize + mdatDataChunksLen > mdatBytesRemaining) {
                    predictedMdatPadding = mdatBytesRemaining - mdatDataChunksLen + mdatHeaderSize;
                }
                return filePosition + predictedMdatPadding + mdatDataChunksLen;
            default:
                throw new Error("Cannot compute MDat data position while in state " + state);
            }
        case SPLIT:
            // SPLIT writes payload first, so positions are relative to the payload stream, and
            // createMovAtom later shifts the chunk offsets past ftyp, moov and header.
            return filePosition + mdatDataChunksLen;
        default:
            throw new Error("Unknown layout " + layout);
        }
    }
    
    public long getFilePosition() {
        return filePosition;
    }
    
    /**
     * Builds the ftyp once and keeps it serialized in pendingFtyp until poll hands it out;
     * repeated calls reuse the same buffer.
     */
    private void createFileTypeBox() {
        FileTypeBox ftb;
        if (pendingFtyp == null) {
            switch (fileType) {
            case MP4:
                ftb = new FileTypeBox("mp42", 1,
                                      CollectionUtil.list("isom", "3gp4", "3gp5"));
                break;
            case MOV:
                ftb = new FileTypeBox("qt  ", 1, CollectionUtil.list("qt  "));
                ftb.setMinorVersion(0x0000_0200);
                break;
            default:
                throw new Error("Unsupported file type: " + fileType);
            }
            this.pendingFtyp = bufferizeBox(ftb);
        }
    }
    
    /**
     * Builds and serializes the whole moov. Track boxes are built one at a time because each
     * reloads the shared timestamp cache before its sample table reads it.
     */
    private ByteBuffer createMovAtom() {
        MovieBox moov = new MovieBox();
        try {
            MovieHeaderBox mvhd = createMovieHeaderBox();
            moov.addBox(mvhd);

            // FRAGMENTED declares tracks even without samples, because their samples arrive later
            // in moofs; other layouts omit empty tracks.
            this.hasVideo = videoIndex != null &&
                    (layout == Mp4Layout.FRAGMENTED ||
                     videoIndex.getSampleCount() > 0);
            this.hasAudio = audioIndex != null &&
                    (layout == Mp4Layout.FRAGMENTED ||
                     audioIndex.getSampleCount() > 0);

            if (hasVideo) {
                moov.addBox(createVideoTrackBox(VIDEO_TRACK_ID));
            }
            if (hasAudio) {
                moov.addBox(createAudioTrackBox(AUDIO_TRACK_ID));
            }
            int trackId = BASE_SUBTITLE_TRACK_ID;
            for (SubtitleTrack st : subtitleTracks) {
                if (st.index.getSampleCount() > 0) {
                    moov.addBox(createSubtitleTrackBox(trackId, st));
                }
                trackId++;
            }
            
            // The next free id is one above the highest id in use; with no tracks the largest
            // 32-bit value is used.
            long nextTrackId =
                    moov.getBoxes(TrackBox.class).stream()
                    .mapToLong((TrackBox tb) ->
                               tb.getTrackHeaderBox().getTrackId() + 1)
                    .max()
                    .orElse(4294967295L);
            mvhd.setNextTrackId(nextTrackId);
            
            if (userDataBoxes.size() > 0) {
                moov.addBox(createUserDataBox());
            }
            
            // All boxes that carry offsets are in place, and the offset values do not change the
            // moov's size, so getSize is final. MOV_AT_START shifts the payload-relative offsets
            // past ftyp, moov and mdat header, for example by 28 + 5000 + 16 = 5044.
            switch (layout) {
            case MOV_AT_START:
                // Move the mdata down
                adjustOffsets(filePosition + moov.getSize() + mdatHeaderSize);
                break;
            case FRAGMENTED:
                moov.addBox(createMvexBox());
                break;
            // filePosition counts the payload plus the ftyp just emitted, so subtracting the
            // payload size recovers the ftyp size. Offsets are shifted as though ftyp, moov and
            // header came before the payload.
            case SPLIT: {
                // ${ftyp?}${moov}${head of mdat}
                long mdatDataSize = mdatAllocatedSize - mdatBytesRemaining;
                long ftypSize = filePosition - mdatDataSize;
                adjustOffsets(ftypSize + moov.getSize() + mdatHeaderSize);
                break;
            }
            }
        } finally {
            // Runs even when building throws, so the sample entries, subtitle tracks and pending
            // offsets are released either way. FRAGMENTED keeps its indexes because later moofs
            // read them.
            if (layout != Mp4Layout.FRAGMENTED) {
                // no reuse of muxer, so free index resources once we
                // are done with them
                videoIndex = null;
                audioIndex = null;
            }
            visualSampleEntry = null;
            audioSampleEntry = null;
            subtitleTracks.clear();
            absoluteOffsets.clear();
        }
        return bufferizeBox(moov);
    }
    
    /**
     * Serializes into a heap buffer of exactly the box size, read from position 0; sizes above
     * Integer.MAX_VALUE cannot survive the int cast. Writing to memory is not expected to fail, so
     * an IOException becomes an Error.
     */
    private ByteBuffer bufferizeBox(Box box) {
        int boxSize = (int)box.getSize();
        ByteBuffer bb = ByteBuffer.allocate(boxSize);
        ByteBufferByteChannel bbbc = new ByteBufferByteChannel(bb);
        try {
            box.getBox(bbbc);
        } catch (IOException e) {
            throw new Error("Unexpected IO error bufferizing box", e);
        }
        // Caller will read this from position 0
        bb.position(0);
        return bb;
    }

    /** Format an mdat header for the given payload size.
     */
    private ByteBuffer createMdatHeader(long mdatDataSize) {
        // Three forms. Fragmented layouts get a plain 8-byte header, and MOV with a size within 31
        // bits gets an 8-byte wide box followed by an 8-byte mdat header. Anything else gets a
        // 64-bit largesize header. For example, 1000 bytes of MOV payload gives wide(8) then an
        // mdat of size 1008.
        ByteBuffer buffer = ByteBuffer.allocate(mdatHeaderSize);
        long boxSize = mdatDataSize + mdatHeaderSize;
        if (layout.isFragmented()) {
            assert boxSize <= 0x7fffffffL;
            IsoTypeWriter.writeUInt32(buffer, boxSize);
            buffer.put(IsoFile.fourCCtoBytes("mdat"));
        } else if (boxSize <= 0x7fffffffL && fileType == FileType.MOV) {
            IsoTypeWriter.writeUInt32(buffer, 8L);
            buffer.put(IsoFile.fourCCtoBytes("wide"));
            IsoTypeWriter.writeUInt32(buffer, boxSize - 8);
            buffer.put(IsoFile.fourCCtoBytes("mdat"));
        } else {
            IsoTypeWriter.writeUInt32(buffer, 1);
            buffer.put(IsoFile.fourCCtoBytes("mdat"));
            IsoTypeWriter.writeUInt64(buffer, boxSize);
        }
        // Caller will read this from position 0
        buffer.position(0);
        // Every call, including a post-fixup rewrite and SPLIT's late header, counts toward
        // wasPerfectMdatFit.
        mdatCount++;
        return buffer;
    }
    
    /** Parse the payload length out of a 16-byte mdat header as written
     * by createMdatHeader.
     */
    public static long parseMdatLengthFromHeader(ByteBuffer mdatHeader) {
        // A first size of 8 means a wide box, so the type is skipped and the 32-bit mdat size
        // read; a size of 1 means largesize, so the type is skipped and 64 bits read. For example,
        // a wide header for 1000 bytes yields 1008 - 8 = 1000. Any other first value returns 0,
        // and the buffer's position is advanced either way.
        assert mdatHeader.remaining() == 16;
        long len1 = IsoTypeReader.readUInt32(mdatHeader);
        if (len1 == 8) {
            mdatHeader.position(mdatHeader.position() + 4);
            long mdatBoxLen = IsoTypeReader.readUInt32(mdatHeader);
            return mdatBoxLen - 8;
        } else if (len1 == 1) {
            mdatHeader.position(mdatHeader.position() + 4);
            long mdatBoxLen = IsoTypeReader.readUInt64(mdatHeader);
            return mdatBoxLen - 16;
        } else {
            return 0;
        }
    }
    
    /**
     * True only when a single header was created and no padding bytes were written, meaning the
     * allocated size matched the payload exactly.
     */
    public boolean wasPerfectMdatFit() {
        return mdatCount == 1 && !mdatPadding;
    }
    
    /**
     * The payload start of the most recent mdat, or 0 when that position does not fit an int.
     */
    public int getMdatContentOffset() {
        long offset = mdatHeaderPosition + mdatHeaderSize;
        return (offset < 0x7fffffff)
                ? (int)(mdatHeaderPosition + mdatHeaderSize)
                : 0;
    }

    /**
     * Adds delta to every pending offset array in place, then forgets the arrays so the same
     * offsets cannot be shifted twice.
     */
    private void adjustOffsets(long delta) {
        for (long[] offsets : absoluteOffsets) {
            for (int i = 0, count = offsets.length; i < count; i++) {
                offsets[i] += delta;
            }
        }
        absoluteOffsets.clear();
    }
    
    private UserDataBox createUserDataBox() {
        UserDataBox box = new UserDataBox();
        for (Box ub : userDataBoxes) {
            box.addBox(ub);
        }
        userDataBoxes.clear();
        return box;
    }
    
    private MovieHeaderBox createMovieHeaderBox() {
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setCreationTime(startTime);
        mvhd.setModificationTime(startTime);
        mvhd.setNextTrackId(VIDEO_TRACK_ID);  // Not known yet
        mvhd.setTimescale(MOVIE_TIMEBASE);
        mvhd.setDuration(duration);
        return mvhd;
    }

    /**
     * The analysis must run before the media box, because analyseIndex loads the shared cache that
     * the sample table then reads.
     */
    private TrackBox createVideoTrackBox(int trackId) {
        TrackBox trak = new TrackBox();
        int trackTimescale = VIDEO_TIMEBASE;
        TrackHeaderBox tkhd = createVideoTrackHeaderBox(trackId);
        IndexTsAnalysis indexAnalysis =
                analyzeVideoIndex(videoIndex, trackTimescale);
        EditBox edts = createEditBox(indexAnalysis);
        MediaBox mdia = createVideoMediaBox(trackTimescale, indexAnalysis);
        if (!layout.isFragmented()) {
            // don't reuse resources
            videoIndex = null;
            decodeTimeStampsCache = null;
        }
        trak.addBox(tkhd);
        trak.addBox(edts);
        trak.addBox(mdia);
        return trak;
    }
    
    private TrackBox createAudioTrackBox(int trackId) {
        TrackBox trak = new TrackBox();
        // Audio uses its sample rate as timescale, one tick per sample frame, which is what lets
        // createSampleTableBox use fixed-size sub-samples.
        int trackTimescale = audioSampleRate;
        TrackHeaderBox tkhd = createAudioTrackHeaderBox(trackId);
        IndexTsAnalysis indexAnalysis = 
                analyzeAudioIndex(audioIndex, trackTimescale);
        EditBox edts = createEditBox(indexAnalysis);
        MediaBox mdia = createAudioMediaBox(trackTimescale, indexAnalysis);
        if (!layout.isFragmented()) {
            // don't reuse resources
            audioIndex = null;
        }
        trak.addBox(tkhd);
        trak.addBox(edts);
        trak.addBox(mdia);
        return trak;
    }
    
    private TrackBox createSubtitleTrackBox(int trackId, SubtitleTrack st) {
        TrackBox trak = new TrackBox();
        int trackTimescale = SUBTITLE_TIMEBASE;
        TrackHeaderBox tkhd = createSubtitleTrackHeaderBox(trackId);
        IndexTsAnalysis indexAnalysis = 
                analyzeSubtitleIndex(st.index, trackTimescale);
        EditBox edts = createEditBox(indexAnalysis);
        MediaBox mdia = createSubtitleMediaBox(trackTimescale, st, indexAnalysis);
        st.index = null; // no reuse
        trak.addBox(tkhd);
        trak.addBox(edts);
        trak.addBox(mdia);
        return trak;
    }
    
    /**
     * All default flags are zero here; each moof's tfhd and trun set the real values.
     */
    private TrackExtendsBox createTrexBox(int trackId) {
        TrackExtendsBox trex = new TrackExtendsBox();
        trex.setTrackId(trackId);
        trex.setDefaultSampleDescriptionIndex(1L);
        trex.setDefaultSampleFlags(new SampleFlags());
        return trex;
    }
    
    /**
     * mehd carries the overall duration in movie ticks, and one trex is added per track declared
     * in the moov.
     */
    private MovieExtendsBox createMvexBox() {
        MovieExtendsHeaderBox mehd = new MovieExtendsHeaderBox();
        mehd.setFragmentDuration(duration);
        MovieExtendsBox mvex = new MovieExtendsBox();
        mvex.addBox(mehd);
        if (hasVideo) {
            mvex.addBox(createTrexBox(VIDEO_TRACK_ID));
        }
        if (hasAudio) {
            mvex.addBox(createTrexBox(AUDIO_TRACK_ID));
        }
        return mvex;
    }
    
    /**
     * With default-base-is-moof, the data offsets in this fragment's runs count from the moof
     * start, matching the value createMoofBoxForTrack sets.
     */
    private TrackFragmentHeaderBox createTrackFragmentHeader(int trackIndex) {
        TrackFragmentHeaderBox tfhd = new TrackFragmentHeaderBox();
        tfhd.setTrackId(trackIndex);
        tfhd.setDefaultBaseIsMoof(true);
        tfhd.setDefaultSampleFlags(new SampleFlags());
        return tfhd;
    }
    
    /**
     * Takes the first cached decode time, so loadTimestampsCache must already have run for this
     * fragment's index.
     */
    private TrackFragmentBaseMediaDecodeTimeBox createTrackFragmentBaseMediaDecodeTimeBox() {
        TrackFragmentBaseMediaDecodeTimeBox tfdt = new TrackFragmentBaseMediaDecodeTimeBox();
        tfdt.setVersion(1);  // need 64 bit
        tfdt.setBaseMediaDecodeTime(Math.max(0, decodeTimeStampsCache[0]));
        return tfdt;
    }
    
    /**
     * Returns shared instances, so callers must not modify the result.
     */
    private SampleFlags mkSampleFlags(boolean isSyncPoint) {
        return isSyncPoint ? SYNCPOINT_SAMPLE_FLAGS : NON_SYNCPOINT_SAMPLE_FLAGS;
    }
    
    /**
     * Picks the most compact encoding. A constant size goes to tfhd's default and per-sample sizes
     * appear only when lengths differ. Flags go to tfhd when all samples are sync, to first-sample
     * flags when only sample 0 is sync, and into each entry otherwise.
     */
    private TrackRunBox createTrackRunBox(TrackFragmentHeaderBox hdr,
                                          TrackIndex trackIndex,
                                          int timebase,
                                          boolean hasUnorderedDisplayTimestamps) {

        // -1 marks variable sizes. The scan starts at sample 0, so at least one sample is
        // required, which createMoofBox ensures.
        long constSampleSize = trackIndex.getSampleLength(0);
        boolean allSync = trackIndex.getSampleIsSyncPoint(0);
        boolean firstSync = trackIndex.getSampleIsSyncPoint(0);
        for (int i = 1; i < trackIndex.getSampleCount(); i++) {
            boolean isSync = trackIndex.getSampleIsSyncPoint(i);
            if (constSampleSize != -1
                    && trackIndex.getSampleLength(i) != constSampleSize) {
                constSampleSize = -1;
            }
            if (allSync && !isSync) {
                allSync = false;
            }
            // firstSync stays true only if sample 0 is sync and no later sample is.
            if (firstSync && isSync) {
                firstSync = false;
            }
        }
        TrackRunBox trun = new TrackRunBox();
        trun.setVersion(1);
        trun.setDataOffsetPresent(true);
        trun.setSampleDurationPresent(true);
        trun.setSampleCompositionTimeOffsetPresent(hasUnorderedDisplayTimestamps);
        if (constSampleSize == -1) {
            trun.setSampleSizePresent(true);
        } else {
            hdr.setDefaultSampleSize(constSampleSize);
        }
        if (allSync) {
            hdr.setDefaultSampleFlags(mkSampleFlags(true));
        } else if (firstSync) {
            hdr.setDefaultSampleFlags(mkSampleFlags(false));
            trun.setFirstSampleFlags(mkSampleFlags(true));
        } else {
            trun.setSampleFlagsPresent(true);
        }
        List<TrackRunBox.Entry> entries = new ArrayList<>(trackIndex.getSampleCount());
        long sampleDuration = 1;
        for (int i = 0; i < trackIndex.getSampleCount(); i++) {
            SampleFlags frameSampleFlags =
                    mkSampleFlags(trackIndex.getSampleIsSyncPoint(i));
            int sampleCompositionTimeOffset = 0; 
            long dts = decodeTimeStampsCache[i];
            if (hasUnorderedDisplayTimestamps) {
                long pts = trackIndex.getSampleDisplayPts(i, timebase);
                // The composition offset is display time minus decode time, clamped by
                // getCtsOffset.
                sampleCompositionTimeOffset = getCtsOffset(pts, dts);
            }
            // Each duration is the gap to the next decode time, which is why fragment caches hold
            // one terminal entry. For example, times 0, 3000 and 6000 with terminal 9000 give
            // three durations of 3000.
            sampleDuration = decodeTimeStampsCache[i + 1] - dts;
            entries.add(new TrackRunBox.Entry(sampleDuration,
                                              trackIndex.getSampleLength(i),
                                              frameSampleFlags,
                                              sampleCompositionTimeOffset));
        }
        trun.setEntries(entries);
        return trun;
    }

    /**
     * Uses display timestamps, clamped at 0, as decode times, then repairs any decreases or
     * repeats so the values strictly increase. Only decreases are reported, as a sign that display
     * order differs from storage order; repeats alone are repaired without asking for a ctts.
     */
    private boolean loadTimestampsCache(TrackIndex trackIndex,
                                        int timebase,
                                        boolean includeTerminalEntry) {
        boolean outOfOrder = false;
        boolean duplicates = false;
        int sampleCount = trackIndex.getSampleCount() +
                (includeTerminalEntry ? 1 : 0);
        // The array is reused when it is large enough, so entries beyond sampleCount can hold
        // values from an earlier track.
        if (decodeTimeStampsCache == null ||
                sampleCount > decodeTimeStampsCache.length) {
            this.decodeTimeStampsCache = new long[sampleCount];
        }
        long previousDts = -1;
        for (int i = 0; i < sampleCount; i++) {
            long dts = Math.max(0, trackIndex.getSampleDisplayPts(i, timebase));
            if (dts < previousDts) {
                outOfOrder = true;
            } else if (dts == previousDts) {
                duplicates = true;
            }
            decodeTimeStampsCache[i] = dts;
            previousDts = dts;
        }
        if (outOfOrder || duplicates) {
            fixDecodeTimestamps(decodeTimeStampsCache, sampleCount);
        }
        return outOfOrder;
    }

    /**
     * Adjust decode timestamps in place so that they are strictly increasing.
     */
    protected static void fixDecodeTimestamps(long[] decodeTimes, int sampleCount) {
        // Index 0 is never moved. When entry i is not above its predecessor, the earlier entries
        // at or above it are respaced one tick apart from the last smaller entry, and entry i is
        // raised if needed. For example, 0, 30, 20, 40 becomes 0, 1, 20, 40, and 5, 3 becomes 5,
        // 6.
        for (int i = 0; i < sampleCount; i++) {
            long d = decodeTimes[i];
            if (i > 0 && decodeTimes[i-1] >= d) {
                // Walk back to the last earlier entry below d and respace
                // the entries after it one tick apart
                int fixIndex = i;
                // The walk stops at index 1, so entry 0 remains the base even when it is not below
                // d.
                while (fixIndex > 1 && decodeTimes[fixIndex-1] >= d) {
                    fixIndex--;
                }
                long prev = decodeTimes[fixIndex-1];
                for (int j = fixIndex; j < i; j++) {
                    decodeTimes[j] = ++prev;
                }
                // d is kept if it already lies above the respaced run; otherwise it goes one tick
                // after it.
                d = Math.max(prev + 1, d);
            }
            decodeTimes[i] = d;
        }
    }

    /**
     * A fragment carries one track only. Video takes precedence, and null is returned when neither
     * index has samples.
     */
    private ByteBuffer createMoofBox() {
        if (videoIndex != null && videoIndex.getSampleCount() > 0) {
            assert audioIndex == null || audioIndex.getSampleCount() == 0
                    : "can't mix audio and video fragments";
            return createMoofBoxForTrack(videoIndex, VIDEO_TRACK_ID, VIDEO_TIMEBASE);

        } else if (audioIndex != null && audioIndex.getSampleCount() > 0) {
            assert videoIndex == null || videoIndex.getSampleCount() == 0
                    : "can't mix audio and video fragments";
            return createMoofBoxForTrack(audioIndex, AUDIO_TRACK_ID, audioSampleRate);
        } else {
            return null;
        }
    }

    /**
     * Loads the cache with a terminal entry for the durations, takes the next sequence number,
     * then assembles mfhd and a traf holding tfhd, tfdt and trun.
     */
    private ByteBuffer createMoofBoxForTrack(TrackIndex index, int trackId,
                                             int trackTimebase) {
        boolean hasUnorderedDisplayTimestamps =
                loadTimestampsCache(index, trackTimebase, true);
        MovieFragmentBox moof = new MovieFragmentBox();
        MovieFragmentHeaderBox mfhd = new MovieFragmentHeaderBox();
        // A fresh allocator gives 1 for the first moof.
        mfhd.setSequenceNumber(sequenceNumberAllocator.incrementAndGet());
        moof.addBox(mfhd);
        TrackFragmentBox traf = new TrackFragmentBox();
        TrackFragmentHeaderBox hdr = createTrackFragmentHeader(trackId);
        traf.addBox(hdr);
        traf.addBox(createTrackFragmentBaseMediaDecodeTimeBox());
        TrackRunBox trun =
                createTrackRunBox(hdr, index, trackTimebase,
                                  hasUnorderedDisplayTimestamps);
        traf.addBox(trun);
        moof.addBox(traf);
        // Set after all boxes are added, so moof.getSize() is final. The payload follows the moof
        // and the 8-byte fragment mdat header, so a 600-byte moof gives offset 608.
        trun.setDataOffset((int) (moof.getSize() + mdatHeaderSize));
        return bufferizeBox(moof);
    }

    /**
     * Per-track timing adjustments; every field stays zero for fragmented layouts, empty tracks
     * and tracks whose first sample is at time 0.
     */
    private static class IndexTsAnalysis {
        /** Whether a ctts box is needed (display order differs from
         * decode order) */
        boolean useCtts;

        /** Empty edit before the first sample, in movie timebase */
        long trackEditBoxPaddingMovieTicks;

        /** Adjustment to the media duration, in track timebase */
        long trackMediaDurationAdjustment;

        /** Offset added to sample timestamps, in track timebase */
        long sampleTimeOffset;
        
        @Override
        public String toString() {
            return "IndexTsAnalysis [useCtts=" + useCtts
                    + ", trackEditBoxPaddingMovieTicks="
                    + trackEditBoxPaddingMovieTicks
                    + ", trackMediaDurationAdjustment="
                    + trackMediaDurationAdjustment
                    + ", sampleTimeOffset=" + sampleTimeOffset + "]";
        }
    }

    /**
     * Audio never gets a ctts and its start delay is kept exact.
     */
    private IndexTsAnalysis analyzeAudioIndex(TrackIndex index, int timebase) {
        return analyseIndex(index, timebase,
                            false /* allowOutOfOrder */,
                            false /* allowNoDisplayFrames */,
                            0 /* startTimeDecrement */);
    }

    /**
     * Subtitles shorten the empty edit by one movie tick and lengthen the media duration by the
     * same amount.
     */
    private IndexTsAnalysis analyzeSubtitleIndex(TrackIndex index, int timebase) {
        return analyseIndex(index, timebase,
                            false /* allowOutOfOrder */,
                            false /* allowNoDisplayFrames */,
                            1 /* startTimeDecrement */);
    }

    /**
     * Only video may get a ctts when its timestamps decrease.
     */
    private IndexTsAnalysis analyzeVideoIndex(TrackIndex index, int timebase) {
        return analyseIndex(index, timebase,
                            true /* allowOutOfOrder */,
                            true /* allowNoDisplayFrames */,
                            0 /* startTimeDecrement */);
    }
    
    /**
     * A track whose first sample lies after 0 gets an empty edit of that delay in movie ticks, a
     * matching cut to its media duration and a shift that moves its samples to start at 0. For
     * example, video starting at 9000 at 90000 gives 100 ms, -9000 and -9000, and a subtitle at
     * 2500 ms gives 2499, -2499 and -2500.
     */
    private IndexTsAnalysis analyseIndex(TrackIndex index, int timebase,
                                         boolean allowOutOfOrder,
                                         boolean allowNoDisplayFrames,
                                         int startTimeDecrement)
    {
        IndexTsAnalysis result = new IndexTsAnalysis();
        boolean outOfOrder = loadTimestampsCache(index, timebase,
                                                 false /* don't create last entry */);
        if (!layout.isFragmented() && index.getSampleCount() > 0) {
            if (allowOutOfOrder && outOfOrder) {
                // Display order differs from decode order: needs a ctts box
                result.useCtts = true;
            }
            
            // A track starting later than the movie gets an empty edit
            // in front and its samples shifted to start at zero
            long firstFrameTime = decodeTimeStampsCache[0];
            
            if (firstFrameTime > 0) {
                result.trackEditBoxPaddingMovieTicks =
                        Math.max(0, firstFrameTime * MOVIE_TIMEBASE / timebase
                                         - startTimeDecrement);
                result.trackMediaDurationAdjustment =
                        Math.min(0, -firstFrameTime + (startTimeDecrement * timebase /
                                                            MOVIE_TIMEBASE));
                result.sampleTimeOffset = -firstFrameTime;
            }
        }
        return result;
    }

    /**
     * Width and height come from the visual sample entry, so this must run before createMovAtom
     * releases that entry.
     */
    private TrackHeaderBox createVideoTrackHeaderBox(int trackId) {
        TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
        if (videoMatrix != null) {
            tkhd.setMatrix(videoMatrix);
        }
        tkhd.setWidth(visualSampleEntry.getWidth());
        tkhd.setHeight(visualSampleEntry.getHeight());
        return tkhd;
    }

    private TrackHeaderBox createAudioTrackHeaderBox(int trackId) {
        TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
        // Audio and subtitle tracks share alternate group 1.
        tkhd.setAlternateGroup(1);
        tkhd.setVolume(1.0f);
        return tkhd;
    }

    private TrackHeaderBox createSubtitleTrackHeaderBox(int trackId) {
        TrackHeaderBox tkhd = createGenericTrackHeaderBox(trackId);
        tkhd.setAlternateGroup(1);
        return tkhd;
    }
    
    /**
     * Every track header carries the full movie duration in movie ticks, whatever the track's own
     * start delay.
     */
    private TrackHeaderBox createGenericTrackHeaderBox(int trackId) {
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setEnabled(true);
        tkhd.setInMovie(true);
        tkhd.setCreationTime(startTime);
        tkhd.setModificationTime(startTime);
        tkhd.setTrackId(trackId);
        tkhd.setDuration(duration);
        return tkhd;
    }
    
    /**
     * No padding gives one edit over the whole movie from media time 0. Padding below the duration
     * gives an empty edit (media time -1) followed by the rest from media time 0, for example 100
     * and 4900 in a 5000 ms movie. Padding at or past the duration gives a single empty edit.
     */
    private EditBox createEditBox(IndexTsAnalysis indexAnalysis) {
        EditBox edts = new EditBox();
        EditListBox elst = new EditListBox();
        if (indexAnalysis.trackEditBoxPaddingMovieTicks >= duration) {
            // Track starts after the movie ends: a single empty edit
            EditListBox.Entry elstEntry = new EditListBox.Entry(elst, duration, -1, 1.0);
            elst.setEntries(CollectionUtil.list(elstEntry));
        } else if (indexAnalysis.trackEditBoxPaddingMovieTicks > 0) {
            EditListBox.Entry elstPadEntry = new EditListBox.Entry(
                    elst, indexAnalysis.trackEditBoxPaddingMovieTicks, -1, 1.0);
            EditListBox.Entry elstEntry = new EditListBox.Entry(
                    elst, duration - indexAnalysis.trackEditBoxPaddingMovieTicks, 0, 1.0);
            elst.setEntries(CollectionUtil.list(elstPadEntry, elstEntry));
        } else {
            EditListBox.Entry elstEntry = new EditListBox.Entry(elst, duration, 0, 1.0);
            elst.setEntries(CollectionUtil.list(elstEntry));
        }
        // Version 1 writes 64-bit fields and is chosen when any media time or duration does not
        // fit the 32-bit form.
        for (EditListBox.Entry e : elst.getEntries()) {
            if (e.getMediaTime() != (int) e.getMediaTime() ||
                    e.getSegmentDuration() != (int) e.getSegmentDuration() ||
                    e.getSegmentDuration() > 0x7fffffffL) {
                elst.setVersion(1);
                break;
            }
        }
        edts.addBox(elst);
        return edts;
    }

    private MediaBox createVideoMediaBox(int trackTimescale, IndexTsAnalysis indexAnalysis) {
        MediaBox mdia = new MediaBox();
        mdia.addBox(createMediaHeaderBox(trackTimescale, videoIndex, indexAnalysis));
        mdia.addBox(createHandlerBox("mhlr", "vide", "VideoHandler"));
        mdia.addBox(createVideoMediaInformationBox(trackTimescale, indexAnalysis));
        return mdia;
    }
    
    private MediaBox createAudioMediaBox(int trackTimescale, IndexTsAnalysis indexAnalysis) {
        MediaBox mdia = new MediaBox();
        mdia.addBox(createMediaHeaderBox(trackTimescale, audioIndex, indexAnalysis));
        mdia.addBox(createHandlerBox("mhlr", "soun", "SoundHandler"));
        mdia.addBox(createAudioMediaInformationBox(trackTimescale, indexAnalysis));
        return mdia;
    }
    
    private MediaBox createSubtitleMediaBox(int trackTimescale, SubtitleTrack st,
                                            IndexTsAnalysis indexAnalysis) {
        MediaBox mdia = new MediaBox();
        mdia.addBox(createMediaHeaderBox(trackTimescale, st.index, indexAnalysis));
        mdia.addBox(createHandlerBox("mhlr", "sbtl", "SubtitleHandler"));
        mdia.addBox(createSubtitleMediaInformationBox(trackTimescale, st, indexAnalysis));
        return mdia;
    }
    
    /**
     * The movie duration is converted to the track timescale and the non-positive start adjustment
     * added. For example, 5000 ms at 90000 gives 450000, and a 9000-tick late start makes it
     * 441000.
     */
    private MediaHeaderBox createMediaHeaderBox(int trackTimescale, TrackIndex trackIndex,
                                                IndexTsAnalysis indexAnalysis) {
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setCreationTime(startTime);
        mdhd.setModificationTime(startTime);
        mdhd.setTimescale(trackTimescale);
        
        if (fileType == FileType.MOV) {
            mdhd.setLanguage("```"); // mov=undefined
        }
        long mediaDuration = (trackTimescale * duration)/MOVIE_TIMEBASE;
        mediaDuration += indexAnalysis.trackMediaDurationAdjustment;
        mdhd.setDuration(mediaDuration);
        return mdhd;
    }
    
    private MyHandlerBox createHandlerBox(String componentType, String handlerType,
                                          String handlerName) {
        MyHandlerBox hdlr = new MyHandlerBox();
        if (fileType == FileType.MOV) {
            hdlr.setComponentType(componentType);
        }
        hdlr.setHandlerType(handlerType);
        hdlr.setName(handlerName, fileType == FileType.MP4);
        return hdlr;
    }
    
    /**
     * Contents are vmhd, a data handler, a dinf pointing to this file and the sample table, in
     * that order.
     */
    private MediaInformationBox createVideoMediaInformationBox(int trackTimescale,
                                                               IndexTsAnalysis indexAnalysis) {
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(new VideoMediaHeaderBox());
        minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
        minf.addBox(createDataInformationBox());
        minf.addBox(createSampleTableBox(createVideoSampleDescriptionBox(),
                                         trackTimescale,
                                         TrackType.VIDEO,
                                         videoIndex, indexAnalysis));
        return minf;
    }
    
    private MediaInformationBox createAudioMediaInformationBox(int trackTimescale,
                                                               IndexTsAnalysis indexAnalysis) {
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(new SoundMediaHeaderBox());
        minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
        minf.addBox(createDataInformationBox());
        minf.addBox(createSampleTableBox(createAudioSampleDescriptionBox(),
                                         trackTimescale,
                                         TrackType.AUDIO,
                                         audioIndex, indexAnalysis));
        return minf;
    }
    
    private MediaInformationBox createSubtitleMediaInformationBox(int trackTimescale,
                                                                  SubtitleTrack st,
                                                                  IndexTsAnalysis indexAnalysis) {
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(new NullMediaHeaderBox());
        minf.addBox(createHandlerBox("dhlr", "url ", "DataHandler"));
        minf.addBox(createDataInformationBox());
        minf.addBox(createSampleTableBox(createSubtitleSampleDescriptionBox(st),
                                         trackTimescale,
                                         TrackType.SUBTITLE,
                                         st.index,
                                         indexAnalysis));
        return minf;
    }
    
    private DataInformationBox createDataInformationBox() {
        DataInformationBox dinf = new DataInformationBox();
        dinf.addBox(createDataReferenceBox());
        return dinf;
    }
    
    private DataReferenceBox createDataReferenceBox() {
        DataReferenceBox dref = new DataReferenceBox();
        DataEntryUrlBox urlBox = new DataEntryUrlBox();
        // Flag 1 marks the media data as lying in the same file, so no URL string follows.
        urlBox.setFlags(1);
        dref.addBox(urlBox);
        return dref;
    }
    
    /**
     * Sample tables are filled only for non-fragmented layouts; a fragmented moov gets empty
     * tables and an empty offset box. The offset array is registered in absoluteOffsets so
     * createMovAtom can shift it afterwards.
     */
    private SampleTableBox createSampleTableBox(SampleDescriptionBox stsd,
                                                int timescale,
                                                TrackType trackType,
                                                TrackIndex index,
                                                IndexTsAnalysis indexAnalysis) {
        SampleTableBox stbl = new SampleTableBox();
        SampleToChunkBox stsc = new SampleToChunkBox();  // Tells which chunk contains which sample
        TimeToSampleBox stts = new TimeToSampleBox();
        SyncSampleBox stss = (trackType == TrackType.VIDEO) ? new SyncSampleBox() : null;
        SampleSizeBoxFixed stsz = new SampleSizeBoxFixed();
        CompositionTimeToSample ctts = indexAnalysis.useCtts
                ? new CompositionTimeToSample() : null;
        // Combinable audio is indexed as fixed-size sub-samples of one
        // sample frame across all channels
        int subsampleSize = (trackType == TrackType.AUDIO &&
                                     audioCodec.canCombineSamplesWhenSendingToLibAvCodec() &&
                                     timescale == audioSampleRate)
                ? (audioSampleSize / Byte.SIZE) * audioSampleEntry.getChannelCount()
                : 0;

        // One slot per source sample covers both paths. With sub-samples (16-bit stereo gives
        // (16/8)*2 = 4 bytes each), each packet becomes one chunk and dropped packets leave the
        // buffer short, which toArray trims.
        ChunkOffsetBuffer chunkOffsets = new ChunkOffsetBuffer(index.getSampleCount());
        if (!layout.isFragmented()) {
            fillSampleIndexBoxes(stsc, stts, ctts, stss, stsz, chunkOffsets,
                                 index, timescale, subsampleSize,
                                 indexAnalysis.sampleTimeOffset,
                                 trackType.toString());
        }

        // Initialise a 32-bit offset box to save 4 bytes per sample if
        // this is possible
        Object chunkOffsetBox;
        long[] chunkOffsetArray = chunkOffsets.toArray();
        absoluteOffsets.add(chunkOffsetArray);
        // The box type is chosen from the last offset, on the precondition that offsets increase;
        // at 2^32 or above the 64-bit box is needed. Field.set stores this very array, so a later
        // adjustOffsets changes what that box writes.
        if (chunkOffsetArray.length > 0 &&
                chunkOffsetArray[chunkOffsetArray.length-1] >= 0x100000000L) {
            ChunkOffset64BitBox stco = new ChunkOffset64BitBox();
            try {
                ChunkOffset64BitBox_chunkOffsets.set(stco, chunkOffsetArray);
                chunkOffsetBox = stco;
            } catch (Throwable t) {
                throw new Error(t);
            }
        } else {
            StaticChunkOffsetBox stco = new StaticChunkOffsetBox();
            stco.setChunkOffsets(chunkOffsetArray);
            chunkOffsetBox = stco;
        }

        // Children are added as stsd, stts, optional ctts, optional stss, stsc, stsz and then the
        // chunk offsets.
        stbl.addBox(stsd);
        stbl.addBox(stts);
        if (ctts != null) {
            stbl.addBox(ctts);
        }
        if (stss != null && stss.getSampleNumber() != null) {
            // Omitted when every sample is a sync point
            stbl.addBox(stss);
        }
        stbl.addBox(stsc);
        stbl.addBox(stsz);
        stbl.addBox((Box) chunkOffsetBox);
        return stbl;
    }
    
    /**
     * A fixed-capacity offset list; adding beyond the capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    private class ChunkOffsetBuffer {
        private long[] offsets;
        private int chunkCount;
        
        public ChunkOffsetBuffer(int capacity) {
            this.offsets = new long[capacity];
        }
        
        /**
         * Returns the backing array itself when it is full, otherwise a trimmed copy.
         */
        public long[] toArray() {
            return chunkCount == offsets.length
                    ? offsets
                    : Arrays.copyOf(offsets, chunkCount);
        }
        
        public void addChunk(long offset) {
            offsets[chunkCount++] = offset;
        }
        
        /**
         * The 1-based number the next added chunk will get, as stsc entries require.
         */
        public int getNextChunkNumber() {
            return chunkCount + 1;
        }
    }
    
    /**
     * Reads the loaded cache, so loadTimestampsCache must have run for this index. Without a
     * sub-sample length, every source sample is its own chunk; otherwise each source packet is
     * split into fixed-size samples one tick apart.
     */
    private void fillSampleIndexBoxes(SampleToChunkBox stsc,
                                      TimeToSampleBox stts,
                                      CompositionTimeToSample ctts,
                                      SyncSampleBox stss,
                                      SampleSizeBoxFixed stsz,
                                      ChunkOffsetBuffer chunkOffsets,
                                      TrackIndex trackIndex,
                                      int timescale,
                                      int fixedSubSampleLength,
                                      long sampleTimeOffset,
                                      String trackDescr) {
        int sampleCount = trackIndex.getSampleCount();
        TimeToSampleBox.Entry lastSttsEntry = null;
        CompositionTimeToSample.Entry lastCttsEntry = null;
        // A single stsc entry (first chunk 1, one sample per chunk, description 1) covers every
        // chunk on this path.
        if (fixedSubSampleLength == 0) {
            int syncSampleCount = 0;
            if (stss != null) {
                for (int i = 0; i < sampleCount; i++) {
                    if (trackIndex.getSampleIsSyncPoint(i)) {
                        syncSampleCount++;
                    }
                }
                // stss is filled only when some sample is not sync. Zeroing the count skips the
                // filling and leaves the array unset, which createSampleTableBox takes as all-sync
                // and omits the box.
                if (syncSampleCount != sampleCount) {
                    stss.setSampleNumber(new long[syncSampleCount]);
                } else {
                    syncSampleCount = 0;
                }
            }
            stsc.setEntries(CollectionUtil.list(new SampleToChunkBox.Entry(1, 1, 1)));
            stsz.setSampleCount(sampleCount);
            stts.setEntries(new ArrayList<>(sampleCount));
            if (ctts != null) {
                ctts.setEntries(new ArrayList<>(sampleCount));
            }
            int syncSampleIndex = 0;
            long lastDts = -1;
            for (int i = 0; i < sampleCount; i++) {
                // Decode times are shifted by the analysis offset so a late track starts at 0.
                // stts run-length encodes the deltas, so 0, 3000, 6000 and 9000 give one entry of
                // count 3 and delta 3000 before the final sample is added.
                long dts = Math.max(0, decodeTimeStampsCache[i] + sampleTimeOffset);
                if (i > 0) {
                    long delta = dts - lastDts;
                    if (lastSttsEntry != null && lastSttsEntry.getDelta() == delta) {
                        lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
                    } else {
                        stts.getEntries().add(lastSttsEntry =
                                new TimeToSampleBox.Entry(1, delta));
                    }
                }
                lastDts = dts;
                if (ctts != null) {
                    // Display time gets the same shift, so both times are compared on one scale.
                    long pts = Math.max(0, trackIndex.getSampleDisplayPts(i, timescale) + sampleTimeOffset);
                    int offset = getCtsOffset(pts, dts);
                    if (lastCttsEntry != null && lastCttsEntry.getOffset() == offset) {
                        lastCttsEntry.setCount(lastCttsEntry.getCount() + 1);
                    } else {
                        ctts.getEntries().add(
                                lastCttsEntry =
                                new CompositionTimeToSample.Entry(1, offset));
                    }
                }
                chunkOffsets.addChunk(trackIndex.getSampleOffset(i));
                int sampleLength = trackIndex.getSampleLength(i);
                // Sizes start as one constant; the first differing length switches to a per-sample
                // array back-filled with the constant. For example, 100, 100, 120 becomes [100,
                // 100, 120] with constant 0.
                if (stsz.getSampleSizes().length == 0) {
                    if (i == 0) {
                        stsz.setSampleSize(sampleLength);
                    } else {
                        if (sampleLength != stsz.getSampleSize()) {
                            stsz.setSampleSizes(new long[sampleCount]);
                            Arrays.fill(stsz.getSampleSizes(), 0, i, stsz.getSampleSize());
                            stsz.getSampleSizes()[i] = sampleLength;
                            stsz.setSampleSize(0);
                        }
                    }
                } else {
                    stsz.getSampleSizes()[i] = sampleLength;
                }
                if (syncSampleCount > 0 && trackIndex.getSampleIsSyncPoint(i)) {
                    stss.getSampleNumber()[syncSampleIndex++] = i + 1;
                }
            }

        } else {
            int currentSamplesPerChunk;
            // Each kept packet is one chunk of length/fixed samples, and a stsc entry is added
            // only when the samples per chunk change. For example, chunks of 1024, 1024 and 512
            // samples give entries starting at chunks 1 and 3.
            stsc.setEntries(new ArrayList<>(sampleCount));
            stsz.setSampleSize(fixedSubSampleLength);
            stts.setEntries(new ArrayList<>(sampleCount));
            long lastMp4Pts = 0;
            currentSamplesPerChunk = -1;
            int discardedCount = 0;
            for (int i = 0; i < sampleCount; i++) {
                int mp4sampleCount = trackIndex.getSampleLength(i) / fixedSubSampleLength;
                long sampleMp4Pts = decodeTimeStampsCache[i];
                long expectedNextPts = lastMp4Pts + 1;
                
                // A packet is dropped when it holds no whole sub-sample, or when it begins more
                // than half its own sample count before the tick after the previous sample. For
                // example, after a packet ending at tick 1023, a 1024-sample packet is dropped if
                // it starts before 512.
                if (mp4sampleCount == 0 ||
                        sampleMp4Pts < expectedNextPts - (mp4sampleCount >> 1)) {
                    // Drop empty samples and samples that start too early
                    discardedCount++;
                    continue;
                }
                if (mp4sampleCount != currentSamplesPerChunk) {
                    currentSamplesPerChunk = mp4sampleCount;
                    stsc.getEntries().add(new SampleToChunkBox.Entry(
                            chunkOffsets.getNextChunkNumber(), mp4sampleCount, 1));
                }
                chunkOffsets.addChunk(trackIndex.getSampleOffset(i));
                // The first sample of each later packet gets the gap from the previous sample.
                // Gaps below 1 plus half the packet count as contiguous (delta 1) and larger gaps
                // are kept: after tick 1023, a packet at 1300 gets 1 and one at 2000 gets 977. The
                // first packet adds no entry and only moves lastMp4Pts.
                long firstDelta = sampleMp4Pts - lastMp4Pts;
                if (stsz.getSampleCount() != 0) {
                    if (firstDelta < 1 + (mp4sampleCount >> 1)) {
                        firstDelta = 1;
                    }
                    if (lastSttsEntry == null || lastSttsEntry.getDelta() != firstDelta) {
                        lastSttsEntry = new TimeToSampleBox.Entry(0, firstDelta);
                        stts.getEntries().add(lastSttsEntry);
                    }
                    lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
                }
                lastMp4Pts += firstDelta;
                // The rest of the packet's samples follow one tick apart.
                if (mp4sampleCount > 1) {
                    if (lastSttsEntry == null || lastSttsEntry.getDelta() != 1) {
                        lastSttsEntry = new TimeToSampleBox.Entry(0, 1);
                        stts.getEntries().add(lastSttsEntry);
                    }
                    lastSttsEntry.setCount(lastSttsEntry.getCount() + mp4sampleCount - 1);
                    lastMp4Pts += (mp4sampleCount - 1);
                }
                // stsz counts sub-samples, not source packets.
                stsz.setSampleCount((int) stsz.getSampleCount() + mp4sampleCount);
            }
            if (discardedCount > 0) {
                LOG.info("Discarded %s audio frames due to PTS jitter", discardedCount);
            }
        }
        // Account for the duration of the final sample
        if (lastSttsEntry != null) {
            lastSttsEntry.setCount(lastSttsEntry.getCount() + 1);
        } else {
            // With no run recorded at all, a single one-tick entry is added.
            stts.getEntries().add(new TimeToSampleBox.Entry(1, 1));
        }
    }

    /**
     * Clamped to ±900000 ticks so it fits the int field; at 90000 ticks per second that is 10
     * seconds.
     */
    private static int getCtsOffset(long pts, long dts) {
        return (int)Math.max(-900000, Math.min(900000, pts - dts));
    }

    private SampleDescriptionBox createVideoSampleDescriptionBox() {
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(visualSampleEntry);
        return stsd;
    }

    private SampleDescriptionBox createAudioSampleDescriptionBox() {
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(audioSampleEntry);
        return stsd;
    }
    
    private SampleDescriptionBox createSubtitleSampleDescriptionBox(SubtitleTrack st) {
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(st.sampleEntry);
        return stsd;
    }

    /**
     * Only H.264 and MPEG-4 part 2 video count, although createVisualSampleEntryBox also handles
     * JPEG and H.265.
     */
    public static boolean isMp4Compatible(VideoStreamMetadata audioMeta) {
        switch (audioMeta.codec.dbValue()) {
        case Codec.H264_ID: // avc
        case Codec.MPEG4_ID: // mpeg4
            return true;
        default:
            return false;
        }
    }
    
    /**
     * The sample entry type is picked from the codec, and a configuration box is attached when the
     * extra data converts. Frame size, a pasp box for non-square pixels and a btrt box when the
     * bitrate is known follow. Any other codec throws IOException.
     */
    private static VisualSampleEntry createVisualSampleEntryBox(VideoStreamMetadata videoMeta,
                                                                Long averageVideoBitrate)
            throws IOException {
        VisualSampleEntry vse;
        switch (videoMeta.codec.dbValue()) {
        case Codec.H264_ID:
            vse = new VisualSampleEntry("avc1");
            MyAvccBox avcBox = createAvcConfigurationBox(videoMeta.codecData);
            if (avcBox != null) {
                vse.addBox(avcBox);
            }
            break;
        case Codec.MPEG4_ID:
            vse = new VisualSampleEntry("mp4v");
            vse.addBox(createEsDescriptorBox(
                    createMpeg4part2VideoEsDescriptor(videoMeta.codecData)));
            break;
        case Codec.JPEG_ID:
            vse = new VisualSampleEntry("jpeg");
            break;
        case Codec.H265_ID:
            vse = new VisualSampleEntry("hvc1");
            HevcConfigurationBox hevcBox =
                    createHevcConfigurationBox(videoMeta.codecData);
            if (hevcBox != null) {
                vse.addBox(hevcBox);
            }
            break;
        default:
            throw new IOException("Don't know how to encode VisualSampleEntry for video codec " + videoMeta.codec);
        }
        vse.setFrameCount(1);
        Dimension frameSize = videoMeta.getSafeFrameSize();
        vse.setWidth(frameSize.width);
        vse.setHeight(frameSize.height);
        // The pixel spacing comes from the frame size and the display aspect ratio via VideoDar.
        if (!VideoDar.hasSquarePixels(frameSize, videoMeta.dar)) {
            PixelAspectRationAtom pasp = new PixelAspectRationAtom();
            Dimension pixelAspect =
                    VideoDar.computePixelAspectRatio(frameSize, videoMeta.dar);
            pasp.sethSpacing(pixelAspect.width);
            pasp.setvSpacing(pixelAspect.height);
            vse.addBox(pasp);
        }
        if (averageVideoBitrate != null) {
            BitRateBox bitrateBox = new BitRateBox();
            bitrateBox.setAvgBitrate(averageVideoBitrate);
            vse.addBox(bitrateBox);
        }
        return vse;
    }

    public static boolean isMp4Compatible(AudioStreamMetadata audioMeta) {
        switch (audioMeta.codec.dbValue()) {
        case Codec.AAC_ID: // aac
        case Codec.MP2_ID: // mp2
        case Codec.MP3_ID: // mpeg audio
            return true;
        default:
            return false;
        }
    }
    
    /**
     * Sample rate, sample size and channel count are set on every entry after the codec-specific
     * part.
     */
    private AudioSampleEntry createAudioSampleEntryBox(AudioStreamMetadata audioMeta)
            throws IOException {
        AudioSampleEntry ase;
        switch (audioMeta.codec.dbValue()) {
        case Codec.AAC_ID: // aac
            ase = new AudioSampleEntry("mp4a");
            ase.addBox(createEsDescriptorBox(
                    createAacEsDescriptor(audioMeta.codecData)));
            break;
        case Codec.MP2_ID: // mp2
            if (fileType == FileType.MP4) {
                ase = new AudioSampleEntry("mp4a");
                ase.addBox(createEsDescriptorBox(
                        createMpegAudioEsDescriptor()));
            } else {
                // For MOV, MP2 uses a version 1 sound description; bytes per sample round the bit
                // depth up, so both 16 and 12 bits give 2.
                ase = new AudioSampleEntry(".mp2");
                ase.setSoundVersion(1);
                ase.setBytesPerSample((audioMeta.sampleBits + 7) >> 3);
                ase.setSamplesPerPacket(1152); // MPEG audio frames have 1152 samples
                ase.setCompressionId(65534); // variable compression (-2)
                AudioChannelLayoutBox channelLayout = new AudioChannelLayoutBox();
                channelLayout.setNumChannels(audioMeta.channels);
                ase.addBox(channelLayout);
            }
            break;
        case Codec.MP3_ID: // mpeg audio
            ase = new AudioSampleEntry("mp4a");
            ase.addBox(createEsDescriptorBox(
                    createMpegAudioEsDescriptor()));
            break;
        case Codec.PCM_S16LE_ID:
            ase = new AudioSampleEntry("sowt");
            break;
        case Codec.ALAW_ID:
            ase = new AudioSampleEntry("alaw");
            break;
        case Codec.ULAW_ID:
            ase = new AudioSampleEntry("ulaw");
            break;
        default:
            throw new IOException("Don't know how to encode AudioSampleEntry for audio codec " + audioMeta.codec);
        }
        ase.setSampleRate(audioMeta.sampleRate);
        ase.setSampleSize(audioMeta.sampleBits);
        ase.setChannelCount(audioMeta.channels);
        return ase;
    }

    /**
     * flip() limits the buffer to where serialize() stopped writing and rewinds it, so the box
     * receives exactly the serialized bytes.
     */
    private static ESDescriptorBox createEsDescriptorBox(ESDescriptor esDescriptor) {
        ESDescriptorBox esds = new ESDescriptorBox();
        ByteBuffer data = esDescriptor.serialize();
        data.flip();
        esds.setData(data);
        return esds;
    }

    private static ESDescriptor createMpeg4part2VideoEsDescriptor(byte[] videoCodecBytes) {
        ESDescriptor esd = new ESDescriptor();
        DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
        dcd.setObjectTypeIndication(0x20);  // mpeg4
        dcd.setStreamType(4);
        if (videoCodecBytes == null) {
            LOG.info("No codec extra data for MPEG4 track");
        } else {
            DecoderSpecificInfo dsi = new DecoderSpecificInfo();
            dsi.setData(videoCodecBytes);
            dcd.setDecoderSpecificInfo(dsi);
        }
        // nominal bitrate values
        dcd.setMaxBitRate(2045930);
        dcd.setAvgBitRate(2045930);

        SLConfigDescriptor slcd = new SLConfigDescriptor();
        slcd.setPredefined(0x02);

        esd.setEsId(1);
        esd.setDecoderConfigDescriptor(dcd);
        esd.setSlConfigDescriptor(slcd);
        return esd;
    }
    
    /**
     * Missing extra data leaves the audio-specific info unset.
     */
    private static ESDescriptor createAacEsDescriptor(byte[] extraData) {
        ESDescriptor esd = new ESDescriptor();
        AudioSpecificConfig asc = (extraData == null)
                ? null : new ExtraDataAudioSpecificConfig(extraData);
        DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
        dcd.setObjectTypeIndication(0x40);  // audio iso/iec 14496-3
        dcd.setStreamType(5);
        dcd.setAudioSpecificInfo(asc);
        // nominal bitrate values
        dcd.setMaxBitRate(69959);
        dcd.setAvgBitRate(69959);

        SLConfigDescriptor slcd = new SLConfigDescriptor();
        slcd.setPredefined(0x02);

        esd.setEsId(2);  // 1 = video track
        esd.setDecoderConfigDescriptor(dcd);
        esd.setSlConfigDescriptor(slcd);
        return esd;
    }
    
    private static ESDescriptor createMpegAudioEsDescriptor() {
        ESDescriptor esd = new ESDescriptor();
        DecoderConfigDescriptor dcd = new DecoderConfigDescriptor();
        dcd.setObjectTypeIndication(0x6b);  // mpeg1 audio iso/iec 11172-3
        dcd.setStreamType(5);

        SLConfigDescriptor slcd = new SLConfigDescriptor();
        slcd.setPredefined(0x02);

        esd.setEsId(2);  // 1 = video track
        esd.setDecoderConfigDescriptor(dcd);
        esd.setSlConfigDescriptor(slcd);
        return esd;
    }

    /**
     * Logs and returns null when the extra data is missing or cannot become an avcC payload, so
     * the caller adds no configuration box.
     */
    private static MyAvccBox createAvcConfigurationBox(byte[] codecExtraData) {
        H264ExtraData ed = H264ExtraData.fromCodecExtraData(codecExtraData);
        if (ed == null) {
            LOG.info("No codec extra data for H264 track");
            return null;
        }
        ByteBuffer avcc = ed.toMp4Avcc();
        if (avcc == null) {
            LOG.info("Invalid codec extra data for H264 track");
            return null;
        }
        return new MyAvccBox(avcc);
    }

    /**
     * Same contract as the H.264 case: null, after logging, when the extra data is missing or
     * gives no HEVC configuration record.
     */
    private static HevcConfigurationBox createHevcConfigurationBox(byte[] codecExtraData) {
        H265ExtraData ed = H265ExtraData.fromCodecExtraData(codecExtraData);
        if (ed == null) {
            LOG.info("No codec extra data for H265 track");
            return null;
        }
        HevcDecoderConfigurationRecord hvcc = ed.toMp4ConfigRecord(true);
        if (hvcc == null) {
            LOG.info("Invalid codec extra data for H265 track");
            return null;
        }
        HevcConfigurationBox box = new HevcConfigurationBox();
        box.setHevcDecoderConfigurationRecord(hvcc);
        return box;
    }

    /**
     * A tx3g entry using data reference 1, with one style record over no characters. Its font id 1
     * matches the single font table entry; it uses the stream's font size and all four color bytes
     * are 0xFF.
     */
    private TextSampleEntry createSubtitleSampleEntryBox(SubtitleStreamMetadata subtitleMeta) {
        TextSampleEntry tse = new TextSampleEntry("tx3g");
        tse.setDataReferenceIndex(1);
        tse.setHorizontalJustification(1);
        tse.setVerticalJustification(255);

        TextSampleEntry.StyleRecord sr =
                new TextSampleEntry.StyleRecord(
                        0 /* start_char */,
                        0 /* end_char */,
                        1 /* font-id */,
                        0 /* face-style-flags */,
                        subtitleMeta.fontSize,
                        new int[] { 0xFF, 0xFF, 0xFF, 0xFF } /* rgba */
                        );
        tse.setStyleRecord(sr);
        FontTableBox ftb = new FontTableBox();
        ftb.getEntries().add(new FontTableBox.FontRecord(1, "Serif"));
        tse.addBox(ftb);
        return tse;
    }

}
