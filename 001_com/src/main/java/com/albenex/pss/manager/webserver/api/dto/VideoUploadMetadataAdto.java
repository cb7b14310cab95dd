/*
 * Upload metadata naming the device, with an option to create it if missing, plus the operator,
 * start and end times, and the file name.
 */
package com.albenex.pss.manager.webserver.api.dto;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;

@XmlRootElement(name = "VideoUploadMetadataAdto")
public class VideoUploadMetadataAdto {

    public String deviceLongId;
    public String deviceName;
    public boolean createDeviceIfMissing;
    public UserNameAdto operator;
    public Date startTime;
    public Date endTime;
    public String fileName;
}
