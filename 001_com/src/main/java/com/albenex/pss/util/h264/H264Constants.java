package com.albenex.pss.util.h264;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

/** H264 NAL structure related constants. */
public class H264Constants {

  /** MP4 track entry fourCC for H264 codec. */
  public static final String FOUR_CC = "avc1";
  /** codec identifier prefix. derived by codec extradata profile and level */
  public static final String CODEC_STRING_PREFIX = FOUR_CC + '.';
  /** codec identifier length */
  public static final int CODEC_STRING_LENGTH = CODEC_STRING_PREFIX.length() + 6;

  /**
   * Packetization NAL types, carrying several NALs or one NAL in fragments.
   */
  public static final int NAL_TYPE_STAP_A = 24;
  public static final int NAL_TYPE_FU_A = 28;

  public static final int NAL_TYPE_SPS = 7;
  public static final int NAL_TYPE_PPS = 8;
  public static final int NAL_TYPE_IDR = 5;
  public static final int NAL_TYPE_SEI = 6;
  public static final int NAL_TYPE_SLICE = 1;

  /**
   * NRI occupies bits 5-6 of the NAL header; type is the low 5 bits.
   */
  public static final int NAL_HDR_NRI_MASK = 0x60;
  public static final int NAL_HDR_TYPE_MASK = 0x1f;
  /**
   * This mask keeps bits 5 and 6, like NAL_HDR_NRI_MASK; use it together with the
   * shift.
   */
  public static final int NAL_HDR_REF_IDC_MASK = 0x60;
  public static final int NAL_HDR_REF_IDC_SHIFT = 5;

  public static final byte NAL_FU_HDR_FIRST_FRAGMENT = (byte) 0x80;
  public static final byte NAL_FU_HDR_LAST_FRAGMENT = (byte) 0x40;

  public static final int PROFILE_BASELINE = 66;
  public static final int PROFILE_MAIN = 77;
  public static final int PROFILE_EXTENDED = 88;
  public static final int PROFILE_HIGH = 100;

  public static final int CONSTRAINT_1_MASK = 0b1;
  public static final int CONSTRAINT_3_MASK = 0b100;

  /**
   * Shared buffer; callers must retain it before adding it to a composite, as toAnnexB does, or
   * its count drops to zero.
   */
  public static final ByteBuf START_CODE_PREFIX = Unpooled.wrappedBuffer(new byte[] {0, 0, 0, 1});
}
