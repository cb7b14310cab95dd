/*
 * Reads the leading PPS fields: pps id, sps id, one skipped bit, then the pic-order-present flag.
 */
package com.albenex.pss.util.h264;

import java.io.IOException;

public class H264Pps {

  public int pps_id;
  public int sps_id;
  public boolean pic_order_present;

  public H264Pps(NalDataReader r) throws IOException {
    pps_id = r.getUe();
    sps_id = r.getUe();
    //entropy_coding_mode_flag
    r.getBit();
    pic_order_present = r.getBitBool();
  }
}
