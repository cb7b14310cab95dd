/*
 * Converts a stream of PSS qbox chunks into an MP4 file by feeding them to an incremental MP4
 * builder. Each chunk is appended to the mdat unchanged, unless it throws MalformedQBoxException
 * while being parsed. Header, footer, meta and sample chunks also set builder metadata, add user
 * boxes and add per-sample index entries for the video, audio and subtitle tracks. Stream metadata
 * has to arrive before the samples, because a sample is indexed only once the builder holds meta
 * for its track. Callers offer chunks, drain output through poll and pollFixup, and call
 * endOfChunks once input ends so that the mdat is completed.
 */
package com.albenex.pss.manager.model.download;

import com.coremedia.iso.boxes.UserBox;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamChannelMode;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxNal;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.qbox.QBoxUtil;
import com.albenex.pss.qbox.Track;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h265.H265ExtraData;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.EstimatedSizeMdatAllocator;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.MdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.albenex.pss.util.mp4.PssTimeZoneBox;
import com.albenex.pss.util.mp4.PssTimecodeTrackBox;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.StringUtil;

/**
 * Pipe stage that indexes qbox samples into MP4 tracks while passing their bytes into the mdat;
 * output is taken back out through poll.
 */
public class Mp4RecoveryProcessor extends ByteProcessingPipe.AbstractPipeProcessor {
    private static Log LOG = Log.makeLog();

    /**
     * Holds all output state; the public queries and poll methods delegate straight to it.
     */
    private Mp4IncrementalBuilder mp4builder;
    /**
     * Shared by the corrupt-qbox handler and the NAL size check, and used only to limit how much
     * gets logged.
     */
    private int badFrames;

    /**
     * Taken from the PSS header's extra data, so a header chunk must come before the audio meta
     * chunk or NORMAL is used.
     */
    private AudioStreamChannelMode audioChannelMode = AudioStreamChannelMode.NORMAL;
    /**
     * Bit flags collected while parsing meta and handed to the builder only at endOfChunks; bit 1
     * is set when H264 video meta is seen.
     */
    private int compatibilityFlags;
    private int subtitleFontSize = 10;
    /**
     * May be null; it is read only at endOfChunks to copy its prerecord transition into the
     * builder.
     */
    private PssQBoxProcessor qboxRemuxer;

    /// @param fileStartDate if non-null, will use this value as the MP4 box creation time rather than reading it from PSSHEADER
    public Mp4RecoveryProcessor(Mp4Builder.FileType fileType, int estimatedMdatSize, Date fileStartDate, final PssQBoxProcessor pssQBoxRemuxer, boolean allowFixup) {
        qboxRemuxer = pssQBoxRemuxer;

        // With fixup allowed the mdat size can be patched later through pollFixup; otherwise space
        // is reserved from the caller's estimated size.
        final MdatAllocator mdatAllocator;
        if (allowFixup) {
            mdatAllocator = new FixupMdatAllocator();
        } else {
            mdatAllocator = new EstimatedSizeMdatAllocator(estimatedMdatSize);
        }

        mp4builder = new Mp4IncrementalBuilder(fileType, mdatAllocator, 90000, false);

        // A caller-supplied date wins, because processHeaderChunk sets the start time only when
        // none is set yet.
        if (fileStartDate != null) {
            mp4builder.setStartTime(fileStartDate);
        }

        // Subtitle meta is registered for all three purposes up front. FULL_GPS uses the field's
        // initial size of 10, and parseVideoMeta calls setSubtitleMeta again for FULL_GPS with 14
        // on tall frames.
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12));
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.JSON_BURN_IN, 12));
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, subtitleFontSize));
    }

    public long getEstimatedDuration() {
        return mp4builder.getEstimatedDuration();
    }

    @Override
    public boolean offer(ByteProcessingPipe.DataChunk dataChunk) throws IOException {
        processChunk(dataChunk);
        return true;
    }

    @Override
    public ByteProcessingPipe.DataChunk poll() throws IOException {
        ByteBuffer buff = mp4builder.poll();
        if (buff == null) {
            return null;
        }
        // When the buffer covers its whole backing array from index 0, that array is handed out
        // without a copy; for example, a 100-byte array with position 0 and 100 bytes remaining is
        // returned directly. Any other layout copies the remaining bytes.
        if (buff.hasArray() && buff.arrayOffset() == 0 && buff.position() == 0 && buff.array().length == buff.remaining()) {
            return new ByteProcessingPipe.DataChunk(buff.array());
        } else {
            byte[] data = new byte[buff.remaining()];
            buff.get(data);
            return new ByteProcessingPipe.DataChunk(data);
        }
    }

    public ByteBufferAtOffset pollFixup() {
        return mp4builder.pollFixup();
    }

    @Override
    public void endOfChunks() throws IOException {
        // The prerecord transition and the compatibility flags must be set before mdatComplete,
        // since the flags are only known after every meta chunk has been seen.
        if (qboxRemuxer != null) {
            mp4builder.setPrerecordTransition(qboxRemuxer.getPrerecordTransition());
        }
        mp4builder.setPssCompatibilityFlags(compatibilityFlags);
        mp4builder.mdatComplete();
    }

    private void processChunk(ByteProcessingPipe.DataChunk dataChunk) throws IOException {
        if (dataChunk instanceof PssQBoxProcessor.QBoxDataChunk) {
            PssQBoxProcessor.QBoxDataChunk chunk = (PssQBoxProcessor.QBoxDataChunk) dataChunk;
            QBoxHeader header = chunk.getQboxHeader();
            // Header and index chunks are never parsed inside the try block, so they are always
            // appended to the mdat below.
            if (header.isPssHeader()) {
                processHeaderChunk(chunk, header);
            } else if (header.isPssIndex()) {
                processIndexChunk(header);
            } else {
                try {
                    if (header.hasSampleMetaInfo()) {
                        processSampleMetaChunk(chunk);
                    } else if (header.isSampleData()) {
                        processSampleDataChunk(header, chunk.getData(), chunk.getSize());
                    } else if (header.isPssFooter()) {
                        processFooterChunk(chunk);
                    }
                } catch (MalformedQBoxException e) {
                    // Only the first corrupt qbox is logged. If NAL size errors have already
                    // raised badFrames, nothing is logged here at all.
                    if (badFrames == 0) {
                        LOG.error(e, "Corrupt qbox in file");
                        badFrames++;
                    }
                    // Corrupt qboxes are not added to the mdat
                    return;
                }
            }
        }

        // Any index entries for this chunk have already been added by the process methods before
        // its bytes are appended here; non-qbox chunks are appended without any indexing.
        mp4builder.addMdatData(ByteBuffer.wrap(dataChunk.getData()));
    }

    private void processHeaderChunk(PssQBoxProcessor.QBoxDataChunk chunk, QBoxHeader header) {
        // The raw header bytes are kept whole as a user box, besides the fields decoded from them
        // below.
        final UserBox ub = new UserBox(PssMp4Constants.PSS_HEADER_USER_BOX_TYPE);
        ub.setData(chunk.getData());
        mp4builder.addUserBox(ub);

        final QBoxPssHeader pssHeader = chunk.getQbox().getPssHeader();
        if (!mp4builder.hasStartTime()) {
            mp4builder.setStartTime(pssHeader.getFileStartTimeDate());
        }
        QBoxPssHeaderExtraData ed = pssHeader.decodeExtraData();
        if (null != ed) {
            audioChannelMode = ed.getAudioChannelMode();
            if (ed.configurationOpaque != null && !StringUtil.isEmpty(ed.configurationOpaque.tz)) {
                mp4builder.addUserBox(new PssTimeZoneBox(ed.configurationOpaque.tz));
            }
            if (ed.tracks != null) {
                // Only the first track whose type is "burn" is used. Any later burn tracks are
                // ignored.
                final Track track = Arrays.stream(ed.tracks).filter(x -> "burn".equals(x.type)).findFirst().orElse(null);
                if (track != null) {
                    final boolean containsLayout = track.flags != null && track.flags.contains("O");
                    // The timecode box needs both a format and the Golomb parameter. The warning
                    // is logged only when the "O" layout flag is present but the parameter is
                    // missing; a track lacking only a format gets neither the box nor a warning.
                    if ((track.format != null) && track.fieldOffsetsGolombM != null) {
                        mp4builder.addUserBox(new PssTimecodeTrackBox(track.format, containsLayout, track.fieldOffsetsGolombM));
                    } else {
                        if (containsLayout && track.fieldOffsetsGolombM == null) {
                            LOG.warn("Track 'burn' indicates presence of fields layout but does not specify parameter `fieldOffsetsGolombM` -> omitting creation of PssTimecodeTrackBox");
                        }
                    }
                }
            }
        }
    }

    private void processIndexChunk(QBoxHeader header) {
        // The PSS index is not used when producing an MP4
    }

    private void processSampleMetaChunk(PssQBoxProcessor.QBoxDataChunk chunk) throws MalformedQBoxException {
        QBox qbox = chunk.getQbox();
        // When the upstream processor did not decode the qbox, it is parsed from the raw bytes
        // here, and this can throw MalformedQBoxException. Meta that is neither video nor audio is
        // ignored.
        if (qbox == null) {
            qbox = QBoxReader.readQBoxContainer(chunk.getData());
        }
        final QBoxMetaInfo meta = qbox.getMetaInfo();

        if (meta.isVideo()) {
            parseVideoMeta(qbox, meta);
        } else if (meta.isAudio()) {
            parseAudioMeta(qbox, meta);
        }
    }

    private void processSampleDataChunk(QBoxHeader header, byte[] data, int dataSize) {
        // Samples without a CTS are never indexed. Video or audio samples that arrive before their
        // track's meta are still written to the mdat but get no index entry.
        if (header.hasSampleCts()) {
            if (header.isVideo() && mp4builder.hasVideoMeta()) {
                // The payload is taken as the box size minus the first 24 bytes, and every entry
                // points 24 bytes into the chunk.
                int sampleSize = (int) header.getBoxSize() - 24;
                if (header.isH264() || header.isH265()) {
                    // For H264 and H265 the size can only shrink: it is cut back to the end of the
                    // last whole length-prefixed NAL.
                    sampleSize = computeLengthCodedNalSampleSize(data, sampleSize);
                }

                mp4builder.addVideoIndexEntry(header.getSampleCts(), dataSize, 24, sampleSize, header.isSyncPoint());
            }
            if (header.isAudio() && mp4builder.hasAudioMeta()) {
                int sampleSize = (int) header.getBoxSize() - 24;
                if (header.isAac()) {
                    sampleSize = computeAacSampleSize(data, sampleSize);
                }
                mp4builder.addAudioIndexEntry(header.getSampleCts(), dataSize, 24, sampleSize);
            }
            if (header.isGps() || header.isBurn()) {
                // GPS and burn chunks add at most one subtitle entry each, taken from their first
                // recognised TLV.
                readSubtitleTlvs(header.getSampleCts(), dataSize, data);
            }
        }
    }

    /**
     * TLVs in subtitle data chunks are intended to convey the subtitles.
     * The first recognised TLV encountered in the qbox's data is selected as the subtitle source type in the MP4.
     */
    private void readSubtitleTlvs(long cts, int dataSize, byte[] data) {
        // Data of 24 bytes or fewer holds no TLVs. Note that the bounds check below uses the array
        // length, not dataSize.
        if (data == null || data.length <= 24) {
            return;
        }
        final ByteBuffer bb = ByteBuffer.wrap(data);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.position(24);
        short tcode;
        int len;
        while (bb.remaining() >= 4) {
            tcode = bb.getShort();
            // Each TLV is a big-endian 2-byte type followed by a 2-byte unsigned length. A zero
            // length just moves on to the next header.
            len = bb.getShort() & 0xFFFF;

            if (len == 0) {
                continue;
            }
            if (len + bb.position() > data.length) {
                break;
            }

            final SubtitleStreamPurpose purpose = getSubtitlePurpose(tcode, bb);
            if (purpose != null) {
                // The entry starts at the length field, so the subtitle sample is the 2-byte
                // length plus the value. For example, a TLV at offset 24 with length 5 gives
                // offset 26 and size 7.
                mp4builder.addSubtitleIndexEntry(purpose, cts, dataSize, bb.position() - 2, len + 2);
                return;
            }
            // Unrecognised TLVs are skipped by their length and the scan continues; it stops when
            // fewer than 4 bytes remain or a length overruns the array.
            bb.position(bb.position() + len);
        }
    }

    /**
     * On entry bb is positioned at the start of the TLV value. Unknown type codes return null,
     * which makes the caller skip that TLV.
     */
    private SubtitleStreamPurpose getSubtitlePurpose(int tcode, ByteBuffer bb) {
        SubtitleStreamPurpose purpose = null;
        switch (tcode) {
            case 16969:
                purpose = SubtitleStreamPurpose.SIMPLE_BURN_IN;
                break;
            case 19027:
                purpose = SubtitleStreamPurpose.JSON_BURN_IN;
                break;
            case 20045:
                // Only accepted when the value holds a GGA sentence
                if (bb.remaining() > 6 && bb.get(bb.position() + 1) == 'G' && bb.get(bb.position() + 3) == 'G' && bb.get(bb.position() + 4) == 'G' && bb.get(bb.position() + 5) == 'A') {
                    purpose = SubtitleStreamPurpose.FULL_GPS;
                }
                break;
            case 28269:
                purpose = SubtitleStreamPurpose.FULL_GPS;
                break;
        }
        return purpose;
    }

    /**
     * Walks 4-byte big-endian NAL length prefixes from offset 24. With sampleSize 20 (limit 44)
     * and two NALs of length 6, the offsets go 24 to 34 to 44 and the result is 20. If the second
     * length were 20, then 24 + 34 > 44, the walk stops at 34, and the result is 10.
     */
    private int computeLengthCodedNalSampleSize(byte[] qboxData, int sampleSize) {
        int nalOffset = 24;
        int limit = 24 + sampleSize;

        ByteBuffer bb = ByteBuffer.wrap(qboxData);
        bb.order(ByteOrder.BIG_ENDIAN);

        int nalSize;
        while (nalOffset + 4 <= limit) {
            nalSize = bb.getInt(nalOffset) + 4;
            // A size below 5 catches zero-length NALs and prefixes so large that adding 4
            // overflows to a negative value. Only the first four such errors are logged.
            if (nalSize < 5 || nalSize + nalOffset > limit) {
                if (badFrames++ < 4) {
                    LOG.info("Invalid nalsize %s at offset %s", nalSize, nalOffset);
                }
                break;
            }
            nalOffset = nalOffset + nalSize;
        }

        int totalNalSize = nalOffset - 24;
        if (totalNalSize < sampleSize) {
            sampleSize = totalNalSize;
        }
        return sampleSize;
    }

    private int computeAacSampleSize(byte[] qboxData, int sampleSize) {
        // Trailing zero bytes are trimmed from the payload; a payload ending 12 00 00 with
        // sampleSize 10 becomes 8, and an all-zero payload becomes 0.
        while (sampleSize > 0 && qboxData[24 + sampleSize - 1] == 0) {
            sampleSize--;
        }
        return sampleSize;
    }

    private void processFooterChunk(PssQBoxProcessor.QBoxDataChunk chunk) throws MalformedQBoxException {
        QBox qbox = chunk.getQbox();
        if (qbox == null) {
            qbox = QBoxReader.readQBoxContainer(chunk.getData());
        }
        // The raw footer bytes are stored as a user box even when the footer has no CTS range.
        final UserBox ub = new UserBox(PssMp4Constants.PSS_FOOTER_USER_BOX_TYPE);
        ub.setData(chunk.getData());
        mp4builder.addUserBox(ub);

        final QBoxPssFooter footer = qbox.getPssFooter();
        Range<Long> ctsRange = footer.getCtsRange();
        if (ctsRange != null) {
            // The estimated duration is the span of the CTS range, in the same units as the sample
            // CTS values.
            mp4builder.setEstimatedDuration(ctsRange.getStop() - ctsRange.getStart());
        }
    }

    private void parseVideoMeta(QBox qbox, QBoxMetaInfo meta) {
        final int sampleStreamType = qbox.getHeader().getSampleStreamType();
        final Codec videoCodec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        final List<QBoxNal> videoNals = qbox.getNals();
        byte[] videoCodecBytes = null;
        if (videoCodec != null) {
            // The extra data comes from the NALs in the meta qbox: H264 and H265 build it from
            // parameter NALs, MPEG4 uses the first NAL as it is, and other codecs get none.
            switch (videoCodec.dbValue()) {
                case Codec.H264_ID:
                    if (videoNals != null && videoNals.size() > 0) {
                        final H264ExtraData ed = H264ExtraData.fromNals(videoNals.stream().map(n -> ByteBuffer.wrap(n.getData())).collect(Collectors.toList()));
                        if (ed != null) {
                            videoCodecBytes = ed.toExtraData();
                        }
                    }
                    break;
                case Codec.H265_ID:
                    if (videoNals != null && videoNals.size() > 0) {
                        final H265ExtraData ed = H265ExtraData.fromNals(videoNals.stream().map(n -> ByteBuffer.wrap(n.getData())).collect(Collectors.toList()));
                        if (ed != null) {
                            videoCodecBytes = ed.toExtraData(true);
                        }
                    }
                    break;
                case Codec.MPEG4_ID:
                    if (videoNals != null && videoNals.size() > 0) {
                        videoCodecBytes = videoNals.get(0).getData();
                    }
                    break;
            }
            // Width and height are narrowed to int from the meta values.
            final Dimension frameSize = new Dimension((int)meta.getWidth(), (int)meta.getHeight());
            // Frames taller than 576 lines get a bigger GPS subtitle font
            if (frameSize.height > 576) {
                subtitleFontSize = 14;
                final SubtitleStreamMetadata subtitleMeta = new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, subtitleFontSize);
                mp4builder.setSubtitleMeta(subtitleMeta);
            }
            final VideoStreamMetadata videoMeta = new VideoStreamMetadata(videoCodec, frameSize, null, 0d, videoCodecBytes);

            // Video meta is set only when the stream type maps to a known codec; otherwise no
            // video track is created and later video samples are not indexed.
            mp4builder.setVideoMeta(videoMeta, (int)meta.getFrameticks());
            if (videoCodec == Codec.H264) {
                compatibilityFlags |= 1;
            }
        }
    }

    private void parseAudioMeta(QBox qbox, QBoxMetaInfo meta) {
        final int sampleStreamType = qbox.getHeader().getSampleStreamType();
        Codec audioCodec = QBoxUtil.getCodecFromSampleType(sampleStreamType);
        if (audioCodec != null) {
            final int sampleSize;
            byte[] extraData = null;
            switch (audioCodec.dbValue()) {
                // A-law and µ-law ignore the sample size in the meta and are fixed at 8 bits. AAC
                // takes its extra data from the first NAL, and every other codec uses the meta
                // sample size.
                case Codec.ALAW_ID: // these codecs are always 8 bit
                case Codec.ULAW_ID:
                    sampleSize = 8;
                    break;
                case Codec.AAC_ID:
                    sampleSize = (int)meta.getSampleSize();
                    final List<QBoxNal> audioNals = qbox.getNals();
                    if (audioNals != null && audioNals.size() > 0) {
                        extraData = audioNals.get(0).getData();
                    }
                    break;
                default:
                    sampleSize = (int)meta.getSampleSize();
                    break;
            }
            // The channel mode comes from the most recent PSS header; if no header extra data was
            // seen it stays at the NORMAL default.
            final AudioStreamMetadata audioMeta = new AudioStreamMetadata(audioCodec,
                    (int)meta.getSampleRate(),
                    sampleSize,
                    (int)meta.getChannels(),
                    audioChannelMode,
                    extraData,
                    null);

            mp4builder.setAudioMeta(audioMeta);
        }
    }

    public boolean wasPerfectMdatFit() {
        return mp4builder.wasPerfectMdatFit();
    }

    public int getMdatContentOffset() {
        return mp4builder.getMdatContentOffset();
    }

}
