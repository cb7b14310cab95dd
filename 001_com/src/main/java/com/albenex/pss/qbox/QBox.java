package com.albenex.pss.qbox;

import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataWriteBuffer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Holds the raw bytes of one qbox (a 24-byte header plus body) along with its parsed parts; the
 * CRC32, when present, is kept apart and appended as 4 bytes only when written.
 */
public class QBox implements QBoxConstants {
	
	/**
	 * The maximum size qbox that we can accept. 
	 */
	public static final int MAX_QBOX_SIZE = 2*1000*1000;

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

	public void setAudioEnabled(boolean enabled) {
		getPssHeader().setAudioEnabled(enabled);
	}

	/**
	 * Every write variant emits data followed by the stored crc32, so after changing data call
	 * recalculateCrc32 first.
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
	 * buf must hold data.length plus 4 bytes when a CRC is present.
	 */
	public void write(byte[] buf) {
		System.arraycopy(data, 0, buf, 0, data.length);
		if (hasCrc32()) {
			System.arraycopy(getCrc32Data(), 0, buf, data.length, 4);
		}
	}

	public boolean canRebuildData() {
		return isPssHeader() || isPssIndex() || isEmpty();
	}

	public void rebuildData() {
		// Only header-only, PssHeader and PssIndex boxes can be rebuilt when the buffer is missing
		// or the wrong size; other types would need their sample bytes.
		if (data == null || data.length != header.getBoxSize()) {
			if (!canRebuildData()) {
				throw new RuntimeException("Cannot rebuild this qbox type from scratch");
			}
			data = new byte[getBoxSize()];
		}
		DataWriteBuffer headerWb = new DataWriteBuffer();
		try {
			getHeader().write(headerWb);
			headerWb.save(data, 0);
			DataWriteBuffer wb = new DataWriteBuffer();
			if (isPssHeader()) {
				getPssHeader().write(wb);
			} else if (isPssIndex()) {
				getPssIndex().write(wb);
			}

			if (wb.getSize() != 0) {
				// The body is written at offset 24, just after the header.
				wb.save(data, QBOX_HEADER_BYTES);
			}
		} catch (IOException iox) {
			throw new RuntimeException("Unexpected error rebuilding data", iox);
		}
		// The package length is the box size minus the 24-byte header.
		setPackageLen(header.getBoxSize() - QBOX_HEADER_BYTES);
		if (hasCrc32()) {
			recalculateCrc32();
		}
	}

	/**
	 * Returns true if this represents a zero-size empty qbox - just header
	 * 
	 * @return
	 */
	public boolean isEmpty() {
		// A box size of 24 means a header and nothing else.
		return header.getBoxSize() == QBOX_HEADER_BYTES;
	}

	/**
	 * Returns true if this QBox is a PssHeader type
	 * 
	 * @return True if the box is a PssHeader box, false otherwise.
	 */
	public boolean isPssHeader() {
		return getHeader().isPssHeader();
	}

	/**
	 * Returns true if this QBox is a PssFooter type
	 * 
	 * @return True if the box is a PssFooter box, false otherwise.
	 */
	public boolean isPssFooter() {
		return getHeader().isPssFooter();
	}

	/**
	 * Returns true if this QBox is a PssIndex type
	 * 
	 * @return True if the box is a PssIndex box, false otherwise.
	 */
	public boolean isPssIndex() {
		return getHeader().isPssIndex();
	}

	/**
	 * Returns true if this QBox is a data containing box
	 * 
	 * @return True if the box contains sample data, false otherwise.
	 */
	public boolean isSampleData() {
		return header.isSampleData();
	}

	/**
	 * @return true if this is a AAC audio QBox
	 */
	public boolean isAac() {
		return getHeader().isAac();
	}

	/**
	 * @return true if this is a A-Law audio QBox (G711)
	 */
	public boolean isG711() {
		return getHeader().isG711();
	}

	/**
	 * @return true if this is a U-Law audio QBox (G711)
	 */
	public boolean isUlaw() {
		return getHeader().isUlaw();
	}

	/**
	 * @return true if this is a mp2 audio QBox
	 */
	public boolean isMP2() {
		return getHeader().isMP2();
	}

	/**
	 * @return true if this is a H264 video QBox
	 */
	public boolean isH264() {
		return getHeader().isH264();
	}

	/**
	 * @return true if this is a H265 video QBox
	 */
	public boolean isH265() {
		return getHeader().isH265();
	}

	/**
	 * @return true if this is a MPEG4 video QBox
	 */
	public boolean isMpeg4() {
		return getHeader().isMpeg4();
	}

	/**
	 * @return true if this is a JPEG video QBox
	 */
	public boolean isJpeg() {
		return getHeader().isJpeg();
	}

	/**
	 * @return true if this is a Audio QBox
	 */
	public boolean isAudio() {
		return getHeader().isAudio();
	}

	/**
	 * @return true if this is a Video QBox
	 */
	public boolean isVideo() {
		return getHeader().isVideo();
	}

	/**
	 * @return true if this is a Event QBox
	 */
	public boolean isEvent() {
		return getHeader().isEvent();
	}

	/**
	 * @return true if this is a JSON QBox
	 */
	public boolean isJson() {
		return getHeader().isJson();
	}

	/**
	 * @return true if this QBox has meta info
	 */
	public boolean hasSampleMetaInfo() {
		return getHeader().hasSampleMetaInfo();
	}

	/**
	 * @return true if this QBox has a CTS value
	 */
	public boolean hasSampleCts() {
		return header.hasSampleCts();
	}

	/**
	 * @return true if this QBox has NAL (video) or Config data (audio) 
	 */
	public boolean hasConfigData() {
		return header.hasConfigData();
	}

	/**
	 * @return true if this is a audio QBox that has a CTS value
	 */
	public boolean isAudioSampleCts() {
		return getHeader().isAudioSampleCts();
	}

	/**
	 * @return true if this is a video QBox that has a CTS value
	 */
	public boolean isVideoSampleCts() {
		return getHeader().isVideoSampleCts();
	}

	/**
	 * @return true if this qbox contains video frame data
	 */
	public boolean isVideoFrame() {
		return header.isVideoFrame();
	}

	/**
	 * @return true if this qbox contains audio frame data
	 */
	public boolean isAudioFrame() {
		return header.isAudioFrame();
	}

	/**
	 * @return true if this qbox represents a file metadata header
	 */
	public boolean isPssFileHeader() {
		// Config-data boxes count as file metadata together with PssHeader and PssIndex.
		return isPssHeader() || isPssIndex() || hasConfigData();
	}

	/**
	 * Returns true if this is a Video QBox that represents an 
	 * I-Frame, aka sync-frame, keyframe.
	 * @return True if this qbox is an i-Frame
	 */
	public boolean isIFrame() {
		return isVideo() && header.isSyncPoint();
	}

	/**
	 * @return the box size as reported in the QBox header
	 */
	public int getBoxSize() {
		return (int)header.getBoxSize();
	}

	/**
	 * @return the amount of bytes you need to move from the start of the current QBox to find the start of the next QBox
	 */
	public int getOffsetToNextQBox() {
		return header.getOffsetToNextQBox();
	}

	/**
	 * @return the sample CTS timestamp as reported in the QBox header
	 */
	public long getSampleCts() {
		return header.getSampleCts();
	}

	public void setSampleCts(long cts) {
		header.setSampleCts(cts);
	}

	/**
	 * @return the QBox data including header, as a byte array
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @return the reported CRC32 value 
	 */
	public long getCrc32() {
		return crc32;
	}
	
	public void setCrc32(long crc32) {
		this.crc32 = crc32;
	}

	/**
	 * @return the data to use when writing the data to file when it has been modified.
	 */
	private byte[] getCrc32Data() {
		// The CRC is written as 4 bytes by putUnsignedInt, since crc32 holds an unsigned 32-bit
		// value in a long.
		CommsByteBuffer buf = CommsByteBuffer.allocate(4);
		buf.putUnsignedInt(crc32);
		return buf.array();
	}

	public void recalculateCrc32() {
		CRC32 crc = new CRC32();
		// The checksum covers data only, header included, and never the CRC bytes themselves.
		crc.update(data);
		crc32 = crc.getValue();
	}

	public void setNals(List<QBoxNal> nals) {
		this.nals = nals;
	}

	/**
	 * @return a list of QBoxNal objects, or empty list if there are no objects (not null)
	 */
	public List<QBoxNal> getNals() {
		return nals;
	}
	
	public void setMetaInfo(QBoxMetaInfo metaInfo) {
		this.metaInfo = metaInfo;
	}

	/**
	 * @return a QBoxMetaInfo object or null if one is not present
	 */
	public QBoxMetaInfo getMetaInfo() {
		return metaInfo;
	}

	public void setPssHeader(QBoxPssHeader pssHeader) {
		this.pssHeader= pssHeader;
	}

	public void setPssFooter(QBoxPssFooter pssFooter) {
		this.pssFooter= pssFooter;
	}

	public void setPssIndex(QBoxPssIndex pssIndex) {
		this.pssIndex= pssIndex;
	}

	public QBoxPssHeader getPssHeader() {
		return pssHeader;
	}

	public QBoxPssFooter getPssFooter() {
		return pssFooter;
	}

	public QBoxPssIndex getPssIndex() {
		return pssIndex;
	}

	public void setSample(QBoxSample sample) {
		this.sample = sample;
	}

	/**
	 * @return a QBoxSample object or null if one is not present
	 */
	public QBoxSample getSample() {
		return sample;
	}

	public void setJson(JsonObject json) {
		this.json = json;
	}

	public JsonObject getJson() {
		return json;
	}

	public void setPos(long pos) {
		this.pos = pos;
	}

	/**
	 * @return the position in the source pss file where this qbox starts
	 */
	public long getPos() {
		return pos;
	}

	/**
	 * Must be set when a QBox is read from an inputstream such as a file or otherwise
	 * @param header
	 */
	public void setHeader(QBoxHeader header) {
		this.header = header;
	}

	/**
	 * @return the QBoxHeader instance for this QBox
	 */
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

	public int getPackageLen() {
		return (int)this.packageLen;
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
	 * @return the offset of the pssheader in this qbox, ie. position in bytes.
	 */
	public int getPssHeaderOffset() {
		return QBOX_HEADER_BYTES;
	}

	/**
	 * @return the version number of the PSS header in this qbox.
	 */
	public int getFileVersion() {
		// Throws NullPointerException when no PssHeader has been set, as do setSkipIndex and
		// setStreamingEnabled.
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
		return String.format(
			"%c%c%c%c%c%c%c%c%c",
			getHeader().hasBoxFlag(QBOX_FLAGS_SAMPLE_DATA_PRESENT)			? 'S' : '_',		
			getHeader().hasBoxFlag(QBOX_FLAGS_LAST_SAMPLE)			? 'L' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_PADDING_4)			? 'P' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_AUDIO_ONLY)			? 'A' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_VIDEO_ONLY)			? 'V' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_HEADER)			? 'H' : '_',
			isPssIndex() 						? 'I' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_PREVIOUS_QBOX_UNRELIABLE)		? 'U' : '_',
			getHeader().hasBoxFlag(QBOX_FLAGS_FOOTER)		? 'F' : '_'
		);
	}

	public String dumpSampleStreamType() {
		switch(getHeader().getSampleStreamType()) {
		case QBOX_SAMPLE_TYPE_AAC		: return " AAC";
		case QBOX_SAMPLE_TYPE_H264		: return "H264";
		case QBOX_SAMPLE_TYPE_G711		: return "G711";
		case QBOX_SAMPLE_TYPE_MPEG4		: return "MPG4";
		case QBOX_SAMPLE_TYPE_JPEG		: return "JPEG";
		case QBOX_SAMPLE_TYPE_MP2		: return "MP2";
		case QBOX_SAMPLE_TYPE_ULAW		: return "ULAW";
		default		: return String.format("%04x", getHeader().getSampleStreamType());
		}
	}

	public String toDump(boolean showHeaderIndices) {
		String s = "";
		
		if (showHeaderIndices) {
			s += String.format("%6d| ", index);
		}
		s += String.format("0x%08x ql:%08x %.4s ", getPos(), getHeader().getBoxSize(), getHeader().getBoxType());
		// The top byte of the box flags is shown as the version.
		s += String.format("v%02x ", getHeader().getBoxFlags()>>24);
		// In the flag dump, the 'I' slot comes from isPssIndex() rather than the 64 bit.
		s += dumpBoxFlags() + " ";
		s += dumpSampleStreamType();
        s += String.format(" %04x", getHeader().getSampleStreamId());
		s += String.format(" %c%c%c%c%c%c%c%c%c%c",
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_CONFIGURATION_INFO)			? 'C' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_CTS_PRESENT)			? 'T' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_SYNC_POINT)			? 'S' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_DISPOSABLE)			? 'D' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_MUTE)			? 'M' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_BASE_CTS_INCREMENT)			? 'B' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_META_INFO)			? 'I' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_END_OF_SEQUENCE)			? 'e' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_END_OF_STREAM)			? 'E' : '_',
			getHeader().hasSampleFlag(QBOX_SAMPLE_FLAGS_PADDING_MASK)	? 'P' : '_' );
		if(isAudioSampleCts()) {
			s += String.format(" t:%8s d:%6s", getHeader().getSampleCts(), getHeader().getSampleCts()-getLastAudioSampleCts());
		} else if (isVideoSampleCts()) {
			s += String.format(" t:%8s d:%6s", getHeader().getSampleCts(), getHeader().getSampleCts()-getLastVideoSampleCts());
		} else if (getHeader().hasSampleCts()) {
			s += String.format(" t:%8s d:______", getHeader().getSampleCts());
		} else {
			s += " t:________ d:______";
		}
		s += String.format(" pklen:%6s", getPackageLen());
		if(bodyParsed) {
			if(isPssHeader()) {
				s += getPssHeader().toDump();
			}
			if(isPssFooter()) {
				s += getPssFooter().toDump();
			}
			if(isPssIndex()) {
				s += getPssIndex().toDump();
			}
			if(getSample()!=null) {
				s += getSample().toDump();
			}
			if(getMetaInfo()!=null) {
				s += getMetaInfo().toDump();
			}
			for (QBoxNal nal : getNals()) {
				s += nal.toDump();
			}
			if(getPad()!=0) {
				s += String.format(" pad:%d", getPad());
			}
		}
		return s;
	}
	
	
	/**
	 * Display a simple summary of the contents of the qbox and it's flags
	 * @param qbox the qbox to summarise
	 * @return the summary string
	 */
	public static String toShortString(QBox qbox) {
		if(qbox == null)
			return "NULL";
		return "QBox[" + qbox.dumpBoxFlags() + " " + qbox.dumpSampleStreamType().trim() + "]";
	}
	
	/**
	 * This comparator allows a collection of QBox objects to be sorted based on their CTS. 
	 *
	 */
	public static class CtsComparator implements Comparator<QBox> {
		@Override
		public int compare(QBox qbox1, QBox qbox2) {
			// Sorts by CTS only, so boxes from different streams with equal CTS compare as equal.
			return ((Long)qbox1.getSampleCts()).compareTo(qbox2.getSampleCts());
		}
	}
	
	private int index;
	private long pos;
	private QBoxHeader header;
	private QBoxMetaInfo metaInfo;
	private QBoxPssHeader pssHeader;
	private QBoxPssFooter pssFooter;
	private QBoxPssIndex pssIndex;
	private QBoxSample sample;
	private JsonObject json;
	private long packageLen;
	private long lastVideoSampleCts;
	private long lastAudioSampleCts;
	private long pad;
	private List<QBoxNal> nals = new ArrayList<QBoxNal>();
	private byte[] data;
	private long crc32;
	private long remainingBytes;
	private boolean bodyParsed;
}
