package com.albenex.pss.util.mp4;

import com.googlecode.mp4parser.util.UUIDConverter;

import java.util.UUID;

public class PssMp4Constants {
	/**
	 * PSS specific UUIDs used in header, footer and compatibility boxes.
	 */
	public final static UUID PSS_HEADER_UUID = UUID.fromString("da887b85-6ca2-42aa-966a-716bcdfc0381");
	/**
	 * The byte arrays are the 16-byte extended types written after "uuid" for each PSS box.
	 */
	public final static byte[] PSS_HEADER_USER_BOX_TYPE = UUIDConverter.convert(PSS_HEADER_UUID);
	public final static UUID PSS_FOOTER_UUID = UUID.fromString("d7e2c3d3-5ff8-45a6-93d5-bdee8bdcfb25");
	public final static byte[] PSS_FOOTER_USER_BOX_TYPE = UUIDConverter.convert(PSS_FOOTER_UUID);
	public final static UUID PSS_COMPATIBILITY_UUID = UUID.fromString("c2d88a07-0fbc-4f66-9fd4-eae372f72a40");
	public final static byte[] PSS_COMPATIBILITY_BOX_TYPE = UUIDConverter.convert(PSS_COMPATIBILITY_UUID);
	
	/* Video bitstream parameters */
	/** Bitstream contains H264 raw frames. */
	public final static int FLAG_H264_PASSTHROUGH = 0x01;
}
