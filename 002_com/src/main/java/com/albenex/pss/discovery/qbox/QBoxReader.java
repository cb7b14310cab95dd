package com.albenex.pss.discovery.qbox;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.CommsByteBuffer;
import com.albenex.pss.discovery.util.DataUtil;
import com.albenex.pss.discovery.util.FileInputStream;
import com.albenex.pss.discovery.util.IoUtil;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;

/**
 * Reads {@link QBox}es one after another from a file or an input stream.
 */
public class QBoxReader implements Closeable {
	private static final Logger LOG = Log.makeLog();

	/**
	 * A {@link QBox} reader that does not close the input stream.
	 */
	public static class NonClosingQboxReader {
		private QBoxReader reader;

		public NonClosingQboxReader(InputStream is) {
			reader = new QBoxReader(is);
		}

		public QBox readQBox() throws IOException {
			return reader.readQBox();
		}
	}

	private InputStream is;

	private long skip;
	/**
	 * Set on construction when a file is read, and not when an input stream is
	 * read directly.
	 */
	private File file;
	// set during parsing
	private QBoxFileInfo fileInfo;

	/**
	 * Largest qbox this reader can hold; a longer one makes parsing throw.
	 */
	private byte[] buffer = new byte[5 * 400 * 1000];
	// how many bytes have been read from "is" into "buffer"
	private int readSoFar = 0;
	// how many bytes in "buffer" have already been processed
	private int bufferOffset = 0;

	private boolean hasMore = true;

	public QBoxReader(File file, long skip) throws FileNotFoundException {
		this(createStream(file), skip);
		this.file = file;
	}

	public QBoxReader(File file) throws FileNotFoundException {
		this(file, 0);
	}

	public QBoxReader(InputStream is, long skip) {
		this.is = is;
		this.skip = skip;
		this.fileInfo = new QBoxFileInfo();
	}

	public QBoxReader(InputStream is) {
		this(is, 0);
	}

	private static BufferedInputStream createStream(File file) throws FileNotFoundException {
		return new BufferedInputStream(new FileInputStream(file), 2000000);
	}

	public QBoxFileInfo getFileInfo() {
		return fileInfo;
	}

	/**
	 * @return a {@link QBox} or <code>null</code> for no more.
	 */
	public QBox readQBox() throws IOException {
		// The skip is applied lazily on the first read, so a seek only takes effect here; a
		// skip that makes no progress reads one byte to tell end of stream from a pause.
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
			// A null result means the buffer does not yet hold a whole qbox, so more bytes are
			// read and parsing is retried.
			qbox = parseQBox(buffer, bufferOffset, readSoFar - bufferOffset, fileInfo);
			if (qbox != null) {
				// Advance past the qbox including its crc, so the next parse starts at the
				// following header.
				bufferOffset += qbox.getOffsetToNextQBox();
				continue;
			}

			// Compacting before each read keeps the free space at the end large enough for a qbox
			// up to the buffer size.
			if (bufferOffset != 0) {
				// shuffle what we haven't processed to start of buffer
				System.arraycopy(buffer, bufferOffset, buffer, 0, readSoFar - bufferOffset);
				readSoFar -= bufferOffset;
				bufferOffset = 0;
			}
			int nRead = is.read(buffer, readSoFar, buffer.length - readSoFar);
			// At end of stream any partial qbox left in the buffer is dropped and null is
			// returned.
			if (nRead == -1) {
				hasMore = false;
			} else if (nRead == 0) {
				LOG.warn(String.format("nRead=0! ReadSoFar=%d", readSoFar));
			} else {
				readSoFar += nRead;
			}
		}

		return qbox;
	}

	public static QBox readQBoxContainer(byte[] containerData) throws MalformedQBoxException {
		return parseQBox(CommsByteBuffer.wrap(containerData), true/* parseBody */, null/* fileStats */, null /*knownCrc*/);
	}

	public static QBox readQBox(byte[] qboxData, Long crc32) throws MalformedQBoxException {
		return parseQBox(CommsByteBuffer.wrap(qboxData), true/* parseBody */, null/* fileStats */, crc32);
	}

	/**
	 * Try reading qbox header from given input stream.
	 * @param markAndReset whether to reset the stream to before the header after reading it
	 */
	public static QBoxHeader readQBoxHeader(InputStream is, boolean markAndReset) throws IOException {
		if (markAndReset)
			is.mark(QBoxConstants.QBOX_HEADER_BYTES);
		QBoxHeader header = QBoxHeader.parse(IoUtil.readBytes(QBoxConstants.QBOX_HEADER_BYTES, is));
		if (markAndReset)
			is.reset();
		return header;
	}

	public static boolean checkCrc(byte[] containerData, int offset, int containerSize) {
		// containerSize includes the trailing 4-byte crc, which is excluded from the checksum.
		int end = offset + containerSize;
		// crc is stored in the last 4 bytes
		long qboxCrc = DataUtil.getUnsignedInt(containerData, end - 4);

		return checkCrc(containerData, offset, containerSize - 4, qboxCrc);
	}

	private static boolean checkCrc(byte[] data, int off, int qboxSize, long givenCrc) {
		CRC32 crc = new CRC32();
		crc.update(data, off, qboxSize);
		long calculatedCrc = crc.getValue();
		if (givenCrc != calculatedCrc) {
			LOG.error(String.format("Calculated crc(0x%08x) doesn't match given crc(0x%08x)", calculatedCrc, givenCrc));
			return false;
		}
		return true;
	}

	/**
	 * Parse the qbox at the current position of the passed byte buffer.
	 */
	public static QBox parseQBox(CommsByteBuffer buf, boolean parseBody, QBoxFileInfo fileStats, Long crc32) throws MalformedQBoxException {
		QBox qbox = new QBox(0, parseBody);
		if (fileStats != null) {
			qbox.setPos(fileStats.nextQBoxPosition);
			qbox.setIndex(fileStats.nQBoxes);
		}

		buf.mark();
		QBoxHeader header = QBoxHeader.parse(buf);
		qbox.setHeader(header);
		// seek back to start of qbox
		buf.reset();
		// read qbox data
		byte[] data = buf.getBytes((int) header.getBoxSize());
		qbox.setData(data);

		// Reset again so the crc read and header skip below start from the qbox start.
		buf.reset();
		// check CRC for qboxes that have it
		if (qbox.hasCrc32()) {
			// if we know the crc, don't read
			if (crc32 == null) {
				buf.mark();
				buf.skip(data.length);
				crc32 = buf.getUnsignedInt();
				buf.reset();
			}

			qbox.setCrc32(crc32);
			// A mismatch is only logged; the qbox is still returned.
			checkCrc(data, 0, data.length, crc32);

		} else {
			if (crc32 != null) {
				throw new MalformedQBoxException("CRC given but hasCrc=false");
			}
		}

		// Package length is the box size minus the 24-byte header, e.g. box size 100 gives 76.
		qbox.setPackageLen(header.getBoxSize() - QBoxConstants.QBOX_HEADER_BYTES);
		qbox.setRemainingBytes(qbox.getPackageLen());

		// skip the header, already parsed above
		buf.skip(QBoxConstants.QBOX_HEADER_BYTES);

		if (parseBody) {
			if (qbox.isPssHeader()) {
				QBoxPssHeader pssHeader = QBoxPssHeader.parse(buf);
				qbox.setPssHeader(pssHeader);
				qbox.setRemainingBytes(qbox.getRemainingBytes() - pssHeader.getByteLength());
			} else {
				skipRemainingBytes(qbox, buf);
			}
		} else {
			buf.skip(qbox.getPackageLen());
		}

		if (qbox.hasCrc32()) {
			// skip crc, now we've checked it
			buf.skip(4);
		}

		if (fileStats != null) {
			fileStats.update(qbox);
		}

		return qbox;
	}

	private static void skipRemainingBytes(QBox qbox, CommsByteBuffer buffer) {
		buffer.skip((int) qbox.getRemainingBytes());
		qbox.setRemainingBytes(0);
	}

	private QBox parseQBox(byte[] buf, int offset, int available, QBoxFileInfo fileStats) throws MalformedQBoxException {
		QBox qbox = null;
		// Fewer than 24 bytes cannot even hold a header, so wait for more input.
		if (available >= QBoxConstants.QBOX_HEADER_BYTES) {
			CommsByteBuffer buf2 = CommsByteBuffer.wrap(buf, offset, available);
			buf2.mark();
			QBoxHeader header = QBoxHeader.parse(buf2);
			buf2.reset();
			// bytes taken by the whole qbox, including any crc
			int qboxLength = header.getOffsetToNextQBox();

			// If the qbox cannot fit even in an empty buffer it can never be read, so fail instead
			// of looping.
			if (qboxLength > buf2.remaining()) {
				if (qboxLength > buffer.length) {
					throw new IllegalArgumentException(String.format("qboxLength+crcLength(%d) > MAX_QBOX_SIZE(%d)!", qboxLength, buffer.length));
				}
				// not all of the qbox has been read yet
				return null;
			}

			qbox = parseQBox(buf2, true/* parseBody */, fileStats, null /*knownCrc*/);
		}
		return qbox;
	}

	/**
	 * Running totals over the qboxes parsed so far; reset on seek.
	 */
	public static class QBoxFileInfo {
		long nextQBoxPosition;
		long lastAudioSampleCts;
		long lastVideoSampleCts;
		long nVideoSamples = 0;
		long nIframes = 0;
		int nQBoxes;

		public void update(QBox qbox) {
			nQBoxes++;
			nextQBoxPosition += qbox.getOffsetToNextQBox();

			// Only sample qboxes without meta info update the last timestamps and counts.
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
	 * Whether anything might be left in input stream, whether qboxes or non-qbox data; this will become <code>false</code> at eof. Primarily for internal
	 * use...
	 */
	public boolean mayHaveMoreData() {
		return hasMore;
	}

	/**
	 * @return offset into the buffer of data not yet parsed
	 */
	public long getOffset() {
		// This is relative to the buffer, not an absolute file position.
		return bufferOffset;
	}

	/** Re-open the file and skip to the given offset. */
	public void seek(long absOffset) throws IOException {
		if (file == null) {
			// we haven't been given a file (only an already-opened stream)
			throw new UnsupportedOperationException("QBoxReader cannot re-open passed input stream");
		}

		// close existing stream
		close();

		is = createStream(file);

		readSoFar = 0;
		bufferOffset = 0;
		hasMore = true;

		skip = absOffset;

		// Counters restart, so positions and indexes after a seek are relative to the new offset.
		fileInfo = new QBoxFileInfo();
	}

	@Override
	public void close() {
		IoUtil.close(is);
	}
}
