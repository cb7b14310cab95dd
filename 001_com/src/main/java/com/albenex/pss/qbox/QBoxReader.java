/*
 * Reads a sequence of qboxes from a stream by keeping a large byte buffer of data that has been
 * read but not yet consumed. Each call to readQBox first discards any pending skip bytes, then
 * tries to parse a whole qbox at the current buffer offset; when too few bytes are present it
 * moves the unread tail to the front and reads more. The static parseQBox copies the raw box,
 * checks its CRC, and then parses the body in a fixed order: meta info, PSS header, footer and
 * index, then a sample header or a codec-specific reader. QBoxFileInfo builds running position,
 * count and timestamp stats as each box is parsed, and seek reopens the file, resetting the buffer
 * and stats.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.CRC32;

public class QBoxReader implements Closeable {

    /**
     * Exposes only readQBox from an inner reader and has no close method, so the stream handed in
     * is never closed through this wrapper.
     */
    public static class NonClosingQboxReader {
        private QBoxReader reader;

        public NonClosingQboxReader(InputStream is) {
            reader = new QBoxReader(is);
        }
        
        public QBox readQBox() throws IOException, MalformedQBoxException {
            return reader.readQBox();
        }
    }

    private static final Log LOG = Log.makeLog();
    private InputStream is;
    /**
     * Bytes still to discard before the next parse; set by the constructors and by seek, and used
     * up at the start of readQBox.
     */
    private long skip;
    private File file;

    private QBoxFileInfo fileInfo;

    /**
     * Valid unread data lies between bufferOffset and readSoFar; bytes before bufferOffset belong
     * to qboxes already returned.
     */
    private byte[] buffer = new byte[2000000];
    private int readSoFar = 0;
    private int bufferOffset = 0;
    /**
     * Cleared once the stream reports end of data; after that readQBox only parses what is already
     * buffered.
     */
    private boolean hasMore = true;

    public QBoxReader(File file, long skip) throws FileNotFoundException {
        this(createStream(file), skip);
        // The file is kept only so that seek can reopen it; readers built on a stream leave it
        // null and cannot seek.
        this.file = file;
    }

    public QBoxReader(File file) throws FileNotFoundException {
        this(file, 0L);
    }

    public QBoxReader(InputStream is, long skip) {
        this.is = is;
        this.skip = skip;
        fileInfo = new QBoxFileInfo();
    }

    public QBoxReader(InputStream is) {
        this(is, 0L);
    }

    private static BufferedInputStream createStream(File file) throws FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file), 2000000);
    }

    public QBoxFileInfo getFileInfo() {
        return fileInfo;
    }

    public QBox readQBox() throws IOException, MalformedQBoxException {
        // InputStream.skip may return 0 without being at the end, so one byte is read to tell a
        // stall from EOF; with skip=10 and skip returning 0, a successful read counts as 1 and 9
        // remain.
        while (skip > 0) {
            long skipped = is.skip(skip);
            if (skipped <= 0) {
                if (is.read() < 0) {
                    throw new EOFException("EOF when attempting to skip " + skip + " bytes");
                }
                skipped = 1;
            }
            skip -= skipped;
        }

        QBox qbox = null;

        while (hasMore && qbox == null) {

            // Returns null when the buffer does not yet hold a complete qbox, which sends control
            // to the refill branch below.
            qbox = parseQBox(buffer, bufferOffset, readSoFar - bufferOffset, fileInfo);
            if (qbox != null) {
                // Advances past the whole container, so the next call starts at the following qbox
                // header.
                bufferOffset += qbox.getOffsetToNextQBox();
            } else {
                if (bufferOffset != 0) {
                    // Compacts the buffer: with bufferOffset=1500000 and readSoFar=1900000, the
                    // 400000 unread bytes move to index 0 and readSoFar becomes 400000, leaving
                    // 1600000 bytes free.
                    System.arraycopy(buffer, bufferOffset, buffer, 0, readSoFar - bufferOffset);
                    readSoFar -= bufferOffset;
                    bufferOffset = 0;
                }
                int nRead = is.read(buffer, readSoFar, buffer.length - readSoFar);
                if (nRead == -1) {
                    hasMore = false;
                } else if (nRead == 0) {
                    LOG.warn("nRead=0! ReadSoFar=%d", readSoFar);
                } else {
                    readSoFar += nRead;
                }
            }
        }

        // Null here means the stream ended with no complete qbox left in the buffer.
        return qbox;
    }

    /**
    * Stateless qboxReader.  Parses standard length qbox.  Assumes that the buffer
    * contains a valid standard length qbox (no more and no less).
    */
    public static QBox readQBoxContainer(byte[] containerData) throws MalformedQBoxException {
        // Parses the body with no file stats; if the header sets the CRC flag the CRC is taken
        // from the 4 bytes after the box.
        return parseQBox(CommsByteBuffer.wrap(containerData), true, null, null);
    }

    public static QBox readQBox(byte[] qboxData, Long crc32) throws MalformedQBoxException {
        // A non-null crc32 replaces the CRC stored in the data; passing one for a qbox whose
        // header has no CRC flag throws.
        return parseQBox(CommsByteBuffer.wrap(qboxData), true, null, crc32);
    }

    /**
    * Stateless static method to read a QBox header.
    */
    public static QBoxHeader readQBoxHeader(InputStream is, boolean markAndReset) throws IOException, MalformedQBoxException {
        // Mark and reset let the caller peek at a header without consuming it, which needs a
        // stream that supports mark.
        if (markAndReset) {
            is.mark(QBoxConstants.QBOX_HEADER_BYTES);
        }
        QBoxHeader header = QBoxHeader.parse(IoUtil.readBytes(QBoxConstants.QBOX_HEADER_BYTES, is));
        if (markAndReset) {
            is.reset();
        }
        return header;
    }

    // Assumes CRC always applied as last 4 bytes in qbox
    public static boolean checkCrc(byte[] containerData, int offset, int containerSize) {
        // The stored CRC is the last 4 bytes and covers everything before them: offset 10 with
        // containerSize 100 reads the CRC at bytes 106..109 and checks bytes 10..105.
        int end = offset + containerSize;
        long givenCrc = DataUtil.getUnsignedInt(containerData, end-4);
        return checkCrc(containerData, offset, containerSize - 4, givenCrc);
    }

    private static boolean checkCrc(byte[] data, int offset, int qboxSize, long givenCrc) {

        CRC32 crc = new CRC32();
        crc.update(data, offset, qboxSize);

        long calculatedCrc = crc.getValue();

        if (givenCrc != calculatedCrc) {
            LOG.error("Calculated crc(0x%08x) doesn't match given crc(0x%08x)", calculatedCrc, givenCrc);
            return false;
        }

        return true;
    }

    public static QBox parseQBox(CommsByteBuffer buf, boolean parseBody, QBoxFileInfo fileStats, Long crc32) throws MalformedQBoxException {
        // File stats, when given, supply the absolute position and sequence number before any
        // bytes are read.
        QBox qbox = new QBox(0, parseBody);
        if (fileStats != null) {
            qbox.setPos(fileStats.nextQBoxPosition);
            qbox.setIndex(fileStats.nQBoxes);
        }

        // header
        buf.mark();
        QBoxHeader header = QBoxHeader.parse(buf);
        qbox.setHeader(header);
        // Resetting after the header parse makes getBytes copy the whole box including its header;
        // the second reset returns to the box start so the header skip below lines up.
        buf.reset();
        byte[] data = buf.getBytes((int) header.getBoxSize());
        qbox.setData(data);
        buf.reset();

        // The CRC sits just after boxSize bytes, outside the box size, and mark/reset reads it
        // without moving the position.
        if (qbox.hasCrc32()) {
            if (crc32 == null) {
                buf.mark();
                buf.skip(data.length);
                crc32 = buf.getUnsignedInt();
                buf.reset();
            }
            qbox.setCrc32(crc32);
            if (!checkCrc(data, 0, data.length, crc32)) {
                throw new MalformedQBoxException(String.format("CRC mismatch for qbox (given crc 0x%08x)", crc32));
            }
        } else if (crc32 != null) {
            throw new MalformedQBoxException("CRC given but hasCrc=false");
        }

        // Remaining bytes start as the body length and each parsed section below subtracts what it
        // consumed.
        qbox.setPackageLen(header.getBoxSize() - QBoxConstants.QBOX_HEADER_BYTES);
        qbox.setRemainingBytes(qbox.getPackageLen());

        buf.skip(QBoxConstants.QBOX_HEADER_BYTES);

        if (parseBody) {
            try {
                // sample meta info
                if (qbox.hasSampleMetaInfo()) {
                    qbox.setMetaInfo(qbox.isAudio() ? QBoxMetaInfo.parseAudio(buf) : QBoxMetaInfo.parseVideo(buf));
                    qbox.setRemainingBytes(qbox.getRemainingBytes() - 16L);
                }

                // PSS header
                if (qbox.isPssHeader()) {
                    QBoxPssHeader pssHeader = QBoxPssHeader.parse(buf);
                    qbox.setPssHeader(pssHeader);
                    qbox.setRemainingBytes(qbox.getRemainingBytes() - pssHeader.getByteLength());
                }

                // PSS footer
                if (qbox.isPssFooter()) {
                    QBoxPssFooter pssFooter = QBoxPssFooter.parse(buf);
                    qbox.setPssFooter(pssFooter);
                    qbox.setRemainingBytes(qbox.getRemainingBytes() - pssFooter.getByteLength());
                }

                // PSS index
                if (qbox.isPssIndex()) {
                    // Index entries are 16 bytes each, so a remainder means a malformed index; the
                    // catch below wraps this into MalformedQBoxException.
                    if (qbox.getRemainingBytes() % 16 != 0) {
                        throw new RuntimeException("Remaining bytes " + qbox.getRemainingBytes() + " not multiple of PssIndex size 16");
                    }
                    QBoxPssIndex index = QBoxPssIndex.parse(buf, (int) qbox.getRemainingBytes());
                    qbox.setPssIndex(index);
                    qbox.setRemainingBytes(0);
                }

				// sample header for non-sample track, otherwise the track data
                if (!qbox.isSampleData() && !qbox.isPssHeader() && !qbox.isPssFooter() && !qbox.isPssIndex()) {
                    qbox.setSample(QBoxSample.parse(buf));
                    qbox.setRemainingBytes(qbox.getRemainingBytes() - 8L);
                } else if (qbox.isSampleData() && qbox.isH264()) {
                    readH264Nals(qbox, buf);
                } else if (qbox.isSampleData() && qbox.isMpeg4()) {
                    readMpeg4Nals(qbox, buf, qbox.hasSampleMetaInfo());
                } else if (qbox.isSampleData() && qbox.isH265()) {
                    readH265Nals(qbox, buf);
                } else if (qbox.isSampleData() && qbox.isJpeg()) {
                    readJpegNals(qbox, buf);
                } else if (qbox.isSampleData() && qbox.isAac()) {
                    readAacNals(qbox, buf, qbox.hasSampleMetaInfo());
                } else if (qbox.isSampleData() && (qbox.isG711() || qbox.isUlaw())) {
                    readG711Nals(qbox, buf);
                } else if (qbox.isSampleData() && qbox.isMP2()) {
                    readMP2Nals(qbox, buf);
                } else if (qbox.isSampleData() && qbox.isJson()) {
                    readJsonTrack(qbox, buf);
                } else {
                    skipRemainingBytes(qbox, buf);
                }

            } catch (Throwable t) {
                throw new MalformedQBoxException("Error parsing qbox: " + t.getMessage(), t);
            }
        } else {
            // Without body parsing the whole body after the header is stepped over in one skip.
            buf.skip(qbox.getPackageLen());
        }

        // crc, if any
        if (qbox.hasCrc32()) {
            // Moves past the trailing CRC so the buffer ends up positioned at the next qbox.
            buf.skip(4);
        }

        // Stats are updated only after a successful parse, so a throwing qbox does not advance
        // nextQBoxPosition or nQBoxes.
        if (fileStats != null) {
            fileStats.update(qbox);
        }
        return qbox;
    }

    /**
    * Unrecognised data, or data we're not currently reading.  skip over remaining bytes
    * and set remaining bytes to zero.  Note that we leave the header intact.
    */
    private static void skipRemainingBytes(QBox qbox, CommsByteBuffer buffer) {
        buffer.skip((int) qbox.getRemainingBytes());
        qbox.setRemainingBytes(0);
    }

    private static void readH264Nals(QBox qbox, CommsByteBuffer buffer) {
        while (qbox.getRemainingBytes() > 0) {
            // fewer than 4 bytes left: treat them as padding
            if (qbox.getRemainingBytes() < 4) {
                qbox.setPad(qbox.getRemainingBytes());
                skipRemainingBytes(qbox, buffer);
            } else {
                QBoxNal nal = QBoxNal.parseH264(buffer);
                qbox.setRemainingBytes(qbox.getRemainingBytes() - nal.getByteLength());
                qbox.getNals().add(nal);
            }
        }
    }

    private static void readH265Nals(QBox qbox, CommsByteBuffer buffer) {
        while (qbox.getRemainingBytes() > 0) {
            // Fewer than 4 remaining bytes cannot hold a NAL, so they are recorded as padding and
            // skipped.
            if (qbox.getRemainingBytes() < 4) {
                qbox.setPad(qbox.getRemainingBytes());
                skipRemainingBytes(qbox, buffer);
            } else {
                QBoxNal nal = QBoxNal.parseH265(buffer);
                qbox.setRemainingBytes(qbox.getRemainingBytes() - nal.getByteLength());
                qbox.getNals().add(nal);
            }
        }
    }

    private static void readMpeg4Nals(QBox qbox, CommsByteBuffer buffer, boolean keepNal) {
        // Unlike H.264/H.265, the whole remaining body is handed to a single NAL parse; keepNal
        // follows whether the box has sample meta info.
        if (qbox.getRemainingBytes() < 4) {
            qbox.setPad(qbox.getRemainingBytes());
            buffer.skip((int) qbox.getRemainingBytes());
        } else {
            QBoxNal nal = QBoxNal.parseMpeg4(qbox.getRemainingBytes(), buffer, keepNal);
            qbox.getNals().add(nal);
        }
        qbox.setRemainingBytes(0);
    }

    private static void readJpegNals(QBox qbox, CommsByteBuffer buffer) {
        if (qbox.getRemainingBytes() < 4) {
            qbox.setPad(qbox.getRemainingBytes());
            buffer.skip((int) qbox.getRemainingBytes());
        } else {
            QBoxNal nal = QBoxNal.parseJpeg(qbox.getRemainingBytes(), buffer);
            qbox.getNals().add(nal);
        }
        qbox.setRemainingBytes(0);
    }

    private static void readAacNals(QBox qbox, CommsByteBuffer buffer, boolean keepNal) {
        if (qbox.getRemainingBytes() < 4) {
            qbox.setPad(qbox.getRemainingBytes());
            buffer.skip((int) qbox.getRemainingBytes());
        } else {
            QBoxNal nal = QBoxNal.parseAac(qbox.getRemainingBytes(), buffer, keepNal);
            qbox.getNals().add(nal);
        }
        qbox.setRemainingBytes(0);
    }

    private static void readG711Nals(QBox qbox, CommsByteBuffer buffer) {
        if (qbox.getRemainingBytes() < 4) {
            qbox.setPad(qbox.getRemainingBytes());
            buffer.skip((int) qbox.getRemainingBytes());
        } else {
            QBoxNal nal = QBoxNal.parseG711(qbox.getRemainingBytes(), buffer);
            qbox.getNals().add(nal);
        }
        qbox.setRemainingBytes(0);
    }

    private static void readMP2Nals(QBox qbox, CommsByteBuffer buffer) {
        if (qbox.getRemainingBytes() < 4) {
            qbox.setPad(qbox.getRemainingBytes());
            buffer.skip((int) qbox.getRemainingBytes());
        } else {
            QBoxNal nal = QBoxNal.parseMP2(qbox.getRemainingBytes(), buffer);
            qbox.getNals().add(nal);
        }
        qbox.setRemainingBytes(0);
    }

    private static void readJsonTrack(QBox qbox, CommsByteBuffer buffer) {
        try {
            byte[] data = buffer.getBytes((int)qbox.getRemainingBytes());
            int len = data.length;
            // Trailing zero bytes are trimmed as padding before JSON parsing; data ending in two
            // NUL bytes has its length reduced by 2.
            while (len > 0 && data[len - 1] == 0) {
                len--;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(data, 0, len);
            JsonElement j = JsonParser.parseReader(new InputStreamReader(bis, StringUtil.UTF8));
            qbox.setJson(j.getAsJsonObject());
        } catch (Throwable t) {
            LOG.warn("Invalid JSON qbox: %s", t.getMessage());
        }
    }

    /**
     * Returns null when fewer bytes than a header are buffered, or when the header's container
     * size exceeds what is buffered.
     */
    private QBox parseQBox(byte[] source, int offset, int length, QBoxFileInfo fileStats) throws MalformedQBoxException {
        QBox qbox = null;

        if (length >= QBoxConstants.QBOX_HEADER_BYTES) {
            CommsByteBuffer byteBuffer = CommsByteBuffer.wrap(source, offset, length);
            byteBuffer.mark();

            QBoxHeader header = QBoxHeader.parse(byteBuffer);
            byteBuffer.reset();

            // Container size is the distance to the next qbox, which takes in the trailing CRC
            // when present, so a box is parsed only once all of it is in the buffer.
            int containerSize = header.getOffsetToNextQBox();

            if (containerSize > byteBuffer.remaining()) {
                // QBox has indicated that it is too large.
                // Probably corrupted/malformed qbox. Let's do a sanity
                // check.
                if (containerSize > QBox.MAX_QBOX_SIZE) {
                    throw new IllegalArgumentException(String.format("qboxLength+crcLength(%d) > MAX_QBOX_SIZE(%d)!", containerSize, 2000000));
                }
            } else {
                // we've got enough bytes! Parse it...
                qbox = parseQBox(byteBuffer, true, fileStats, null);
            }
        }

        return qbox;
    }

    /**
     * Running stats for a stream of qboxes; nextQBoxPosition is the absolute offset of the next
     * box measured from where parsing began.
     */
    public static class QBoxFileInfo {
        long nextQBoxPosition;
        long lastAudioSampleCts;
        long lastVideoSampleCts;

        long nVideoSamples = 0;
        long nIframes = 0;
        // qboxes parsed so far
        int nQBoxes;

        public void update(QBox qbox) {
            nQBoxes++;
            nextQBoxPosition += qbox.getOffsetToNextQBox();

            // assumes each sample occurs only once per boxType and lastVideoSampleCts increases strictly with timestamp
            if (qbox.isAudioSampleCts() && !qbox.hasSampleMetaInfo()) {
                lastAudioSampleCts = qbox.getHeader().getSampleCts();
            } else if (qbox.isVideoSampleCts() && !qbox.hasSampleMetaInfo()) {
                nVideoSamples++;
                if (qbox.isIFrame()) {
                    nIframes++;
                }
                lastVideoSampleCts = qbox.getHeader().getSampleCts();
            }
        }

    }

    /**
     * Stays true until the stream reports end of data, even if no complete qbox is still buffered.
     */
    public boolean mayHaveMoreData() {
        return hasMore;
    }

    /**
     * This is an offset into the internal buffer, reset to 0 on compaction, not an absolute
     * position in the file.
     */
    public long getOffset() {
        return bufferOffset;
    }

    /**
     * Reopens the file and defers the move to absOffset to the next readQBox, which skips that
     * many bytes before parsing.
     */
    public void seek(long absOffset) throws IOException {
        if (file == null) {
            throw new UnsupportedOperationException("QBoxReader cannot re-open passed input stream");
        }

        // The old stream is closed before a new one is opened, and the buffer, EOF flag and stats
        // all restart from empty.
        close();
        is = createStream(file);
        readSoFar = 0;
        bufferOffset = 0;
        hasMore = true;
        skip = absOffset;
        fileInfo = new QBoxFileInfo();
    }

    @Override
    public void close() {
        // Closes the underlying stream; a later seek reopens it when the reader was built from a
        // file.
        IoUtil.close(is);
    }
}
