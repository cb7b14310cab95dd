package com.albenex.pss.util.mp4;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

/**
 * MP4 Builder variant which allows incremental construction, including streaming video from a
 * camera when only the size of video track data will be known at run-time. Video data is
 * interleaved with QBox metadata to allow recovery from a partially written 'mdat' box.<p>
 *
 * Note that this class has several side-effects.
 */
public class Mp4IncrementalBuilderWithQboxes extends Mp4IncrementalBuilder {
    /** Number of bytes of 'tcode' data per subtitle */
    private static final int TCODE_BYTES_PER_SUBTITLE = 2;

    /** Extra bytes per sample when inserting qboxes (header, tcode and CRC) */
    public static final int TOTAL_PER_SAMPLE_OVERHEAD = 24 + TCODE_BYTES_PER_SUBTITLE + 4;

    /** Stream IDs for different tracks */
    private static final int AUDIO_SID = 1;
    /**
     * Stream IDs index streamTypes, which has 8 slots, so SUBTITLE_BASE_SID plus a purpose ordinal
     * must stay below 8.
     */
    private static final int VIDEO_SID = 2;
    private static final int SUBTITLE_BASE_SID = 3;

    /** Current QBox header info */
    private QBoxHeader hdr = new QBoxHeader();

    /** Bytes remaining until current QBox is complete */
    private int qboxBytesRemaining;

    /** CRC calculator */
    private CRC32 qboxCrc = new CRC32();

    /** Stream type indexed by stream ID  */
    private int streamTypes[] = new int[8];

    /** Subtitle 'tcode' markers */
    private static final byte[] SUBTITLE_TCODE_GPS = new byte[]{ 'n', 'm' };
    private static final byte[] SUBTITLE_TCODE_BURNIN = new byte[]{ 'B', 'I' };
    private static final byte[] SUBTITLE_TCODE_JSON = new byte[]{ 'J', 'S' };
    private static final byte[] SUBTITLE_TCODE_OTHER = new byte[]{ 'x', 'x' };

    public Mp4IncrementalBuilderWithQboxes(FileType fileType, MdatAllocator mdatAllocator,
            int sampleTimebase) {
        // Video frame reordering is always disallowed for the QBox variant, since QBoxes do not
        // allow for sample reordering.
        super(fileType, mdatAllocator, sampleTimebase, false);
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata videoMeta, int videoFrameDuration) {
        super.setVideoMeta(videoMeta, videoFrameDuration);

        streamTypes[VIDEO_SID] = QBoxUtil.getSampleTypeFromCodec(videoMeta.codec);

        // Write QBox with video metadata
        final ByteBuffer metaInfo = buildVideoMetaInfo(videoMeta, videoFrameDuration);
        // Metadata QBoxes are written immediately, so metadata must be set before any samples are
        // added.
        final int sampleFlags = 0x41;
        startQbox(metaInfo.remaining(), VIDEO_SID, sampleFlags, 0);
        addMdatData(metaInfo);
    }

    @Override
    public void setAudioMeta(AudioStreamMetadata audioMeta) {
        super.setAudioMeta(audioMeta);

        streamTypes[AUDIO_SID] = QBoxUtil.getSampleTypeFromCodec(audioMeta.codec);

        // Write QBox with audio metadata
        final ByteBuffer metaInfo = buildAudioMetaInfo(audioMeta);
        final int sampleFlags = 0x41;
        startQbox(metaInfo.remaining(), AUDIO_SID, sampleFlags, 0);
        addMdatData(metaInfo);
    }

    @Override
    public void setSubtitleMeta(SubtitleStreamMetadata subtitleMeta) {
        super.setSubtitleMeta(subtitleMeta);

        streamTypes[SUBTITLE_BASE_SID + subtitleMeta.purpose.ordinal()] = QBoxUtil
                .getSampleTypeForSubtitlePurpose(subtitleMeta.purpose);
    }

    @Override
    public void addMdatData(ByteBuffer mdatData) {
        // Every byte must belong to an open QBox started by startQbox; the header itself is
        // counted within it.
        if (qboxBytesRemaining < mdatData.remaining()) {
            // Data is being written outside of the current QBox
            throw new Error("Non QBox bytes written to MP4");
        }

        // Update packet CRC
        final int pos = mdatData.position();
        qboxCrc.update(mdatData);
        // The CRC update consumes the buffer, so the position is restored before the same bytes
        // are written.
        mdatData.position(pos); // Reset position for companion writer
        qboxBytesRemaining -= mdatData.remaining();

        super.addMdatData(mdatData);

        // Once the header and payload are complete, a 4-byte CRC follows them; it is not counted
        // in qboxBytesRemaining.
        if (qboxBytesRemaining == 0) {
            // This qbox is complete - append CRC
            final long calculatedCrc = qboxCrc.getValue();
            final ByteBuffer bb = ByteBuffer.allocate(4);
            bb.putInt((int) calculatedCrc);
            bb.flip();
            super.addMdatData(bb);
        }
    }

    @Override
    public boolean addMdatDataExternal(int bytes) {
        // External writes would bypass the CRC and byte accounting.
        throw new Error("Cannot use addMdatDataExternal() when adding QBoxes");
    }

    @Override
    public void addVideoIndexEntry(long sampleCts, int dataSize, int offset, int length, boolean syncPoint) {
        // Write QBox header
        int sampleFlags = 0x02;
        if (syncPoint) {
            sampleFlags |= 0x04;
        }

        // Each sample's slot grows by the 24-byte header and 4-byte CRC, and the payload moves
        // past the header.
        super.addVideoIndexEntry(sampleCts, 24 + dataSize + 4,
                24 + offset, length, syncPoint);
        // The header is written here, so the caller must write exactly length payload bytes next
        // to close the QBox.
        startQbox(length, VIDEO_SID, sampleFlags, sampleCts);
    }

    @Override
    public void addAudioIndexEntry(long sampleCts, int dataSize, int offset, int length) {
        // Write QBox header
        final int sampleFlags = 0x06;

        super.addAudioIndexEntry(sampleCts, 24 + dataSize + 4, 24 + offset, length);
        startQbox(length, AUDIO_SID, sampleFlags, sampleCts);
    }

    @Override
    public void addSubtitleIndexEntry(SubtitleStreamPurpose purpose, long sampleCts, int dataSize, int offset,
            int length) {
        // Write QBox header
        if (dataSize != length) {
            // The QBox size is taken from length, so padding bytes would not be covered by the
            // header.
            throw new Error("Cannot accomodate padding when adding QBoxes");
        }
        ByteBuffer bb;
        switch (purpose) {
        case FULL_GPS:
            bb = ByteBuffer.wrap(SUBTITLE_TCODE_GPS);
            break;

        case SIMPLE_BURN_IN:
            bb = ByteBuffer.wrap(SUBTITLE_TCODE_BURNIN);
            break;

        case JSON_BURN_IN:
            bb = ByteBuffer.wrap(SUBTITLE_TCODE_JSON);
            break;

        default:
            bb = ByteBuffer.wrap(SUBTITLE_TCODE_OTHER);
            break;
        }
        final int sampleFlags = 0x06;

        // Subtitles also carry a 2-byte tag before the payload: a 10-byte subtitle takes 24 + 2 +
        // 10 + 4 = 40 bytes.
        super.addSubtitleIndexEntry(purpose, sampleCts, 24 + TCODE_BYTES_PER_SUBTITLE + dataSize
                + 4, 24 + TCODE_BYTES_PER_SUBTITLE + offset, length);
        startQbox(length + TCODE_BYTES_PER_SUBTITLE, SUBTITLE_BASE_SID + purpose.ordinal(), sampleFlags, sampleCts);
        // The tag is written straight after the header and counts toward the QBox length.
        addMdatData(bb);
    }

    private void startQbox(int length, int streamId, int sampleFlags, long sampleCts) {
        if (qboxBytesRemaining != 0) {
            // QBoxes cannot nest or interleave; each must be filled before the next begins.
            throw new Error("Started new QBox before previous qbox complete");
        }
        qboxCrc.reset();
        qboxBytesRemaining = 24 + length;

        hdr.setVersion(1);
        hdr.setBoxSize(length + 24);
        hdr.setBoxFlags(0x01000001);
        hdr.setSampleStreamType(streamTypes[streamId]);
        hdr.setSampleStreamId(streamId);
        hdr.setSampleFlags(sampleFlags);
        // QBox timestamps use a 90kHz timebase
        hdr.setSampleCts((sampleCts * 90000L) / sampleTimebase);

        ByteBuffer bb = ByteBuffer.allocate(24);
        try {
            hdr.write(CommsByteBuffer.wrap(bb));
        } catch (IOException e) {
            throw new Error(e); // Should never happen
        }
        bb.flip();

        addMdatData(bb);
    }

    private ByteBuffer buildVideoMetaInfo(VideoStreamMetadata videoMeta, int videoFrameDuration) {
        // Buffer is fixed at 256 bytes, so codec data larger than what remains after the 16-byte
        // prefix overflows.
        final ByteBuffer bb = ByteBuffer.allocate(256);

        bb.putInt(videoMeta.getSafeFrameSize().width);
        bb.putInt(videoMeta.getSafeFrameSize().height);
        bb.putInt(12);
        bb.putInt(videoFrameDuration); // 1 integer: frame duration.

        if (videoMeta.codecData != null) {
            switch (videoMeta.codec.dbValue()) {
            case Codec.H264_ID:
                bb.put(H264ExtraData.fromCodecExtraData(videoMeta.codecData).toQboxMetaInfoNal());
                break;

            case Codec.H265_ID:
                bb.put(H265ExtraData.fromCodecExtraData(videoMeta.codecData).toQboxMetaInfoNal());
                break;

            case Codec.MPEG4_ID:
                bb.put(videoMeta.codecData);
                break;

            default:
                // Nothing to do
                break;
            }
        }

        bb.flip();

        return bb;
    }

    private ByteBuffer buildAudioMetaInfo(AudioStreamMetadata audioMeta) {
        // Fixed at 40 bytes: 16 bytes of fields, 4 for the length and at most 20 bytes of codec
        // data.
        final ByteBuffer bb = ByteBuffer.allocate(40);
        bb.putInt(audioMeta.sampleRate); // 1 integer: Audio sample rate.
        bb.putInt(audioMeta.sampleBits); // 1 integer: Audio sample size.
        bb.putInt(audioMeta.channels);
        bb.putInt(0);

        switch (audioMeta.codec.dbValue()) {
        case Codec.AAC_ID:
            if (audioMeta.codecData != null) {
                bb.putInt(audioMeta.codecData.length);
                bb.put(audioMeta.codecData);
            }
            break;

        default:
            // Nothing to do
            break;
        }

        bb.flip();

        return bb;
    }
}
