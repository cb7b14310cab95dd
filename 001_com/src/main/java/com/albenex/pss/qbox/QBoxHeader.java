/*
 * Holds the fixed 24-byte header at the start of every qbox and converts it to and from bytes.
 * parse reads the fields in wire order (size, type, flags, stream type, stream id, sample flags,
 * CTS), and write emits them in that same order, so a parsed header written back keeps its layout.
 * The top byte of the box flags is the format version, which also decides whether a 4-byte CRC
 * follows the box. The predicates test box flags, sample flags or the stream type to classify a
 * box.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataUtil;
import com.albenex.pss.util.DataWriteBuffer;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class QBoxHeader implements QBoxConstants {

    private static final Log LOG = Log.makeLog();
    // Header (0-11)
    private long boxSize;
    /**
     * The default is lowercase; parse accepts the type in any case, and write emits whatever is
     * stored here.
     */
    private String boxType = "qbox";
    /**
     * The lower 24 bits hold QBOX_FLAGS_* bits and the top 8 bits hold the version.
     */
    private int boxFlags;
    // Sample (12-23)
    private int sampleStreamType;
    private int sampleStreamId;
    private int sampleFlags;
    /**
     * Read as an unsigned 32-bit value, so it covers 0 to 4294967295 ticks at 90 ticks per ms.
     */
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

    public boolean isPrerecord() {
        return hasBoxFlag(QBOX_FLAGS_PRE_RECORD);
    }

    public boolean hasSampleMetaInfo() {
        return hasSampleFlag((QBOX_SAMPLE_FLAGS_META_INFO));
    }

    public boolean hasConfigData() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO);
    }

    public boolean hasSampleCts() {
        return hasSampleFlag(QBOX_SAMPLE_FLAGS_CTS_PRESENT);
    }

    public boolean isAudioSampleCts() {
        return hasSampleCts() && isAudio();
    }

    public boolean isVideoSampleCts() {
        return hasSampleCts() && isVideo();
    }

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

    public boolean isUlaw() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_ULAW;
    }

    public boolean isPcm() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_PCM;
    }

    public boolean isH264() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_H264;
    }

    public boolean isH265() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_H265;
    }

    public boolean isMpeg4() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_MPEG4;
    }

    public boolean isJpeg() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_JPEG;
    }

    public boolean isEvent() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_EVENT;
    }

    /**
     * Audio means an AAC, G.711, MP2, u-law or PCM stream type; types such as event, GPS or JSON
     * count as neither audio nor video.
     */
    public boolean isAudio() {
        return isAac() || isG711() || isMP2() || isUlaw() || isPcm();
    }

    public boolean isVideo() {
        return isH264() || isMpeg4() || isH265() || isJpeg();
    }

    public boolean isGps() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_GPS;
    }

    public boolean isBurn() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_BURN;
    }

    public boolean isJson() {
        return getSampleStreamType() == QBOX_SAMPLE_TYPE_JSON;
    }

    /**
     * A video frame is a video sample that has a CTS and no meta info, so boxes flagged with meta
     * info are left out of frame counts.
     */
    public boolean isVideoFrame() {
        return isVideo() && hasSampleCts() && !hasSampleMetaInfo();
    }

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
     * Sets or clears only the bits in the given mask, so other flags and the version byte stay as
     * they are unless the mask covers them.
     */
    public void enableBoxFlag(int flag, boolean enabled) {
        if (enabled) {
            this.boxFlags |= flag;
        } else {
            this.boxFlags &= ~flag;
        }
    }

    public static QBoxHeader parse(byte[] boxHeaderData) throws MalformedQBoxException {
        return parse(CommsByteBuffer.wrap(boxHeaderData));
    }

    /**
     * Any failure, including the box-type mismatch thrown inside the try, is logged with the
     * fields parsed so far and rethrown wrapped in a MalformedQBoxException.
     */
    public static QBoxHeader parse(CommsByteBuffer cbb) throws MalformedQBoxException {
        QBoxHeader header = new QBoxHeader();

        try {
            header.boxSize = cbb.getUnsignedIntAsInt();
            header.boxType = cbb.getString(QBOX_HEADER_BOX_TYPE_BYTES);
            if (!QBOX_HEADER_BOX_TYPE.equalsIgnoreCase(header.boxType)) {
                throw new MalformedQBoxException("Unsupported Qbox header box type '" + header.boxType + "'");
            }
            header.boxFlags = cbb.getSignedInt();
            // Ensure we recognise version & crc
            DataUtil.assertValue(header.getVersion(), QBOX_VERSION_MG1264, QBOX_VERSION_CRC32);
            header.sampleStreamType = cbb.getUnsignedShort();
            header.sampleStreamId = cbb.getUnsignedShort();
            header.sampleFlags = cbb.getSignedInt();
            header.sampleCts = cbb.getUnsignedInt();
            return header;

        } catch (Throwable t) {
            LOG.error(t, "Error parsing QBoxHeader: parsed='%s'", header);
            throw new MalformedQBoxException("Error parsing QBoxHeader", t);
        }
    }

    /**
     * Scans for the "QBOX" type string, starting 4 bytes past offset because the type follows the
     * 4-byte size, and returns the index of that size field; a type found at index 10 returns 6.
     * numBytesRead is an end index into byteBuffer, and the loop bound keeps every 4-byte window
     * inside it. The result is -1 if there is no match.
     */
    public static int findStartOfQBox(byte[] byteBuffer, int offset, int numBytesRead) throws IOException {
        for (int i = offset + QBOX_HEADER_BOX_TYPE_OFFSET; i <= numBytesRead - QBOX_HEADER_BOX_TYPE_BYTES; ++i) {
            String boxType = new String(byteBuffer, i, QBOX_HEADER_BOX_TYPE_BYTES);
            if (QBOX_HEADER_BOX_TYPE.equalsIgnoreCase(boxType)) {
                return (i - QBOX_HEADER_BOX_TYPE_OFFSET);
            }
        }

        return -1;
    }

    @Override
    public String toString() {
        return String.format("QBoxHeader: boxSize=%d, boxType=%s, boxFlags=%d, sampleStreamType=%d, sampleStreamId=%d,"
                        + " sampleFlags=%d, sampleCts=%d", boxSize, boxType, boxFlags, sampleStreamType, sampleStreamId,
                sampleFlags, sampleCts);
    }

    /**
     * Each write overload serializes into a fresh 24-byte buffer and then writes the whole array
     * in one call.
     */
    public void write(OutputStream os) throws IOException {
        CommsByteBuffer cc = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(cc);
        os.write(cc.array());
    }

    public void write(RandomAccessFile raf) throws IOException {
        CommsByteBuffer cc = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(cc);
        raf.write(cc.array());
    }

    public void write(DataWriteBuffer db) throws IOException {
        CommsByteBuffer cc = CommsByteBuffer.allocate(QBOX_HEADER_BYTES);
        write(cc);
        db.write(cc.array());
    }

    /**
     * The field order here must match parse; changing only one of the two breaks round trips.
     */
    public void write(CommsByteBuffer cc) throws IOException {
        cc.putUnsignedInt(boxSize);
        cc.putString(boxType);
        cc.putSignedInt(boxFlags);
        cc.putUnsignedShort(sampleStreamType);
        cc.putUnsignedShort(sampleStreamId);
        cc.putSignedInt(sampleFlags);
        cc.putUnsignedInt(sampleCts);
    }

    /**
     * All fields are primitives or an immutable String, so the copy shares no mutable state with
     * the original.
     */
    public QBoxHeader makeCopy() {
        QBoxHeader copy = new QBoxHeader();
        copy.boxSize = this.boxSize;
        copy.boxType = this.boxType;
        copy.boxFlags = this.boxFlags;
        copy.sampleStreamType = this.sampleStreamType;
        copy.sampleStreamId = this.sampleStreamId;
        copy.sampleFlags = this.sampleFlags;
        copy.sampleCts = this.sampleCts;
        return copy;
    }

    public long getSampleCts() {
        return sampleCts;
    }

    public long getBoxFlags() {
        return boxFlags;
    }

    /**
     * The unsigned shift keeps the version in the range 0-255, never negative.
     */
    public int getVersion() {
        return (boxFlags >>> 24); // Last 3 bytes of UINT (SBZ) and MSB is Version
    }

    /**
     * Keeps the lower 24 flag bits and replaces the top byte; flags 0x20 with version 1 give
     * 0x01000020. Only the low 8 bits of version are kept.
     */
    public void setVersion(int version) {
        byte newVersion = (byte) version;
        boxFlags = boxFlags & 0xffffff | (newVersion << 24);
        assert (getVersion() == version);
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
     * Distance to the next box is boxSize, plus 4 CRC bytes for version QBOX_VERSION_CRC32; a
     * boxSize of 100 at that version gives 104.
     */
    public int getOffsetToNextQBox() {
        return (int) boxSize + (hasCrc32() ? 4 : 0);
    }

    public boolean hasBoxFlag(long flag) {
        return (getBoxFlags() & flag) != 0;
    }

    public boolean hasSampleFlag(long flag) {
        return (sampleFlags & flag) != 0;
    }

    public boolean hasCrc32() {
        return getVersion() == QBOX_VERSION_CRC32;
    }
}
