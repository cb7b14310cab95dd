package com.albenex.pss.discovery.qbox;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.CommsByteBuffer;
import com.albenex.pss.discovery.util.DataUtil;
import com.albenex.pss.discovery.util.DataWriteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

import org.apache.log4j.Logger;

/**
 * This class encapsulates a 'qbox' box header.
 */
public class QBoxHeader implements QBoxConstants {

    private static final Logger LOG = Log.makeLog();

    private long boxSize;
    private String boxType = "qbox";
    private int boxFlags;
    private int sampleStreamType;
    private int sampleStreamId;
    private int sampleFlags;
    private long sampleCts;

    public boolean isPssHeader() {
        return hasBoxFlag(QBOX_FLAGS_HEADER);
    }
    public boolean isPssFooter() {
        return hasBoxFlag(QBOX_FLAGS_FOOTER);
    }
    public boolean isPssIndex() {
        return hasBoxFlag(QBOX_FLAGS_INDEX);
    }
    public boolean isSampleData() {
        return hasBoxFlag(QBOX_FLAGS_SAMPLE_DATA_PRESENT);
    }

    /**
     * Might some <i>sampleMetaInfo</i> follow this header in the stream?
     */
    public boolean hasSampleMetaInfo() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_META_INFO);
    }

    /**
     * Might <i>configData</i> follow this header and/or the <i>sampleMetaInfo</i> (if
     * {@linkplain #hasSampleMetaInfo() present}) in the stream?
     */
    public boolean hasConfigData() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO);
    }

    /**
     * Does this header indicate that a {@linkplain #getSampleCts() <i>sampleCts</i>} 32-bit value is present in the 
     * header of this box?
     */
    public boolean hasSampleCts() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_CTS_PRESENT);
    }

    /**
     * Does this header indicate that a {@linkplain #getSampleCts() <i>sampleCts</i>} 32-bit value is present in the 
     * header of this box, <b>and</b> the sample stream is <b>{@linkplain #isAudio() audio}</b> data?
     */
    public boolean isAudioSampleCts() {
        // The CTS flag is combined with the stream type, so a CTS on any other stream type is not
        // counted as audio.
        return hasSampleCts() && isAudio();
    }

    /**
     * Does this header indicate that a {@linkplain #getSampleCts() <i>sampleCts</i>} 32-bit value is present in the 
     * header of this box, <b>and</b> the sample stream is <b>{@linkplain #isVideo() video}</b> data?
     */
    public boolean isVideoSampleCts() {
        return hasSampleCts() && isVideo();
    }

    /**
     * Does this header indicate that this is the first sample of a decodeable group / sequence of samples.
     */
    public boolean isSyncPoint() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_SYNC_POINT);
    }

    public boolean isAac() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_AAC;
    }

    public boolean isG711() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_G711;
    }

    public boolean isMP2() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_MP2;
    }

    public boolean isH264() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_H264;
    }

    public boolean isMpeg4() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_MPEG4;
    }

    public boolean isJpeg() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_JPEG;
    }

    public boolean isAudio() {
        return isAac() || isG711() || isMP2();
    }

    public boolean isVideo() {
        return isH264() || isMpeg4() || isJpeg();
    }

    /**
     * Is the data following the header a video frame (i.e. not <i>config</i> or <i>metaInfo</i>)?
     */
    public boolean isVideoFrame() {
        // A video sample counts as a frame only when it carries a CTS and no metaInfo. Config-only
        // samples without a CTS are therefore excluded.
        return isVideo() && hasSampleCts() && !hasSampleMetaInfo();
    }

    /**
     * Is the data following the header an audio frame (i.e. not <i>config</i> or <i>metaInfo</i>)?
     */
    public boolean isAudioFrame() {
        return isAudio() && hasSampleCts() && !hasSampleMetaInfo();
    }

    public void setBoxSize(int boxSize) {
        this.boxSize = boxSize;
    }

    public void setBoxType(String boxType) {
        this.boxType = boxType;
    }

    public void setBoxFlags(int boxFlags) {
        this.boxFlags = boxFlags;
    }

    public void setSampleStreamType(int sampleStreamType) {
        this.sampleStreamType = sampleStreamType;
    }

    public void setSampleStreamId(int sampleStreamId) {
        this.sampleStreamId = sampleStreamId;
    }

    public void setSampleFlags(int sampleFlags) {
        this.sampleFlags = sampleFlags;
    }

    public void setSampleCts(long sampleCts) {
        this.sampleCts = sampleCts;
    }

    /**
     * Enable or disable the boxFlags bit of interest.
     * 
     * @param boxFlag The box flag bit that is to be en/disabled.
     * @param enabled Is that bit to be set in the header?
     */
    public void enableBoxFlag(int boxFlag, boolean enabled) {
        if (enabled) {
            boxFlags |= boxFlag;
        } else {
            boxFlags &= ~boxFlag;
        }
    }

    /**
     * Attempt to parse a {@link QBoxHeader} starting at the next bytes in a stream.
     * 
     * @param rawData an MP4 'qbox' box starting with the four length bytes - i.e. what you probably get when you read from a QBOX container.
     * @return the parsed header.
     */
    public static QBoxHeader parse(byte[] rawData) throws IOException {
        return parse(CommsByteBuffer.wrap(rawData));
    }

    /**
     * Attempt to parse a {@link QBoxHeader} starting at the next bytes in a stream.
     * 
     * @param buf a buffer positioned at the start of a valid QBOX header, as signified by having the 4 length bytes, 
     *            followed by the type 4 byte string 'qbox' (or "QBOX").
     * @return the parsed header.
     */
    public static QBoxHeader parse(CommsByteBuffer buf) throws MalformedQBoxException {
        QBoxHeader hdr = new QBoxHeader();

        try {
            // The size is read as an unsigned 32-bit value but stored through an int. A size of
            // 2^31 or more ends up as a negative boxSize.
            hdr.boxSize = buf.getUnsignedIntAsInt();
            hdr.boxType = buf.getString(4);
            if (!"QBOX".equalsIgnoreCase(hdr.boxType)) {
                throw new MalformedQBoxException("Unsupported Qbox header box type '" + hdr.boxType + "'");
            }
            hdr.boxFlags = buf.getSignedInt();
            // Only versions 0 and 1 are accepted: version 1 means a CRC32 follows the box, and no
            // other value has a defined meaning here. The version lives in the top byte of
            // boxFlags, so it can only be checked after boxFlags is read.
            DataUtil.assertValue(hdr.getVersion(), 0, 1);
            hdr.sampleStreamType = buf.getUnsignedShort();
            hdr.sampleStreamId = buf.getUnsignedShort();
            hdr.sampleFlags = buf.getSignedInt();
            hdr.sampleCts = buf.getUnsignedInt();

            return hdr;
        } catch (Throwable t) {
            LOG.error(String.format("Error parsing QBoxHeader: parsed='%s'", hdr), t);
            throw new MalformedQBoxException("Error parsing QBoxHeader", t);
        }
    }

    /**
     * @param buf a buffer that may/may not contain a QBOX header.
     * @return -1 if a QBOX header start wasn't found, else the offset to the start of the QBOX header.
     */
    public static int findStartOfQBox(byte[] buf, int offset, int len) throws IOException {
        int hdrMiddle = 4, lenLen = 4;

        // The scan starts four bytes past offset because a type match at i means the length field
        // starts at i - 4. For example, "QBOX" at index 10 returns 6. The loop stops at len - 4 so
        // that the four bytes read at i always lie inside len.
        for (int i = offset + hdrMiddle; i < (len - lenLen); i++) {
            // This uses the platform default charset. For the ASCII bytes of "QBOX" that makes no
            // difference to the case-insensitive match.
            String s = new String(buf, i, lenLen);
            if ("QBOX".equalsIgnoreCase(s)) {
                return i - hdrMiddle;
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        return String.format(
            "QBoxHeader: boxSize=%d, boxType=%s, boxFlags=%d, sampleStreamType=%d, sampleStreamId=%d, sampleFlags=%d, sampleCts=%d",
            boxSize, boxType, boxFlags, sampleStreamType, sampleStreamId, sampleFlags, sampleCts);
    }

    public void write(OutputStream os) throws IOException {
        // The 24-byte buffer covers the fixed header: size 4, type 4, boxFlags 4, stream type 2,
        // stream id 2, sampleFlags 4, and sampleCts 4.
        CommsByteBuffer buf = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(buf);
        os.write(buf.array());
    }

    public void write(RandomAccessFile file) throws IOException {
        CommsByteBuffer buf = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(buf);
        file.write(buf.array());
    }

    public void write(DataWriteBuffer db) throws IOException {
        CommsByteBuffer buf = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(buf);
        db.write(buf.array());
    }

    public void write(CommsByteBuffer buf) throws IOException {
        buf.putUnsignedInt(boxSize);
        // boxType must be exactly four characters. Otherwise the header no longer fits the 24-byte
        // layout that readers expect.
        buf.putString(boxType);
        buf.putSignedInt(boxFlags);
        buf.putUnsignedShort(sampleStreamType);
        buf.putUnsignedShort(sampleStreamId);
        buf.putSignedInt(sampleFlags);
        buf.putUnsignedInt(sampleCts);
    }

    public QBoxHeader makeCopy() {
        QBoxHeader instance = new QBoxHeader();
        instance.boxSize = boxSize;
        instance.boxType = boxType;
        instance.boxFlags = boxFlags;
        instance.sampleStreamType = sampleStreamType;
        instance.sampleStreamId = sampleStreamId;
        instance.sampleFlags = sampleFlags;
        instance.sampleCts = sampleCts;

        return instance;
    }

    public long getSampleCts() {
        return sampleCts;
    }

    /**
     * The int is widened to a long with its sign, so a flags word with bit 31 set comes back
     * negative. Bit tests with hasBoxFlag are not affected.
     */
    public long getBoxFlags() {
        return boxFlags;
    }

    /**
     * The box's version - a positive byte value in range 0..255.
     */
    public int getVersion() {
        // The unsigned shift keeps the result in 0..255 even when the top bit of boxFlags is set.
        // For example, boxFlags 0x01000020 gives version 1.
        return (boxFlags >>> 24);
    }

    /**
     * The box's version - a positive byte value in range 0..255.
     */
    public void setVersion(int version) {
        // Only the low 8 bits of version are kept. Because the byte is sign-extended before the
        // shift, values 128..255 still land in the top byte, and the unsigned shift in getVersion
        // brings them back as 128..255.
        byte version_byte = (byte) version;
        boxFlags = (boxFlags & 0x00ffffff) | (((int) version_byte) << 24);
        assert getVersion() == version;
    }

    public long getSampleFlags() {
        return sampleFlags;
    }

    public int getSampleStreamType() {
        return sampleStreamType;
    }

    public int getSampleStreamId() {
        return sampleStreamId;
    }

    public long getBoxSize() {
        return boxSize;
    }

    public String getBoxType() {
        return boxType;
    }

    /**
     * @return The offset to the next QBOX header in the stream, i.e. the
     *         {@linkplain QBoxHeader#getBoxSize() qbox.hdr.boxSize}, plus the CRC that is contained in the stream if
     *         the header {@link QBoxHeader#getVersion() version field} is {@code 1}.
     */
    public int getOffsetToNextQBox() {
        // The CRC is not counted in boxSize, so 4 is added when the version is 1. For example,
        // boxSize 100 with version 1 gives an offset of 104.
        return (int) boxSize + (hasCrc32() ? 4 : 0);
    }

    /**
     * Does this header contain the specified {@linkplain #getBoxFlags()} flag bit. 
     */
    public boolean hasBoxFlag(long flag) {
        return (getBoxFlags() & flag) != 0L;
    }

    /**
     * Does this header contain the specified {@linkplain #getSampleFlags()} flag bit. 
     */
    public boolean hasSampleFlag(long flag) {
        return (sampleFlags & flag) != 0L;
    }

    /**
     * @return true iff a CRC32 value follows this QBox header <i>block</i>. This is signified by the
     *         {@linkplain #getVersion()} value being 1. 
     */
    public boolean hasCrc32() {
        return getVersion() == 1;
    }

}
