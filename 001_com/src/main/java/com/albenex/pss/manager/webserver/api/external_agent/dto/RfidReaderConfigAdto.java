/*
 * Plain data holder for RFID reader settings whose two mask fields start with a fixed non-null
 * default.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class RfidReaderConfigAdto {
    public int dumpLevel;
    public int mode;
    public String key;
    public String lowFrequencyMask = "FFFFFFFF";
    public String highFrequencyMask = "FFFFFFFF";
}
