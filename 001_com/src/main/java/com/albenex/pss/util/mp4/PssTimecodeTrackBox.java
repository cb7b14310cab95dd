/*
 * Reads and writes a uuid box with a fixed user type carrying timecode track settings. After
 * version and flags come a field-offsets flag and a Golomb M value, one unsigned byte each, then
 * the format as zero-terminated UTF-8. _parseDetails reads these in the order getContent writes
 * them, and the getters parse lazily.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.Utf8;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;

public class PssTimecodeTrackBox extends AbstractFullBox {
	private String format;
	private boolean containsFieldOffsets;
	private int fieldOffsetsGolombM;

	public PssTimecodeTrackBox() {
		super("uuid");
	}

	public PssTimecodeTrackBox(String format, boolean containsFieldOffsets, int fieldOffsetsGolombM) {
		this();
		this.format = format;
		this.containsFieldOffsets = containsFieldOffsets;
		this.fieldOffsetsGolombM = fieldOffsetsGolombM;
	}
	
	@Override
	public byte[] getUserType() {
		return new byte[] { 79, -80, 110, 78, -10, -124, 77, 105, -91,
							-46, 90, 92, 2, 53, -96, -49 };
	}

	@Override
	protected long getContentSize() {
		// The three added bytes are the format's terminator and the two single-byte fields, so
		// format "abc" gives 4 + 3 + 3 = 10.
		return 4 + // flags and version
				Utf8.utf8StringLengthInBytes(format) + 1 + 1 + 1;
	}

	public String getFormat() {
		if (!isParsed()) {
			parseDetails();
		}
		return format;
	}

	public boolean getContainsFieldOffsets() {
		if (!isParsed()) {
			parseDetails();
		}
		return containsFieldOffsets;
	}

	public int getFieldOffsetsGolombM() {
		if (!isParsed()) {
			parseDetails();
		}
		return fieldOffsetsGolombM;
	}

	@Override
	protected void getContent(ByteBuffer byteBuffer) {
		writeVersionAndFlags(byteBuffer);
		IsoTypeWriter.writeUInt8(byteBuffer, containsFieldOffsets ? 1 : 0);
		// Written as one unsigned byte, so only M values from 0 to 255 read back unchanged.
		IsoTypeWriter.writeUInt8(byteBuffer, fieldOffsetsGolombM);
		IsoTypeWriter.writeZeroTermUtf8String(byteBuffer, format);
	}

	@Override
	protected void _parseDetails(ByteBuffer byteBuffer) {
		parseVersionAndFlags(byteBuffer);
		// Only the lowest bit counts, so any odd byte reads as true.
		containsFieldOffsets = (IsoTypeReader.readUInt8(byteBuffer) & 1) != 0;
		fieldOffsetsGolombM = IsoTypeReader.readUInt8(byteBuffer);
		format = IsoTypeReader.readString(byteBuffer);
	}

	@Override
	public String toString() {
		if (!isParsed()) {
			parseDetails();
		}
		return "PssTimecodeTrackBox[containsLayout=" + containsFieldOffsets +
				";golombM=" + fieldOffsetsGolombM + ";format=" + format + "]";
	}
}
