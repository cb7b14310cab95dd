/*
 * Reads and writes a uuid box with a fixed user type. Its content is version and flags followed by
 * a time zone name as a zero-terminated UTF-8 string. The getter and toString parse lazily.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.IsoTypeWriter;
import com.coremedia.iso.Utf8;
import com.googlecode.mp4parser.AbstractFullBox;

import java.nio.ByteBuffer;

public class PssTimeZoneBox extends AbstractFullBox {
	private String timeZone;

	public PssTimeZoneBox() {
		super("uuid");
	}

	public PssTimeZoneBox(String timeZone) {
		this();
		this.timeZone = timeZone;
	}
	
	@Override
	public byte[] getUserType() {
		return new byte[] { -122, 113, 113, -3, 86, -2, 66, -43, -111, 87,
							90, 40, 9, -8, 77, -119 };
	}

	@Override
	protected long getContentSize() {
		// The added byte is the zero terminator, so "UTC" gives 4 + 3 + 1 = 8.
		return 4 + // flags and version
				Utf8.utf8StringLengthInBytes(timeZone) + 1;
	}

	public String getTimeZone() {
		if (!isParsed()) {
			parseDetails();
		}
		return timeZone;
	}

	@Override
	protected void getContent(ByteBuffer byteBuffer) {
		writeVersionAndFlags(byteBuffer);
		IsoTypeWriter.writeZeroTermUtf8String(byteBuffer, timeZone);
	}

	@Override
	public void _parseDetails(ByteBuffer content) {
		parseVersionAndFlags(content);
		// Reads up to the zero terminator that getContent writes.
		timeZone = IsoTypeReader.readString(content);
	}

	@Override
	public String toString() {
		if (!isParsed()) {
			parseDetails();
		}
		StringBuilder sb = new StringBuilder();
		sb.append("PssTimeZone");
		sb.append('{');
		sb.append(timeZone);
		sb.append('}');
		return sb.toString();
	}
}
