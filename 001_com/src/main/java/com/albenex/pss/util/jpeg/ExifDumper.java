/*
 * Logs each EXIF callback at info level, then hands it unchanged to an optional wrapped receiver,
 * so it can sit in front of another receiver.
 */
package com.albenex.pss.util.jpeg;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Simply dumps EXIF data to the logger. 
 */
public class ExifDumper implements ExifDataReceiver {
  private static final Log LOG = Log.makeLog();
  
  /**
   * Stays null after the no-argument constructor, and then callbacks are only logged.
   */
  private ExifDataReceiver rcvr;

  public ExifDumper() {
    // Do nothing
  }
  
  public ExifDumper(ExifDataReceiver rcvr) {
    this.rcvr = rcvr;
  }

  public void processExifIntsTag(int tag, long[] values) {
    // The type letter gets "[]" unless there is exactly one value, and the tag prints as eight hex
    // digits, so tag 0x112 with one value logs as "EXIF i tag 00000112: ...".
    LOG.info("EXIF i%s tag %08x: %s", values.length == 1 ? "" : 
                                        "[]", tag, StringUtil.cList(Arrays.stream(values).boxed().
                                                                           collect(Collectors.toList())));
    if (rcvr != null) {
      rcvr.processExifIntsTag(tag, values);
    }
  }
  
  public void processExifStringTag(int tag, String value) {
    LOG.info("EXIF s tag %08x: %s", tag, value);    
    if (rcvr != null) {
      rcvr.processExifStringTag(tag, value);
    }
  }
  
  public void processExifRationalsTag(int tag, long[] nums, long[] denoms) {
    String[] strs = new String[nums.length];
    // Pairs numerator and denominator by index, so 72 and 1 print as 72/1; denoms needs at least
    // nums.length entries.
    for (int i = 0; i < nums.length; i++) {
      strs[i] = nums[i] + "/" + denoms[i];
    }
    LOG.info("EXIF r%s tag %08x: %s", nums.length == 1 ? "" : 
                                         "[]", tag, StringUtil.cList(strs));
    if (rcvr != null) {
      rcvr.processExifRationalsTag(tag, nums, denoms);
    }
  }
  
  public void processExifThumbnail(long fileOffset, ByteBuffer thumbnail) {
    LOG.info("Thumbnail is at %s len %s", fileOffset, thumbnail.remaining());
    if (rcvr != null) {
      rcvr.processExifThumbnail(fileOffset, thumbnail);
    }
  }

}
