/*
 * Parses a CSX byte stream block by block and rewrites its media as an incremental MOV file, while
 * collecting stream metadata. offer scans for the four-byte marker, reads a 12-byte little-endian
 * header, and then either skips the payload or buffers it. Buffered blocks are passed to a parser
 * for their type. A frame-start block sets the stream id, codec type and timestamp that the next
 * media block uses, so that state is shared between consecutive blocks. Configuration and
 * frame-start blocks register the first video and first audio streams with Mp4IncrementalBuilder.
 * poll drains the builder's output, and endOfChunks completes the mdat.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.BookmarkInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.DownloadedToStoredFileMapping;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpFormatInfo;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Sps;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.EstimatedSizeMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilder;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.util.Arrays;

public class CsxFileProcessor extends ByteProcessingPipe.AbstractPipeProcessor implements MediaFileMetadataProcessor {
    private static final Log LOG = Log.makeLog();

    // CSX timestamps are in units of 100 nanoseconds; the mp4 output uses its own timebase
    private static final int TIMEBASE = 100000;
    /**
     * Dividing a 100-ns offset by 100 gives TIMEBASE ticks: one second is 10,000,000 units, which
     * becomes 100,000 ticks.
     */
    private static final long UTC_100NANOS_PER_TIMEBASE_TICKS = 100; // 100000 ticks per second so we have 100 UTC 100-nano units per tick
    private static final long UTC_100NANOS_TO_MPEG_TICK_NUM = 9, UTC_100NANOS_TO_MPEG_TICK_DENOM = 1000;  // 90000/10000000 = 9/1000
    private static final long JAVATICKS_PER_UTC_100NANOS = 10000;
    private static final long UTC_100NANOS_EPOCH = -62135596800000L;

    /**
     * The state persists across offer calls, so a marker, header or payload may span several
     * chunks.
     */
    private enum State { FIND_MARKER, HEADER, IGNORE_PAYLOAD, CAPTURE }
    private enum CodecType { VIDEO, AUDIO, NONE }

    private static final byte[] HEADER_MARKER = {0x48, 0x54, 0x4b, 0x50}; // "HTKP"
    private static final int BlockType_CSXMedia = 0x00;
    private static final int BlockType_CSXMediaFrameStart = 0x05;
    private static final int BlockType_CSXMediaConfigurationBlock = 0x06;
    private static final int BlockType_CSXMediaFileStart = 0x07;

    /**
     * Holds the 12 header bytes that follow the marker; only the first two ints, block type and
     * total length, are read.
     */
    private ByteBuffer hdrBuffer;
    private int markerPosition;
    private int blockType;
    private ByteBuffer capture;
    /**
     * Counts the payload bytes of the current block not yet consumed; it also caps how far the
     * capture buffer may grow.
     */
    private int payloadBytesRemaining;
    private State state = State.FIND_MARKER;
    private int compatibilityFlags;

    private EstimatedSizeMdatAllocator mdatAllocator;
    private Mp4IncrementalBuilder mp4builder;
    /**
     * Records per stream id whether its frames are video, audio or dropped, so each stream is set
     * up once.
     */
    private HashMap<String,CodecType> streamIdToCodecType = new HashMap<>();
    private String frameStreamId;
    private CodecType frameCodecType;
    private boolean isVideoH264;

    /**
     * Origin for all frame timestamps; the file-start block sets it, otherwise the first
     * frame-start block's time is used.
     */
    private Long baseUtc100Nanos;
    private boolean frameIsSyncPoint;
    private long frameCtsMp4Timebase;
    private long fileDurationMpegTicks;
    private VideoStreamMetadata videoMeta;
    private AudioStreamMetadata audioMeta;


    /**
     * pssFileSize feeds the mdat size estimate; startTime holds until a file-start block replaces
     * it.
     */
    public CsxFileProcessor(long pssFileSize, Date startTime) {
        hdrBuffer = ByteBuffer.allocate(12);
        hdrBuffer.order(ByteOrder.LITTLE_ENDIAN);
        mdatAllocator = new EstimatedSizeMdatAllocator(pssFileSize);
        mp4builder = new Mp4IncrementalBuilder(Mp4Builder.FileType.MOV, mdatAllocator, TIMEBASE, false);
        mp4builder.setStartTime(startTime);
    }

    @Override
    public Date getStartTime() {
        return mp4builder.getStartTime();
    }

    @Override
    public GeoLocation getLocation() {
        return null;
    }

    @Override
    public Range<Long> getCtsRange() {
        return null;
    }

    @Override
    public long getDuration() {
        // Measured in 90 kHz ticks: the furthest frame end recorded by parseMediaFrameStart.
        return fileDurationMpegTicks;
    }

    @Override
    public Boolean getEndOfRecording() {
        return null;
    }

    @Override
    public int getVideoCodec() {
        return videoMeta == null ? 0 : videoMeta.codec.dbValue();
    }

    @Override
    public int getAudioCodec() {
        return audioMeta == null ? 0 : audioMeta.codec.dbValue();
    }

    @Override
    public int getFrameWidth() {
        return videoMeta == null ? 0 : videoMeta.getSafeFrameSize().width;
    }

    @Override
    public int getFrameHeight() {
        return videoMeta == null ? 0 : videoMeta.getSafeFrameSize().height;
    }

    @Override
    public SimpleTransformMatrix getTransform() {
        return SimpleTransformMatrix.IDENT;
    }

    @Override
    public VideoDar getDar() {
        return VideoDar.SQUARE_PIXELS;
    }

    @Override
    public int getTicksPerFrame() {
        return 0;
    }

    @Override
    public List<BookmarkInfo> getBookmarks() {
        return null;
    }

    @Override
    public QBoxPssHeader getPssHeader() {
        return null;
    }

    @Override
    public DownloadedToStoredFileMapping getFileMapping() {
        return null;
    }

    @Override
    public Map<String, Variant> getAdditionalInformation() {
        return null;
    }

    /**
     * Each state consumes as many bytes as it can and the loop runs until the chunk is used up;
     * unfinished markers, headers and payloads are completed by later calls.
     */
    @Override
    public boolean offer(ByteProcessingPipe.DataChunk chunk) throws IOException {
        int offset = 0;
        byte[] data = chunk.getData();
        int len = chunk.getSize();

        while (offset < len) {
            switch (state) {
                case FIND_MARKER:
                    byte b = data[offset++]; // this state consumes a single byte per iteration
                    if (b == HEADER_MARKER[markerPosition]) {
                        if (++markerPosition == HEADER_MARKER.length) {
                            state = State.HEADER;
                            hdrBuffer.position(0);
                        }
                    } else {
                        // On a mismatch, matching restarts, but a byte equal to the first marker
                        // byte counts as position 1, so a repeated first byte just before a full
                        // marker does not hide it.
                        markerPosition = 0;
                        if (b == HEADER_MARKER[0])
                            markerPosition++;
                    }
                    break;

                case HEADER: // This state collects header bytes into a buffer
                    // Copies only the missing header bytes: with 5 bytes already held and 20 left
                    // in the chunk, 7 are copied and the header is then parsed.
                    int hdrBytes = Math.min(hdrBuffer.remaining(), len - offset);
                    hdrBuffer.put(data, offset, hdrBytes);
                    offset += hdrBytes;
                    if (!hdrBuffer.hasRemaining())
                        parseHeader();
                    break;

                case IGNORE_PAYLOAD:
                case CAPTURE:
                    // n is bounded by both the remaining payload and the chunk, so bytes belonging
                    // to the next block are never consumed here.
                    int n = Math.min(payloadBytesRemaining, len - offset);
                    if (state == State.CAPTURE) {
                        ensureCaptureCapacity(n);
                        capture.put(data, offset, n);
                    }
                    offset += n;
                    payloadBytesRemaining -= n;
                    if (payloadBytesRemaining == 0) {
                        if (state == State.CAPTURE) {
                            capture.flip();
                            parseCapturedBlock();
                        }
                        // After a payload, marker scanning resumes, so any bytes between blocks
                        // are skipped.
                        state = State.FIND_MARKER;
                        markerPosition = 0;
                    }
                    break;
            }
        }

        return true; // this src always accepts data
    }

    @Override
    public ByteProcessingPipe.DataChunk poll() throws IOException {
        ByteBuffer buff = mp4builder.poll();
        if (buff == null)
            return null;

        // If the buffer spans its whole backing array, that array is passed on uncopied; otherwise
        // the readable bytes are copied out.
        if (buff.hasArray() && buff.arrayOffset() == 0 && buff.position() == 0 && buff.array().length == buff.remaining())
            return new ByteProcessingPipe.DataChunk(buff.array());

        byte[] data = new byte[buff.remaining()];
        buff.get(data);
        return new ByteProcessingPipe.DataChunk(data);
    }

    @Override
    public void endOfChunks() throws IOException {
        mp4builder.setPssCompatibilityFlags(compatibilityFlags);
        mp4builder.mdatComplete();
    }

    private void parseHeader() {
        hdrBuffer.position(0);
        int blockType = hdrBuffer.getInt();
        int length = hdrBuffer.getInt();

        this.blockType = blockType & 0xff; // just care about block type code part
        // The declared length counts the marker and the 12-byte header, so a length of 116 leaves
        // 100 payload bytes; any length below 16 is logged and scanning restarts.
        payloadBytesRemaining =  length - HEADER_MARKER.length - 12;
        capture = null;
        if (payloadBytesRemaining < 0) {
            LOG.error("invalid CSX block length (%s)", length);
            payloadBytesRemaining = 0;
            state = State.FIND_MARKER;
            markerPosition = 0;
        } else if (shouldCapture()) {
            state = State.CAPTURE;
            capture = ByteBuffer.allocate(0);
            capture.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            state = State.IGNORE_PAYLOAD;
        }
    }

    // grows the capture buffer as payload bytes arrive, never beyond the declared payload size
    private void ensureCaptureCapacity(int additional) {
        if (capture.remaining() >= additional)
            return;
        long required = (long) capture.position() + additional;
        // Doubles the buffer where that is enough, but never past the declared payload: with 100
        // payload bytes, a 40-byte piece allocates 40; a following 60-byte piece needs 100,
        // max(100, 80) is 100, and the cap is 40 + 60 = 100.
        long newCapacity = Math.min((long) capture.position() + payloadBytesRemaining, Math.max(required, 2L * capture.capacity()));
        ByteBuffer grown = ByteBuffer.allocate((int) newCapacity);
        grown.order(ByteOrder.LITTLE_ENDIAN);
        capture.flip();
        grown.put(capture);
        capture = grown;
    }

    private boolean shouldCapture() {
        switch (blockType) {
        case BlockType_CSXMedia:
        case BlockType_CSXMediaFrameStart:
        case BlockType_CSXMediaFileStart:
            return true;

        case BlockType_CSXMediaConfigurationBlock: // ignore once the current frame's stream type is known
            return (frameCodecType == null);

        default:
            return false;
        }
    }

    private void parseCapturedBlock() {
        // Any exception from a block parser is logged and swallowed, so one malformed block does
        // not stop the stream, and scanning continues with the next marker.
        try {
            capture.position(0);

            switch (blockType) {
                case BlockType_CSXMedia:
                    parseFrameData();
                    break;
                case BlockType_CSXMediaFrameStart:
                    parseMediaFrameStart();
                    break;
                case BlockType_CSXMediaConfigurationBlock:
                    parseMediaConfigurationBlock();
                    break;
                case BlockType_CSXMediaFileStart:
                    parseMediaFileStartBlock();
                    break;
                default: // cannot happen
                    break;
            }
        } catch (Throwable t) {
            LOG.error(t, "Error parsing CSX file");
        }
    }

    // utc100Nanos = hundreds of nanoseconds, measured from 1st January 0001
    private void parseMediaFileStartBlock() {
        // The start time is an 8-byte little-endian value at offset 257; a shorter block is logged
        // and ignored, which keeps the constructor's start time.
        if (capture.remaining() < 257 + 8) {
            LOG.error("media file start block too small (%s)", capture.remaining());
            return;
        } else {
            capture.position(257);
            long startTime100nanos = capture.getLong();
            baseUtc100Nanos = startTime100nanos;
            mp4builder.setStartTime(utc100NanosToDate(startTime100nanos));
        }
    }

    public static Date utc100NanosToDate(long utcnanos) {
        // Integer division by 10000 turns 100-ns units into milliseconds (25,000 units become 2
        // ms), then the fixed offset UTC_100NANOS_EPOCH is added.
        return new Date(UTC_100NANOS_EPOCH + utcnanos / JAVATICKS_PER_UTC_100NANOS);
    }

    // Codec type id followed by a UTF-8 text block of codec attributes
    private void parseMediaConfigurationBlock() {
        if (capture.remaining() < 4) {
            LOG.error("media configuration block too small (%s)", capture.remaining());
            return;
        } else {
            // Only the low 16 bits of the type are kept; the rest of the block is the attribute
            // text.
            int codecType = capture.getInt() & 0xffff;
            byte[] codecDataBytes = new byte[capture.remaining()];
            capture.get(codecDataBytes);
            String codecDataString = new String(codecDataBytes, StandardCharsets.UTF_8);
            setupStream(codecType, codecDataString);
        }
    }

    private void setupStream(int codecType, String codecDataString) {
        VideoStreamMetadata videoMeta = null;
        AudioStreamMetadata audioMeta = null;
        // H264 and PCM need attribute text, so null text returns early and leaves the stream
        // unresolved; A-law and mu-law get fixed 8 kHz 8-bit mono metadata; other codecs are
        // logged and end up as NONE.
        Codec codec = getCodecFromCodecTypeId(codecType);

        if (codec != null) {
            switch (codec.dbValue()) {
                case Codec.H264_ID:
                    if (codecDataString == null)
                        return;
                    videoMeta = parseH264Metadata(codecDataString);
                    break;
                case Codec.PCM_S16LE_ID:
                    if (codecDataString == null)
                        return;
                    audioMeta = parsePcm16Metadata(codecDataString);
                    break;
                case Codec.ALAW_ID:
                    audioMeta = new AudioStreamMetadata(Codec.ALAW, 8000, 8, 1, null, null);
                    break;
                case Codec.ULAW_ID:
                    audioMeta = new AudioStreamMetadata(Codec.ULAW, 8000, 8, 1, null, null);
                    break;
                default:
                    LOG.info("Ignoring CSX track with codec %04x", codecType);
                    break;
            }
        }

        // Only the first video stream and the first audio stream reach the builder; any later
        // stream, or one whose metadata failed to parse, is recorded as NONE and its frames are
        // dropped.
        if (videoMeta != null && !mp4builder.hasVideoMeta()) {
            this.videoMeta = videoMeta;
            frameCodecType = CodecType.VIDEO;
            streamIdToCodecType.put(frameStreamId, frameCodecType);
            isVideoH264 = (videoMeta.codec == Codec.H264);
            mp4builder.setVideoMeta(videoMeta, 0);
        } else if (audioMeta != null && !mp4builder.hasAudioMeta()) {
            this.audioMeta = audioMeta;
            frameCodecType = CodecType.AUDIO;
            streamIdToCodecType.put(frameStreamId, frameCodecType);
            mp4builder.setAudioMeta(audioMeta);
        } else {
            frameCodecType = CodecType.NONE; // ignore data for this streamId
            streamIdToCodecType.put(frameStreamId, CodecType.NONE); // ignore data for this streamId
        }
    }

    private VideoStreamMetadata parseH264Metadata(String codecDataString) {
        VideoStreamMetadata videoMeta = null;
        try {
            H264ExtraData extraData = convertCsxDataToH264ExtraData(codecDataString);
            if (extraData == null)
                throw new IOException("Could not extract NALs");
            H264Sps sps = extraData.decodeSps();
            if (sps == null)
                throw new IOException("Could not extract SPS NAL");
            // Frame size comes from the SPS; the frame rate is fixed at 25.
            videoMeta = new VideoStreamMetadata(Codec.H264, new Dimension(sps.frameWidth, sps.frameHeight), null, 25.0, extraData.toExtraData());
        } catch (Throwable t) {
            LOG.error(t, "Error parsing H264 SPS PPS %s", codecDataString.trim());
        }
        return videoMeta;
    }

    // Looks for the first line with a sprop-parameter-sets attribute and decodes its base64 NAL units
    public static H264ExtraData convertCsxDataToH264ExtraData(String attributes) {
        SdpFormatInfo formatInfo = new SdpFormatInfo(0);
        // Lines are parsed in turn, and the first one with sprop-parameter-sets is used; null
        // means no line had it.
        for (String attributeLine : attributes.split("\n")) {
            formatInfo.setAttributes(attributeLine);
            String paramSets = formatInfo.getAttribute("sprop-parameter-sets");
            if (paramSets == null)
                continue;
            String[] bits = paramSets.split(",");
            List<ByteBuffer> nals = new ArrayList<ByteBuffer>();
            for (String bit : bits) {
                // Each comma-separated item is base64 whose bytes may hold Annex B units or one
                // bare NAL unit.
                ByteBuffer nalData = ByteBuffer.wrap(Base64.getDecoder().decode(bit));
                nals.addAll(H264Util.parseAnnexBNalUnitsOrSingleNalUnit(nalData));
            }
            return H264ExtraData.fromNals(nals);
        }
        return null;
    }

    private AudioStreamMetadata parsePcm16Metadata(String codecDataString) {
        AudioStreamMetadata audioMeta = null;
        try {
            SdpFormatInfo formatInfo = new SdpFormatInfo(0);
            formatInfo.setAttributes(codecDataString);
            String bitsStr = formatInfo.getAttribute("BitsPerSample");
            String sampleRateStr = formatInfo.getAttribute("SampleRate");
            String channelsStr = formatInfo.getAttribute("NumChannels");
            // SampleRate is required: without it, parseInt throws and null is returned; bit depth
            // defaults to 16 and channels to 1.
            audioMeta = new AudioStreamMetadata(Codec.PCM_S16LE, Integer.parseInt(sampleRateStr),
                    bitsStr == null ? 16 : Integer.parseInt(bitsStr),
                            channelsStr == null ? 1 : Integer.parseInt(channelsStr),
                                    null, null);
        } catch (Throwable t) {
            LOG.error(t, "Error parsing PCM audio metadata %s", codecDataString.trim());
        }

        return audioMeta;
    }

    private Codec getCodecFromCodecTypeId(int codecType) {
        // low byte is CODEC id
        switch (codecType & 0xff) {
        // Only the low byte is matched, so 0x011E and 0x001E both map to H264.
        case 0x01:
            return Codec.ULAW;
        case 0x15:
            return Codec.AAC;
        case 0x02:
            return Codec.PCM_S16LE;
        case 0x05:
            return Codec.MPEG4;
        case 0x06:
        case 0x11:
            return Codec.JPEG;
        case 0x12:
            return Codec.ALAW;
        case 0x10:
            return Codec.MP2;
        case 0x1E:
            return Codec.H264;
        default:
            return null;
        }
    }

    private void parseMediaFrameStart() {
        // The fixed part is 280 bytes: type code 4, frame type 1, time 8, duration 8, reserved 1,
        // stream id 256, reserved 2, all little-endian.
        if (capture.remaining() < 4 + 1 + 8 + 8 + 1 + 256 + 2) {
            LOG.error("media frame start block too small (%s)", capture.remaining());
            return;
        } else {
            int mediaTypeCode = capture.getInt();
            int mediaFrameType = capture.get();
            long dateTime100nanos = capture.getLong();
            long frameDurationMpegTicks = capture.getLong();
            capture.get(); // reserved

            byte[] streamIdBytes = new byte[256];
            capture.get(streamIdBytes);
            // The stream id ends at the first NUL within its 256 bytes; with no NUL, all 256 bytes
            // are used.
            int streamIdLen = 0;
            while (streamIdLen < streamIdBytes.length && streamIdBytes[streamIdLen] != 0)
                streamIdLen++;
            frameStreamId = new String(streamIdBytes, 0, streamIdLen, StandardCharsets.UTF_8);

            capture.getShort(); // reserved again
            // An unknown stream is set up from its type code alone; for H264 or PCM,
            // frameCodecType stays null, so the next configuration block is captured and supplies
            // the attributes.
            frameCodecType = streamIdToCodecType.get(frameStreamId);
            if (frameCodecType == null)
                setupStream(mediaTypeCode, null); // we don't know codec metadata for this stream yet, so only the codec id is used

            // H264 frames later recompute this flag from their first NAL unit.
            frameIsSyncPoint = (mediaFrameType == 1);
            if (baseUtc100Nanos == null)
                baseUtc100Nanos = dateTime100nanos;

            long utcNanosOffset = dateTime100nanos - baseUtc100Nanos;
            // Timestamps are offsets from baseUtc100Nanos: a frame 2 s later (20,000,000 units)
            // gets 180,000 at 90 kHz and 200,000 TIMEBASE ticks.
            long frameCtsMpegTicks = (utcNanosOffset * UTC_100NANOS_TO_MPEG_TICK_NUM) / UTC_100NANOS_TO_MPEG_TICK_DENOM;
            // Taking the maximum keeps out-of-order frames from shrinking the duration.
            fileDurationMpegTicks = Math.max(fileDurationMpegTicks, frameCtsMpegTicks + frameDurationMpegTicks);

            frameCtsMp4Timebase = utcNanosOffset / UTC_100NANOS_PER_TIMEBASE_TICKS;
        }
    }

    private void parseFrameData() {
        switch (frameCodecType) {
        case VIDEO:
            if (isVideoH264) {
                trimH264Frame(); // skip leading SPS/PPS NAL units and trailing zero bytes
                frameIsSyncPoint = capture.hasRemaining() && ((capture.get(capture.position()) & 0x1F) == 5); // NAL type 5 = IDR slice
                // The sample is stored as a 4-byte big-endian length followed by the trimmed
                // bytes, so its indexed size is 4 plus the remaining bytes.
                mp4builder.addVideoIndexEntry(frameCtsMp4Timebase, 4 + capture.remaining(), 0, 4 + capture.remaining(), frameIsSyncPoint);
                ByteBuffer nalLength = ByteBuffer.allocate(4);
                nalLength.order(ByteOrder.BIG_ENDIAN);
                nalLength.putInt(capture.remaining());
                nalLength.flip();
                mp4builder.addMdatData(nalLength);
                mp4builder.addMdatData(capture);
            } else {
                mp4builder.addVideoIndexEntry(frameCtsMp4Timebase, capture.remaining(), 0, capture.remaining(), frameIsSyncPoint);
                mp4builder.addMdatData(capture);
            }
            break;
        case AUDIO:
            mp4builder.addAudioIndexEntry(frameCtsMp4Timebase, capture.remaining(), 0, capture.remaining());
            mp4builder.addMdatData(capture);
            break;
        case NONE: // got data for unknown stream - eg. we didn't find codec metadata
            break;
        }
    }

    private void trimH264Frame() {
        // Loops until the position rests on the first byte of a NAL unit that is neither SPS nor
        // PPS, or until the buffer is exhausted.
        do {
            findStartOfNal(); // advance past the next start code
            if (!capture.hasRemaining())
                break;

            int nalType = (capture.get(capture.position()) & 0x1F);
            if (nalType != 7 && nalType != 8) // 7 = SPS, 8 = PPS
                break;

        } while (true);

        // trim trailing zero bytes
        for (int i = 0; i < 3 && capture.hasRemaining(); i++) {
            // Each pass tests the current last byte, so at most three trailing zeros are removed
            // and a non-zero last byte stops the removal.
            if (capture.get(capture.limit()-1) == 0)
                capture.limit(capture.limit() - 1);
        }
    }

    /**
     * Consumes bytes up to and including a 0x01 preceded by at least three zeros, so only
     * four-byte start codes match; if there is none, the whole buffer is consumed.
     */
    private void findStartOfNal() {
        int zeros = 0;
        while (capture.hasRemaining()) {
            byte b = capture.get();
            if (b == 1 && (zeros >= 3))
                break;
            if (b == 0)
                zeros++;
            else
                zeros = 0;
        }
    }

    /**
     * Converts one CSX file to MOV, offering 1024-byte chunks and draining poll after each chunk
     * and again after endOfChunks.
     */
    public static void main(String[] args) {
        File f = new File("D:\\dev\\videos\\csx\\CH0_2017_02_03__16_42_23_112.csx");
        File o = new File("D:\\dev\\videos\\csx\\banana.mov");

        try (FileInputStream fis = new FileInputStream(f);
                FileOutputStream fos = new FileOutputStream(o) ){
            CsxFileProcessor processor = new CsxFileProcessor(f.length(), new Date());
            while (true) {
                byte[] buff = new byte[1024];
                int read = fis.read(buff);
                if (read == -1)
                    break;
                else if (read < buff.length)
                    buff = Arrays.copyOf(buff,  read);

                processor.offer(new ByteProcessingPipe.DataChunk(buff));
                ByteProcessingPipe.DataChunk chunk;
                while ((chunk = processor.poll()) != null) {
                    fos.write(chunk.getData());
                }
            }

            processor.endOfChunks();
            ByteProcessingPipe.DataChunk chunk;
            while ((chunk = processor.poll()) != null) {
                fos.write(chunk.getData());
            }

        } catch (Throwable t) {
            LOG.error(t, "argh");
        }

    }
}
