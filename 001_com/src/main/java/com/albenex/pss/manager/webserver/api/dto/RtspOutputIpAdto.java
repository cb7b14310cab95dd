/*
 * Holds one RTSP output IP address with its MAC, its parent MAC and its assigned start and end
 * values.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.RtspOutputIp;

public class RtspOutputIpAdto {
    public String address;
    public String parentMac;
    public String mac;
    public int assignedStart;
    public int assignedEnd;

    public RtspOutputIpAdto(String address, String parentMac, String mac, int assignedStart, int assignedEnd) {
        this.address = address;
        this.parentMac = parentMac;
        this.mac = mac;
        this.assignedStart = assignedStart;
        this.assignedEnd = assignedEnd;
    }

    /**
     * Reads each value from the stored entity's getters and passes them to the field-by-field
     * constructor in the same order.
     */
    public RtspOutputIpAdto(RtspOutputIp outputIp) {
        this(outputIp.getAddress(), outputIp.getParentMac(), outputIp.getMac(), outputIp.getAssignedStart(), outputIp.getAssignedEnd());
    }
}
