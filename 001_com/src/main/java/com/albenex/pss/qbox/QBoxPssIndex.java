package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataWriteBuffer;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A QBoxPssIndex is *not* a QBox, but is a member of one.
 * The raw fields of the index (16 bytes) are:
 * <p>
 * 0-3     position of the sample (absolute offset in the PSS file)
 * 4-7     size of the qbox containing the relevant sample
 * 8,9     sample type
 * A,B     flags (bit 0 marks an i-frame for video)
 * C-F     timestamp
 */
public class QBoxPssIndex implements QBoxConstants {
	private static final Log LOG = Log.makeLog();

	private List<QBoxPssIndexEntry> entries = new ArrayList<>();
	// The blank entries, that are not stored in this list
	private int nBlanks = 0;

	public void setEntries(List<QBoxPssIndexEntry> entries) {
		this.entries = entries;
	}

	public int getSize() {
		return entries.size();
	}

	public List<QBoxPssIndexEntry> getEntries() {
		return entries;
	}

	public int getVideoEntryCount() {
		int nEntries = 0;

		for (QBoxPssIndexEntry e : entries) {
			if (e.isVideo()) {
				nEntries++;
			}
		}
		return nEntries;
	}

	/**
	 * Blank entries are never kept in the list, so they can only be counted through nBlanks, and
	 * only after parse.
	 */
	public int getEntryCount(boolean includingBlanks) {
		return includingBlanks ? (entries.size() + nBlanks) : entries.size();
	}

	/**
	 * Parses nBytes of entry data into an index. nBytes is expected to be a multiple of 16. The
	 * first all-zero entry ends parsing, and everything from it onward is counted as blank rather
	 * than stored. Example: nBytes=64 with a blank third entry gives 2 entries and nBlanks=2.
	 */
	public static QBoxPssIndex parse(CommsByteBuffer buffer, int nBytes) {
		QBoxPssIndex index = new QBoxPssIndex();
		index.nBlanks = 0;

		int remaining = nBytes;

		while (remaining > 0) {
			QBoxPssIndexEntry indexEntry = QBoxPssIndexEntry.parse(buffer);
			if (indexEntry.isBlankEntry()) {
				// The blank entry's 16 bytes have already been consumed by the parse above, so
				// only remaining-16 more are skipped. That leaves the buffer at the end of the
				// index data.
				LOG.info("Found blank index entry - skipping remaining %d bytes", remaining);
				// the rest of the index is blank, so we skip to the end of the parent qbox
				buffer.skip(remaining - 16);
				// calculate the number of blank entries, then break out of loop
				index.nBlanks = remaining / 16;
				remaining = 0;
			} else {
				index.entries.add(indexEntry);
				remaining = remaining - 16;
			}
		}
		return index;
	}

	/**
	 * nBlanks is left unchanged, so getEntryCount(true) still counts blanks from the last parse.
	 */
	public void clear() {
		entries = new ArrayList<>();
	}

	public void add(QBoxPssIndexEntry entry) {
		entries.add(entry);
	}

	/**
	 * Writes only the stored entries, 16 bytes each, with no qbox header and no blank padding.
	 */
	public void write(DataWriteBuffer db) throws IOException {
		CommsByteBuffer buffer = CommsByteBuffer.allocate(getByteLength());
		for (QBoxPssIndexEntry indexEntry : entries) {
			indexEntry.write(buffer);
		}
		db.write(buffer.array());
	}

	/**
	 * Writes a header sized for the stored entries, then each entry in list order. The header size
	 * and the entry bytes must stay in step: 24 + 16 per entry.
	 */
	public void writeQBox(OutputStream os) throws IOException {
		QBoxHeader header = new QBoxHeader();
		header.setBoxSize(getQBoxByteLength());
		header.enableBoxFlag(QBOX_FLAGS_INDEX, true);
		header.write(os);

		// One 16-byte scratch buffer is reused for every entry. It must be cleared before each
		// write so that each entry starts at offset 0.
		CommsByteBuffer buffer = CommsByteBuffer.allocate(16);
		for (QBoxPssIndexEntry indexEntry : entries) {
			buffer.clear();
			indexEntry.write(buffer);
			os.write(buffer.array());
		}
	}

	/**
	 * Same layout as the OutputStream version, written at the file's current position.
	 */
	public void writeQBox(RandomAccessFile raf) throws IOException {
		QBoxHeader header = new QBoxHeader();
		header.setBoxSize(getQBoxByteLength());
		header.enableBoxFlag(QBOX_FLAGS_INDEX, true);
		header.write(raf);

		CommsByteBuffer buffer = CommsByteBuffer.allocate(16);
		for (QBoxPssIndexEntry indexEntry : entries) {
			buffer.clear();
			indexEntry.write(buffer);
			raf.write(buffer.array());
		}
	}

	public int getByteLength() {
		return 16 * entries.size();
	}

	/**
	 * Example: 3 entries give 24 + 48 = 72 bytes.
	 */
	public int getQBoxByteLength() {
		// qbox header, plus this.getByteLength()
		return QBOX_HEADER_BYTES + getByteLength();
	}

	private QBoxPssIndexEntry getLastEntry() {
		if (entries.isEmpty()) {
			return null;
		}
		return entries.get(entries.size() - 1);
	}

	/**
	 * Returns the position just past the qbox of the last entry, or -1 when there are no entries.
	 * Example: position 1000 with size 200 gives 1200.
	 */
	public long getPostIndexedDataOffset() {
		QBoxPssIndexEntry lastEntry = getLastEntry();
		if (lastEntry == null) {
			return -1;
		}
		return lastEntry.position + lastEntry.offsetToNextQBox;
	}

	public String toDump() {
		return String.format(" nEntries=%d, nBlank=%d", entries.size(), nBlanks);
	}

	@Override
	public String toString() {
		return "QBoxPssIndex" + toDump();
	}

	/**
	 * One 16-byte index record. Its field order in parse and write must match the layout described
	 * at the top of the class.
	 */
	public static class QBoxPssIndexEntry {
		public static final byte[] BLANK_ENTRY_BYTES = new byte[16];

		private long position;
		private long offsetToNextQBox;
		private int sampleType;
		private int flags;
		private long timestamp;

		// getter(s) and setters

		public long getPosition() {
			return position;
		}

		// due to rather a bad design, the only way of reading a 'blank' entry is by looking for
		// empty values... in theory, if the entries in the index are NOT in time sequence order
		// then *any* entry could potentially be reported as blank if it is simply the earliest sample
		// in the data.

		public boolean isBlankEntry() {
			return position == 0 && offsetToNextQBox == 0 && sampleType == 0 && flags == 0 && timestamp == 0;
		}

		public long getContainerSize() {
			return offsetToNextQBox;
		}

		public int getSampleType() {
			return sampleType;
		}

		public int getFlags() {
			return flags;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public boolean isVideo() {
			return (sampleType == QBOX_SAMPLE_TYPE_H264) || (sampleType == QBOX_SAMPLE_TYPE_MPEG4) || (sampleType == QBOX_SAMPLE_TYPE_JPEG);
		}

		public boolean isAudio() {
			return (sampleType == QBOX_SAMPLE_TYPE_AAC) || (sampleType == QBOX_SAMPLE_TYPE_G711) || (sampleType == QBOX_SAMPLE_TYPE_MP2)
					|| (sampleType == QBOX_SAMPLE_TYPE_ULAW);
		}

		/**
		 * Bit 0 of flags counts as an i-frame only for the video sample types.
		 */
		public boolean isIFrame() {
			return isVideo() && 0 != (flags & 0x01);
		}

		// setter(s)

		public void setPosition(long pos) {
			position = pos;
		}

		public void setContainerSize(long containerSize) {
			offsetToNextQBox = containerSize;
		}

		public void setSampleType(int type) {
			sampleType = type;
		}

		public void setFlags(int flags) {
			this.flags = flags;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}

		/**
		 * Builds an entry from 16 zero bytes and checks that isBlankEntry agrees, so parse and the
		 * blank test cannot drift apart.
		 */
		public static QBoxPssIndexEntry createBlankEntry() {
			QBoxPssIndexEntry ret = parse(CommsByteBuffer.wrap(BLANK_ENTRY_BYTES));

			if (!ret.isBlankEntry()) {
				throw new RuntimeException("'Blank' entry is not blank! " + ret);
			}
			return ret;
		}

		// Returns an independent copy of this entry
		public QBoxPssIndexEntry createCopy() {
			QBoxPssIndexEntry entry = new QBoxPssIndexEntry();
			entry.position = this.position;
			entry.offsetToNextQBox = this.offsetToNextQBox;
			entry.sampleType = this.sampleType;
			entry.flags = this.flags;
			entry.timestamp = this.timestamp;
			return entry;
		}

		/**
		 * Reads 4+4+2+2+4 = 16 bytes. The unsigned 32-bit values are held in longs so they never
		 * go negative.
		 */
		private static QBoxPssIndexEntry parse(CommsByteBuffer buffer) {
			QBoxPssIndexEntry entry = new QBoxPssIndexEntry();
			entry.position = buffer.getUnsignedInt();
			entry.offsetToNextQBox = buffer.getUnsignedInt();
			entry.sampleType = buffer.getUnsignedShort();
			entry.flags = buffer.getUnsignedShort();
			entry.timestamp = buffer.getUnsignedInt();
			return entry;
		}

		public void write(CommsByteBuffer buffer) {
			buffer.putUnsignedInt(position);
			buffer.putUnsignedInt(offsetToNextQBox);
			buffer.putUnsignedShort(sampleType);
			buffer.putUnsignedShort(flags);
			buffer.putUnsignedInt(timestamp);
		}

		@Override
		public String toString() {
			return String.format("iEntry pos=%d, size=%d, sampleType=%d, flags=%d, timestamp=%d",
									 position, offsetToNextQBox, sampleType, flags, timestamp);
		}
	}

	/**
	 * Version 1 and above adds 4 bytes after the 24-byte header. Example: 2 entries at version 1
	 * give 24 + 4 + 32 = 60.
	 */
	public static long calculateByteLength(int nEntries, int version) {
		return QBOX_HEADER_BYTES + (version >= 1 ? 4 : 0) + 16 * nEntries;
	}
}
