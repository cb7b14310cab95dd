/*
 * Turns the NAL units of H264 frames into one-line text for diagnostics. fromExtraData decodes the
 * SPS and PPSes from codec extradata and wraps one dumper in a function. Each call walks
 * length-prefixed NALs, names each one and, for slice and IDR NALs, parses the slice header and
 * computes frame_num and picture order count. The POC fields carry state between calls, so one
 * dumper must see frames in decode order; an IDR slice restarts that state.
 */
package com.albenex.pss.util.h264;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Dump H264 frame nals for diagnostic purposes.
 */
public class H264FrameDumper {

  private final H264Sps sps;

  enum Pict {
    FRAME, TOP_FIELD, BOTTOM_FIELD
  }

  private final ArrayList<H264Pps> ppses = new ArrayList<>();

  private int pocFrameNum;
  private int pocFrameNumOffset;
  private int pocPocLsb;

  /**
   * Previous-slice state for POC: frame_num and its offset are kept for every slice, msb and lsb
   * only for reference slices.
   */
  private int pocPrevFrameNum;
  private int pocPrevFrameNumOffset;
  private int pocDeltaPocBottom;
  private int pocPrevPocMsb;
  private int pocPrevPocLsb;

  /**
   * Create dumper using extradata nals.
   */
  public static Function<ByteBuffer, String> fromExtraData(byte[] extraData) {
    var ed = H264ExtraData.fromCodecExtraData(extraData);
    H264Sps sps;
    List<H264Pps> ppses;
    try {
      sps = ed.decodeSps();
      ppses = ed.decodePpses();
    } catch (IOException e) {
      // If the parameter sets fail to decode, the caller gets null instead of a dumper.
      return null;
    }
    var dumper = new H264FrameDumper(sps, ppses);
    return nals -> dumper.decodeNals(nals);
  }

  private H264FrameDumper(H264Sps sps, List<H264Pps> ppses) {
    this.sps = sps;
    for (var pps : ppses) {
      updatePps(pps);
    }
  }

  /**
   * Dump h264 nals and return result in string format.
   *
   * @param nals byte buffer of non-annexb nal units of a frame.
   * @return string describing frame. Empty string can mean an error or an irregular
   *         situation.
   */
  public String decodeNals(ByteBuffer nals) {
    var sb = new StringBuilder();
    try {
      // Each NAL is preceded by a 4-byte length; the loop advances the caller's buffer position.
      while (nals.remaining() > 4) {
        var len = nals.getInt();
        var nextPosition = nals.position() + len;
        if (nals.remaining() < len) {
          break;
        }
        var nal = nals.slice();
        nal.limit(nal.position() + len);
        decodeNal(sb, nal);
        // Stops when no further NAL follows: with NALs of 6 and 3 bytes (17 bytes), the first ends
        // at 10 < 13, the second at 17 >= 13, so no trailing separator is added.
        if (nextPosition >= nals.limit() - 4) {
          break;
        }
        sb.append(" | ");
        nals.position(nextPosition);
      }
    } catch (Throwable t) {
      // Any Throwable ends the walk; the text built so far is kept and the message is appended.
      sb.append("decode exception ").append(t.getMessage());
    }
    return sb.toString();
  }

  private void updatePps(H264Pps pps) {
    // Pads with nulls so the list index equals pps_id; a later PPS with the same id replaces the
    // earlier one.
    while (pps.pps_id >= ppses.size()) {
      ppses.add(null);
    }
    ppses.set(pps.pps_id, pps);
  }

  private void decodeNal(StringBuilder sb, ByteBuffer nal) throws IOException {
    var nalHdr = nal.get();
    // Type is the low 5 bits and nal_ref_idc is bits 5-6; only types 1 and 5 get a header parse.
    var nalType = nalHdr & 0x1f;
    var nalRefIdc = (nalHdr & 0x60) >> 5;
    sb.append(nalTypeToString(nalType));
    switch (nalType) {
      case 1: // slice
      case 5: // idr
        decodeSlice(nalRefIdc, nalType, sb, nal);
        break;
    }
  }

  private void decodeSlice(int nalRefIdc, int nalType, StringBuilder sb, ByteBuffer nalUnitPayload) throws IOException {
    var rbsp = nalUnitPayload;
    var r = new NalDataReader(rbsp);
    // first_mb_in_slice
    r.getUe();
    var sliceType = r.getUe();
    sb.append(' ').append(sliceTypeToString(sliceType)).append(" ");
    var ppsId = r.getUe();
    // An unknown id ends this NAL's text with a note.
    if (ppsId < 0 || ppsId >= ppses.size()) {
      sb.append("invalid pps ").append(ppsId);
      return;
    }
    var pps = ppses.get(ppsId);
    // frame_num
    pocFrameNum = r.getBits(sps.log2_max_frame_num);

    Pict pictureStructure;
    if (sps.frame_mbs_only_flag) {
      pictureStructure = Pict.FRAME;
    } else {
      if (r.getBitBool()) {
        // field_pic_flag
        if (r.getBitBool()) {
          // bottom_field_flag
          pictureStructure = Pict.BOTTOM_FIELD;
        } else {
          pictureStructure = Pict.TOP_FIELD;
        }
      } else {
        pictureStructure = Pict.FRAME;
      }
    }
    sb.append(pictureStructure).append(" ");
    // do not change the order of these
    if (nalType == 5) {
      // idr_pic_id
      r.getUe();
      // These resets must come before decodePoc so an IDR slice computes POC and frame-number
      // offset from zero.
      pocPrevPocMsb = 0;
      pocPrevPocLsb = 0;
      pocPrevFrameNum = 0;
      pocPrevFrameNumOffset = 0;
    }
    if (sps.poc_type == 0) {
      // pic_order_cnt_lsb
      pocPocLsb = r.getBits(sps.log2_max_poc_lsb);
      // delta_pic_order_cnt_bottom is read only for frame pictures with the PPS flag set;
      // otherwise the earlier value stays.
      if (pps.pic_order_present && pictureStructure == Pict.FRAME) {
        pocDeltaPocBottom = r.getSe();
      }
    }
    var fieldPoc = new long[2];
    decodePoc(fieldPoc, nalRefIdc, pictureStructure, sb, sps);
    pocPrevFrameNum = pocFrameNum;
    pocPrevFrameNumOffset = pocFrameNumOffset;
    if (nalRefIdc != 0) {
      // fieldPoc[0] is msb plus lsb, so subtracting lsb gives back msb.
      pocPrevPocMsb = (int) fieldPoc[0] - pocPocLsb;
      pocPrevPocLsb = pocPocLsb;
    }
  }

  private void decodePoc(long[] fieldPoc, int nalRefIdc, Pict pictureStructure, StringBuilder sb, H264Sps sps) {
    var picFieldPoc = new int[] { Integer.MAX_VALUE, Integer.MAX_VALUE };
    var maxFrameNum = 1 << sps.log2_max_frame_num;
    pocFrameNumOffset = pocPrevFrameNumOffset;
    // A frame_num below the previous one means wraparound: with log2_max_frame_num 4, previous 15
    // and current 0, the offset grows by 16.
    if (pocFrameNum < pocPrevFrameNum) {
      pocFrameNumOffset += maxFrameNum;
    }
    if (sps.poc_type == 0) {
      var maxPocLsb = 1 << sps.log2_max_poc_lsb;
      int pocPocMsb;
      // With log2_max_poc_lsb 8 (range 256), previous lsb 250 and current 4 differ by 246 >= 128,
      // so msb rises by 256 and POC is 260; a jump the other way lowers msb by 256.
      if (pocPocLsb < pocPrevPocLsb && pocPrevPocLsb - pocPocLsb >= maxPocLsb / 2) {
        pocPocMsb = pocPrevPocMsb + maxPocLsb;
      } else if (pocPocLsb > pocPrevPocLsb && pocPrevPocLsb - pocPocLsb < -maxPocLsb / 2) {
        pocPocMsb = pocPrevPocMsb - maxPocLsb;
      } else {
        pocPocMsb = pocPrevPocMsb;
      }
      fieldPoc[0] = fieldPoc[1] = (long) pocPocMsb + pocPocLsb;
      if (pictureStructure == Pict.FRAME) {
        fieldPoc[1] += pocDeltaPocBottom;
      }
    } else if (sps.poc_type == 1) {
      // POC type 1 is not computed; fieldPoc stays zero.
      sb.append("poctype 1");
    } else {
      // Offset 16 and frame_num 3 give 38 for a reference picture and 37 for a non-reference one.
      var poc = 2 * (pocFrameNumOffset + pocFrameNum);
      if (nalRefIdc == 0) {
        --poc;
      }
      fieldPoc[0] = poc;
      fieldPoc[1] = poc;
    }
    // The sums are kept in long; a value outside int range prints a note instead of the POC.
    if (fieldPoc[0] != (int) fieldPoc[0] || fieldPoc[1] != (int) fieldPoc[1]) {
      sb.append("invalid poc");
      return;
    }
    // A field not present keeps Integer.MAX_VALUE, so the min picks the one present; a frame takes
    // the smaller of top and bottom.
    if (pictureStructure != Pict.BOTTOM_FIELD) {
      picFieldPoc[0] = (int) fieldPoc[0];
    }
    if (pictureStructure != Pict.TOP_FIELD) {
      picFieldPoc[1] = (int) fieldPoc[1];
    }
    var picPoc = Math.min(picFieldPoc[0], picFieldPoc[1]);
    sb.append(String.format("fnum: %s poc: %s ", pocFrameNum, picPoc));
  }

  private String nalTypeToString(int nalType) {
    String s;
    switch (nalType) {
      default:
        s = "nal" + nalType;
        break;
      case 1:
        s = "slice";
        break;
      case 5:
        s = "idr";
        break;
      case 6:
        s = "sei";
        break;
      case 7:
        s = "sps";
        break;
      case 8:
        s = "pps";
        break;
    }
    return s;
  }

  private String sliceTypeToString(int sliceType) {
    String s;
    // Values 5 to 9 map onto 0 to 4; only negative input reaches the default arm.
    switch (sliceType %= 5) {
      default:
        s = "% operator doesn't work properly";
        break;
      case 0:
        s = "P";
        break;
      case 1:
        s = "B";
        break;
      case 2:
        s = "I";
        break;
      case 3:
        s = "SP";
        break;
      case 4:
        s = "SI";
        break;
    }
    return s;
  }
}
