/*
 * Device details for a file: serial number, firmware and alias.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ResponseDeviceAdto {
    public String serialNumber;
    public String firmware;
    public String alias;
}
