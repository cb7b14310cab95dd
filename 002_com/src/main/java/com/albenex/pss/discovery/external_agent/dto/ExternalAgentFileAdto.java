/*
 * A file found on a device, with its device path, import name, size, start time and a bit set of
 * flags.
 */
package com.albenex.pss.discovery.external_agent.dto;

import java.util.Date;

public class ExternalAgentFileAdto {

  /**
   * Each flag is a distinct bit combined into flags with OR; e.g. FLAG_DEFAULT_DOWNLOAD |
   * FLAG_TRUST_FILE_TIME gives 1 + 8 = 9.
   */
  public static final int FLAG_DEFAULT_DOWNLOAD = 1 << 0;
  public static final int FLAG_DEFAULT_DELETE = 1 << 1;
  public static final int FLAG_GPS_LOOKUP_AVAILABLE = 1 << 2;
  public static final int FLAG_TRUST_FILE_TIME = 1 << 3;

  public String deviceFile;
  public String importFile;
  public long size;

  public Date startTimestamp;

  public int flags;
  
  public ExternalAgentFileAdto() { }

  public ExternalAgentFileAdto(String deviceFile, String importFile, long size, int flags) {
    this.deviceFile = deviceFile;
    this.importFile = importFile;
    this.size = size;
    this.flags = flags;
  }

  /**
   * Uses the same name for the device file and the import file, and sets no flags.
   */
  public ExternalAgentFileAdto(String file, long size) {
    this(file, file, size, 0);
  }

}
