/*
 * Scans MPEG-4 Part 2 codec extra data for start codes and reads the width and height from a video
 * object layer header. The constructor shifts bytes one at a time into a rolling 32-bit window.
 * When that window holds a start code in the 0x120 to 0x12F range, decodeVolHeader reads bits from
 * the same reader and stores the result in volHeader. volHeader stays null if no such header
 * decodes; a later header replaces an earlier one. Any IOException ends the scan and is logged.
 */
package com.albenex.pss.util.mpeg4part2;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.h264.NalDataReader;

import java.io.IOException;

import org.bouncycastle.util.encoders.Hex;

public class Mpeg4Part2ExtraData {
	private static final Log LOG=Log.makeLog();
	
	public Mpeg4Part2VolHeader volHeader;
	
	public Mpeg4Part2ExtraData(byte[] data) {
		try {
			NalDataReader d=new NalDataReader(data);
			// Seeding with 0xFF means four bytes must shift in before the window can match. For
			// example, bytes 00 00 01 20 turn 0xFF into 0xFF000001 and then 0x00000120, which
			// matches.
			int startCode=0xFF;
			while (d.hasBits(8)) {
				int v=d.getBits(8);
				startCode=(startCode<<8)|v;
				
				// Matches when the top three bytes are 00 00 01; the low byte is the start code
				// value.
				if ((startCode & 0xFFFFFF00)==0x100) {
					if (startCode>=0x120 && startCode<=0x12F) {
						decodeVolHeader(d);
					}
					
					// Header parsing can stop mid-byte, so the reader is aligned before byte
					// scanning resumes. Resetting the window keeps bytes before the code out of
					// the next match.
					d.align(8);
					startCode=0xFF;
				}
			}
		} catch (IOException e) {
			LOG.error(e, "Error decoding NPEG4 part 2 extra data");
		}
	}

	private void decodeVolHeader(NalDataReader d) throws IOException {
		d.skipBits(1); /* random_accessible_vol */
		d.skipBits(8); /* video_object_type_indication */
		int vo_ver_id;
		if (d.getBitBool()) {
			//is_object_layer_identifier == 1
	
			vo_ver_id= d.getBits(4);
			d.skipBits(3);  /* vo_priority */
		} else {
			vo_ver_id = 1;
		}
		int aspect_ratio_info = d.getBits(4);
		if (aspect_ratio_info == 15) {
			// An aspect ratio code of 15 is followed by two 8-bit fields.
			d.skipBits(16); /* par_width, par_height */
		}
	
		if (d.getBitBool()) {
			//vol_control_parameters == 1
			d.skipBits(2); /* chroma_format */
			d.skipBits(1);  /* low_delay */
			if (d.getBitBool()) {
				//vbv_parameters == 1: bitrate, buffer size and occupancy fields with their markers
				d.skipBits(79);
			}
		}
	
		int shape = d.getBits(2); /* video object layer shape */
		// Only shape 0 is accepted; any other value aborts the whole scan through the
		// constructor's catch.
		if (shape != 0x00) {
			throw new IOException("Unsupported shape "+shape);
		}
		if (!d.getBitBool()) { // should be a marker
			throw new IOException("Missing marker before time_increment_resolution marker");
		}
	
		d.skipBits(16); /* vop_time_increment_resolution */
	
		if (!d.getBitBool()) { // should be a marker
			throw new IOException("Missing marker before fixed_vop_rate"); 
		}
	
		// A set bit aborts parsing, so only headers with this bit clear get past this point.
		if (d.getBitBool()) {
			throw new IOException("unsupported fixed_vop_rate= 0");
		}
	
		if (!d.getBitBool()) { // should be a marker
			throw new IOException("Missing marker before width");
		}
		// 13 bits give widths from 0 to 8191; height below is read the same way.
		int width = d.getBits(13);
	
		if (!d.getBitBool()) { // should be a marker
			throw new IOException("Missing marker before height");
		}
		int height = d.getBits(13);
	
		if (!d.getBitBool()) { // should be a marker
			throw new IOException("Missing marker after height");
		}
		
		d.skipBits(1); /* interlaced */
		d.skipBits(1); /* obmc_disable */
		// sprite_enable is 1 bit when vo_ver_id is 1 and 2 bits otherwise.
		d.skipBits(vo_ver_id == 1 ? 1 : 2); /* sprite_enable */
	
		if (d.getBitBool()) {
			throw new IOException("Unsupported not_8");
		}
	
		if (d.getBitBool()) {
			throw new IOException("Unsupported vol_quant_type");
		}
	
		if (vo_ver_id != 1) {
			d.skipBits(1); /* quarter_sample */
		}
	
		if (!d.getBitBool()) {
			throw new IOException("Unsupported estimation bit");
		}
	
		d.skipBits(1); /* resync_marker_disable */
		if (d.getBitBool()) {
			//data_partitioned == 1
			d.skipBits(1); /* reversible_vlc */
		}
	
		if (vo_ver_id != 1) {
			d.skipBits(1);
		}
	
		d.skipBits(1); /* scalability */
	
		// Reached only when every marker and support check above has passed.
		this.volHeader=new Mpeg4Part2VolHeader(width, height);
	}
	
	/**
	 * Parses a fixed sample and logs its size. Throws NullPointerException if no VOL header was
	 * decoded.
	 */
	public static void main(String[] args) {
		Mpeg4Part2ExtraData d=new Mpeg4Part2ExtraData(Hex.decode("000001B003000001B50800000101000001200084586A28A02170A21F"));
		LOG.info("Vol header width=%s height=%s", d.volHeader.width, d.volHeader.height);
	}
}
