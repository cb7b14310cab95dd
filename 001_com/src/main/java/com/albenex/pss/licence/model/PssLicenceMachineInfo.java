package com.albenex.pss.licence.model;

import java.util.Date;

/** Extra OOB (out of band) information about the machine not part of the scope. */
public class PssLicenceMachineInfo {

    //Application level
    public int level;

    // App Version
    public String version;

    // cumulative build date for the effective release
    public Date effectiveBuildDate;

    // server specific
    public String hardwareId;
    public String publicWebAddress;
    public String customerName;

    // basestation authority
    public String basestationId;

    public Date dateCreated;
    public String platformSerial;
    
    public Boolean dev;
}
