/*
 * Describes one RTSP output: the device, its operator, a panel index and the time the output was
 * locked.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Date;

public class RtspOutputAdto {
    public UserNameAdto operator;
    public String device;
    public Integer tvmPanelIndex;
    public Date lockedTimeStamp;
}
