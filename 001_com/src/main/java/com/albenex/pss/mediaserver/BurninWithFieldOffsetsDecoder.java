/*
 * Decodes one frame of burnin track data: a 2-byte big-endian length, then that many bytes of
 * UTF-8 text. When fields are expected, a zero byte and a TLV of Golomb-coded offset/length pairs
 * may follow the text. parseFieldOffsets reads one pair per field, and parseValues uses those
 * pairs to cut each field's string out of the same byte array.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.coding.BitReaderImpl;
import com.albenex.pss.coding.BitSetUtil;
import com.albenex.pss.coding.GolombCoding;
import com.albenex.pss.mediaserver.BurninTrack.BurninFieldOffset;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses the field offsets, field golomb coding and field values for the
 * burnin track.
 */
public class BurninWithFieldOffsetsDecoder implements BurninDecoder {
	private final int fieldCount;
	private final GolombCoding coding;

	public BurninWithFieldOffsetsDecoder(int fieldCount, GolombCoding coding) {
		this.fieldCount = fieldCount;
		this.coding = coding;
	}

	public BurninWithFieldOffsetsDecoder(int fieldCount, int divisor) {
		this(fieldCount, new GolombCoding(divisor));
	}

	@Override
	public BurninTrack decode(ByteBuffer frame) throws IOException {
		// A frame with only the length prefix or less yields null.
		if (frame.remaining() <= 2) {
			return null;
		}

		BurninTrack result = null;
		// This changes the caller's buffer order and advances its position; the mask reads the
		// length as unsigned, 0 to 65535.
		frame.order(ByteOrder.BIG_ENDIAN);
		int len = frame.getShort() & 0xffff;

		// A declared length longer than the remaining bytes yields null, leaving the position just
		// past the prefix.
		if (len <= frame.remaining()) {
			byte[] data = new byte[len];
			frame.get(data);
			int nullIdx = -1;
			// The zero terminator is searched only when fields are expected; otherwise the whole
			// payload is text, zero bytes included.
			if(fieldCount > 0) {
				for (int i = 0; i < data.length; i++) {
					if (data[i] == 0) {
						nullIdx = i;
						break;
					}
				}
			}

			String value = parseValue(data, nullIdx != -1 ? nullIdx : data.length);
			List<BurninFieldOffset> fieldOffsets = nullIdx != -1 ?
					parseFieldOffsets(data, nullIdx+1, fieldCount) : new ArrayList<>();
			List<String> fieldValues = parseValues(data, fieldOffsets);
			result = new BurninTrack(value, fieldOffsets, fieldValues);
		}

		return result;
	}

	private static String parseValue(byte[] data, int length) {
		return new String(data, 0, length, StandardCharsets.UTF_8);
	}

	/**
	 * Each offset is the gap after the previous field's end, counted from byte 0 of the payload.
	 * Pairs (2,3),(1,4) select bytes [2,5) and [6,10).
	 */
	private static List<String> parseValues(byte[] data, List<BurninFieldOffset> fieldOffsets) {
		ArrayList<String> fields = new ArrayList<>();
		int offset = 0;

		for (BurninFieldOffset fieldOffset : fieldOffsets) {
			offset += fieldOffset.offset();
			byte[] fieldData = Arrays.copyOfRange(data, offset, offset + fieldOffset.length());
			fields.add(new String(fieldData, StandardCharsets.UTF_8));
			offset += fieldOffset.length();
		}

		return fields;
	}

	/**
	 * Parses the TLV list of field offsets/lengths from the data.
	 * 
	 * 2 Byte Tag, Length = 2 Bytes, Value = <bitwise field offsets>
	 *
	 * If present, this should be the next element in the data.
	 */
	private List<BurninFieldOffset> parseFieldOffsets(byte[] data, int offset, int fieldCount) throws IOException {
		if(fieldCount == 0) {
			return List.of();
		}
		
		// A terminator in the last byte means no TLV follows, so no offsets are returned.
		if (offset == data.length) {
			return List.of();
		}

		// Four bytes are needed for the 2-byte tag and 2-byte length. The tag is not checked.
		if (offset+4 > data.length) {
			throw new IOException("Invalid format of field offsets TLV data");
		}

		int length = ByteBuffer.wrap(data, offset + 2, 2).getShort() & 0xffff;
		if (offset + 4 + length > data.length) {
			throw new IOException("Invalid length of field offsets TLV data");
		}
		byte[] encodedFieldOffsets = Arrays.copyOfRange(data, offset+4, offset + 4 + length);
		// The reader spans exactly the TLV value bits, and each field consumes an offset code then
		// a length code.
		BitReaderImpl reader = new BitReaderImpl(BitSetUtil.valueOf(encodedFieldOffsets), encodedFieldOffsets.length * 8);
		ArrayList<BurninFieldOffset> fieldOffsets = new ArrayList<>();

		while (fieldCount-- > 0) {
			int fieldOffset = coding.decode(reader);
			int fieldLength = coding.decode(reader);
			fieldOffsets.add(new BurninFieldOffset(fieldOffset, fieldLength));
		}

		return fieldOffsets;
	}
}
