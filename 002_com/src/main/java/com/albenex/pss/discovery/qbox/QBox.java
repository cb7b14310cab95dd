/*
 * Holds one QBox from a stream file: the raw bytes without the trailing checksum, the parsed
 * QBoxHeader and optional QBoxPssHeader, and bookkeeping such as file position, index and the
 * previous audio and video timestamps, all set by whoever parses the file. Nearly every type and
 * flag query delegates to the header, so setHeader must run before them, and the PSS setters need
 * setPssHeader first. The write overloads all emit the same sequence: data, then four checksum
 * bytes when the header reports a CRC32. rebuildData regenerates data and the checksum from the
 * two headers, and toDump renders a one-line diagnostic of the box.
 */
package com.albenex.pss.discovery.qbox;

import com.albenex.pss.discovery.util.CommsByteBuffer;
import com.albenex.pss.discovery.util.DataWriteBuffer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.zip.CRC32;

/**
 * Represents a Qbox
 *
 */
public class QBox implements QBoxConstants {
    /**
     * Byte ceiling of 2,000,000 for a single QBox, exposed for callers.
     */
    public static final int MAX_QBOX_SIZE = 2000000;

    /**
     * When false, toDump leaves out the PSS header and pad details; the zero- and one-argument
     * constructors default it to true.
     */
    private boolean bodyParsed;
    private int index = 0; //The index of this QBox in file (assigned externally)
    private long pos = 0; //The position in file of the QBOX
    private QBoxHeader header;
    private QBoxPssHeader pssHeader;
    private long packageLen; // This is the package length entry in the sample of this Qbox

    /**
     * Timestamp of the preceding video sample, set externally; toDump subtracts it from this box's
     * CTS to show the delta.
     */
    private long lastVideoSampleCts;
    /**
     * Timestamp of the preceding audio sample, used the same way for audio boxes.
     */
    private long lastAudioSampleCts;
    /**
     * Padding byte count, shown by toDump only when nonzero and the body was parsed.
     */
    private long pad;
    private byte[] data; // The raw Qbox data without the crc -- 
                        //which will be the same as the section of the input file, excluding the trailing crc4...
    private long crc32;
    private long remainingBytes; // This will be the number of bytes to EOF when this qbox is parsed/passed.

    public QBox() {
        this(0);
    }

    public QBox(int index) {
        this(index, true);
    }

    public QBox(int index, boolean bodyParsed) {
        this.index = index;
        this.bodyParsed = bodyParsed;
    }

    public void setAudioEnabled(boolean b) {
        getPssHeader().setAudioEnabled(b);
    }

    /**
     * Output length is data.length, plus 4 when hasCrc32 is true; data and header must already be
     * set.
     */
    public void write(DataWriteBuffer wb) throws IOException {
        wb.write(data);
        if (hasCrc32()) {
            wb.write(getCrc32Data());
        }
    }

    public void write(OutputStream os) throws IOException {
        os.write(data);
        if (hasCrc32()) {
            os.write(getCrc32Data());
        }
    }

    /**
     * Feeds the digest exactly the bytes the other write overloads emit, so the hash matches the
     * serialized form.
     */
    public void write(MessageDigest md) {
        md.update(data);
        if (hasCrc32()) {
            md.update(getCrc32Data());
        }
    }

    public void write(RandomAccessFile raf) throws IOException {
        raf.write(data);
        if (hasCrc32()) {
            raf.write(getCrc32Data());
        }
    }

    /**
     * buf must hold data.length bytes, plus 4 when a CRC32 is present; otherwise arraycopy throws.
     */
    public void write(byte[] buf) {
        System.arraycopy(data, 0, buf, 0, data.length);
        if (hasCrc32()) {
            System.arraycopy(getCrc32Data(), 0, buf, data.length, 4);
        }
    }

    /**
     * Whether the data (and crc32) of this QBox can be regenerated from its parsed structure:
     * true for PSS header, PSS index and empty QBoxes.
     */
    public boolean canRebuildData() {
        return (isPssHeader() || isPssIndex() || isEmpty());
    }

    /**
     * Serializes the header at offset 0 and the PSS header at QBOX_HEADER_BYTES into data, then
     * resets packageLen and the checksum; header and pssHeader must both be non-null.
     */
    public void rebuildData() {
        assert isPssHeader(); // FIXME -- only handling a single type here ; do this for all sections ?
        // Size is the 24-byte QBox header plus the PSS header's serialized length.
        int boxSize = QBOX_HEADER_BYTES + getPssHeader().getByteLength(); // FIXME -- also msg data, crc32?...
        // Rounds up to a multiple of 4: 24 + 37 = 61 becomes (61 + 3) & ~3 = 64.
        boxSize = (boxSize + 3) & 0xfffffffc; //QBox always padded to 4of.
        header.setBoxSize(boxSize);

        // The existing array is reused when its length already equals the new size; otherwise a
        // zero-filled array of the new size replaces it.
        if (data == null || data.length != header.getBoxSize()) {
            // resize if needed...
            if (canRebuildData()) {
                // Update the "boxSize" and blank the data to match... Then update with our details...
                data = new byte[getBoxSize()];
            } else {
                // Reached only when the box is none of PSS header, PSS index or empty.
                throw new RuntimeException("Cannot rebuild this qbox type from scratch");
            }
        }

        DataWriteBuffer headerWb = new DataWriteBuffer();
        try {
            getHeader().write(headerWb);
            headerWb.save(data, 0);
            DataWriteBuffer wb = new DataWriteBuffer();
            getPssHeader().write(wb);
            // Skips the copy when the PSS header serialized no bytes.
            if (wb.getSize() != 0) {
                wb.save(data, QBOX_HEADER_BYTES);
            }
        } catch (IOException iox) {
            // Wraps the IOException so callers need not handle a checked exception.
            throw new RuntimeException("Unexpected error rebuilding data", iox);
        }

        // packageLen counts the bytes after the 24-byte header, padding included: 64 - 24 = 40 in
        // the example above.
        setPackageLen(header.getBoxSize() - QBOX_HEADER_BYTES);

        // The checksum comes last because it covers data, which now holds its final bytes.
        if (hasCrc32()) {
            recalculateCrc32();
        }
    }

    /**
     * A box with no payload, whose size is the 24-byte header alone.
     */
    public boolean isEmpty() {
        return header.getBoxSize() == QBOX_HEADER_BYTES;
    }

    public boolean isPssHeader() {
        return getHeader().isPssHeader();
    }

    public boolean isPssFooter() {
        return getHeader().isPssFooter();
    }

    public boolean isPssIndex() {
        return getHeader().isPssIndex();
    }

    public boolean isSampleData() {
        return header.isSampleData();
    }

    public boolean isAac() {
        return getHeader().isAac();
    }

    public boolean isG711() {
        return getHeader().isG711();
    }

    public boolean isMP2() {
        return getHeader().isMP2();
    }

    public boolean isH264() {
        return getHeader().isH264();
    }

    public boolean isMpeg4() {
        return getHeader().isMpeg4();
    }

    public boolean isJpeg() {
        return getHeader().isJpeg();
    }

    public boolean isAudio() {
        return getHeader().isAudio();
    }

    public boolean isVideo() {
        return getHeader().isVideo();
    }

    public boolean hasSampleMetaInfo() {
        return getHeader().hasSampleMetaInfo();
    }

    public boolean hasSampleCts() {
        return header.hasSampleCts();
    }

    public boolean hasConfigData() {
        return header.hasConfigData();
    }

    public boolean isAudioSampleCts() {
        return getHeader().isAudioSampleCts();
    }

    public boolean isVideoSampleCts() {
        return getHeader().isVideoSampleCts();
    }

    public boolean isVideoFrame() {
        return header.isVideoFrame();
    }

    public boolean isAudioFrame() {
        return header.isAudioFrame();
    }

    /**
     * True for a PSS header, a PSS index, or any box carrying configuration data.
     */
    public boolean isPssFileHeader() {
        return isPssHeader() || isPssIndex() || hasConfigData(); // FIXME -- else footer as well?...
    }

    /**
     * A video box whose header marks a sync point.
     */
    public boolean isIFrame() {
        return isVideo() && header.isSyncPoint();
    }

    /**
     * Narrows the header's box size to int.
     */
    public int getBoxSize() {
        return (int) header.getBoxSize();
    }

    public int getOffsetToNextQBox() {
        return header.getOffsetToNextQBox();
    }

    public long getSampleCts() {
        return header.getSampleCts();
    }

    public void setSampleCts(long cts) {
        header.setSampleCts(cts);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getCrc32() {
        return crc32;
    }

    public void setCrc32(long crc32) {
        this.crc32 = crc32;
    }

    /**
     * Encodes crc32 through CommsByteBuffer.putUnsignedInt into a new 4-byte array on each call.
     */
    private byte[] getCrc32Data() {
        CommsByteBuffer buf = CommsByteBuffer.allocate(4);
        buf.putUnsignedInt(crc32);
        return buf.array();
    }

    /**
     * Uses java.util.zip.CRC32 over the whole of data, which never includes the checksum bytes
     * themselves.
     */
    private void recalculateCrc32() { // NOTE the crc32 is across the raw data bytes...
        CRC32 crc = new CRC32();
        crc.update(data);
        crc32 = crc.getValue();
    }

    public void setPssHeader(QBoxPssHeader pssHeader) {
        this.pssHeader = pssHeader;
    }

    public QBoxPssHeader getPssHeader() {
        return pssHeader;
    }

    public void setPos(long pos) {
        this.pos = pos;
    }

    public long getPos() {
        return pos;
    }

    public void setHeader(QBoxHeader header) {
        this.header = header;
    }

    public QBoxHeader getHeader() {
        return header;
    }

    public boolean hasCrc32() {
        return header.hasCrc32();
    }

    public void setRemainingBytes(long remainingBytes) {
        this.remainingBytes = remainingBytes;
    }

    public long getRemainingBytes() {
        return remainingBytes;
    }

    public void setPackageLen(long packageLen) {
        this.packageLen = packageLen;
    }

    /**
     * Narrows the stored long to int.
     */
    public int getPackageLen() {
        return (int) packageLen;
    }

    public void setLastVideoSampleCts(long lastVideoSampleCts) {
        this.lastVideoSampleCts = lastVideoSampleCts;
    }

    public long getLastVideoSampleCts() {
        return lastVideoSampleCts;
    }

    public void setLastAudioSampleCts(long lastAudioSampleCts) {
        this.lastAudioSampleCts = lastAudioSampleCts;
    }

    public long getLastAudioSampleCts() {
        return lastAudioSampleCts;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setPad(long pad) {
        this.pad = pad;
    }

    public long getPad() {
        return pad;
    }

    /**
     * The PSS header starts immediately after the 24-byte QBox header.
     */
    public int getPssHeaderOffset() {
        return QBOX_HEADER_BYTES;
    }

    /**
     * These PSS delegates dereference pssHeader directly, so it must already be set.
     */
    public int getFileVersion() {
        return pssHeader.getFileVersion();
    }

    public void setSkipIndex(boolean skipIndex) {
        pssHeader.setSkipIndex(skipIndex);
    }

    public void setStreamingEnabled(boolean streamingEnabled) {
        pssHeader.setStreamingEnabled(streamingEnabled);
    }

    @Override
    public String toString() {
        return toDump(false);
    }

    public String dumpBoxFlags() {
        return String.format("%c%c%c%c%c%c%c%c%c",
                getHeader().hasBoxFlag(QBOX_FLAGS_SAMPLE_DATA_PRESENT) ? 'S' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_LAST_SAMPLE) ? 'L' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_PADDING_4) ? 'P' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_AUDIO_ONLY) ? 'A' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_VIDEO_ONLY) ? 'V' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_HEADER) ? 'H' : '_',
                isPssIndex() ? 'I' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_PREVIOUS_QBOX_UNRELIABLE) ? 'U' : '_',
                getHeader().hasBoxFlag(QBOX_FLAGS_FOOTER) ? 'F' : '_');
    }

    /**
     * Known types get a four-character label, with AAC space-padded and MP2 three characters long;
     * any other code prints as four hex digits, so PCM (0x0003) shows "0003".
     */
    public String dumpSampleStreamType() {
        switch (getHeader().getSampleStreamType()) {
            case QBOX_SAMPLE_TYPE_AAC:
                return " AAC";
            case QBOX_SAMPLE_TYPE_H264:
                return "H264";
            case QBOX_SAMPLE_TYPE_MPEG4:
                return "MPG4";
            case QBOX_SAMPLE_TYPE_G711:
                return "G711";
            case QBOX_SAMPLE_TYPE_JPEG:
                return "JPEG";
            case QBOX_SAMPLE_TYPE_MP2:
                return "MP2";
        }
        return String.format("%04x", getHeader().getSampleStreamType());
    }

    /**
     * Concatenates the index (optional), position, size, type, version, box flags, stream type and
     * id, sample flags, CTS and delta, and package length, then the PSS header dump and pad for
     * parsed bodies.
     */
    public String toDump(boolean showHeaderIndices) {
        String s = "";
        if (showHeaderIndices) {
            s += String.format("%6d| ", index);
        }
        // %.4s cuts the box type to at most four characters.
        s += String.format("0x%08x ql:%08x %.4s ",
                getPos(),
                getHeader().getBoxSize(),
                getHeader().getBoxType());
        // The top byte of the box flags prints as the version, so 0x01000021 gives "v01".
        s += String.format("v%02x ", getHeader().getBoxFlags() >> 24);
        s += dumpBoxFlags() + " ";
        s += dumpSampleStreamType();

        s += String.format(" %04x",
                getHeader().getSampleStreamId());
        // Ten letters for sample flag bits 0 to 8 in order, with P last for the padding mask over
        // the top byte.
        s += String.format(" %c%c%c%c%c%c%c%c%c%c",
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO) ? 'C' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_CTS_PRESENT) ? 'T' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_SYNC_POINT) ? 'S' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_DISPOSABLE) ? 'D' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_MUTE) ? 'M' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_BASE_CTS_INCREMENT) ? 'B' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_META_INFO) ? 'I' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_END_OF_SEQUENCE) ? 'e' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_END_OF_STREAM) ? 'E' : '_',
                getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_PADDING_MASK) ? 'P' : '_');

        // The delta is taken against the previous CTS of the same media kind held on this box: t
        // 93000 with a last video CTS of 90000 gives d 3000. Other timestamped boxes get no delta,
        // and boxes without a CTS print underscores for both.
        if (isAudioSampleCts()) {
            s += String.format(" t:%8s d:%6s",
                    getHeader().getSampleCts(),
                    getHeader().getSampleCts() - getLastAudioSampleCts());
        } else if (isVideoSampleCts()) {
            s += String.format(" t:%8s d:%6s",
                    getHeader().getSampleCts(),
                    getHeader().getSampleCts() - getLastVideoSampleCts());
        } else if (getHeader().hasSampleCts()) {
            s += String.format(" t:%8s d:______",
                    getHeader().getSampleCts());
        } else {
            s += String.format(" t:________ d:______");
        }
        s += String.format(" pklen:%6s", getPackageLen());
        // PSS header and pad details appear only when the body was parsed.
        if (bodyParsed) {
            if (isPssHeader()) {
                s += getPssHeader().toDump();
            }
            if (getPad() != 0) {
                s += String.format(" pad:%d", getPad());
            }
        }
        return s;
    }

    /**
     * Null-tolerant compact form such as "QBox[S____H___ H264]"; trim drops the leading space of "
     * AAC".
     */
    public static String toShortString(QBox qbox) {
        if (qbox == null) {
            return "NULL";
        }
        return "QBox[" + qbox.dumpBoxFlags() + " " + qbox.dumpSampleStreamType().trim() + "]";
    }

    /**
     * Sorts boxes by ascending sample CTS; both boxes must have their header set.
     */
    public static class CtsComparator implements Comparator<QBox> {

        @Override
        public int compare(QBox qbox1, QBox qbox2) {
            return (Long.valueOf(qbox1.getSampleCts()).compareTo(Long.valueOf(qbox2.getSampleCts())));
        }
    }
}
