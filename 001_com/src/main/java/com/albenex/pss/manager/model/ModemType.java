/*
 * Lists the supported modem kinds, each with a description and a serial device path, and builds a
 * dial script that takes an APN.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;

public enum ModemType implements Serializable
{
    GsmUSB("Supported USB 3G modem", "/dev/ttyUSB0");
    
    private String description;
    private String ttyDevice;
    
    ModemType(String description, String ttyDevice)
    {
        this.description = description;
        this.ttyDevice =ttyDevice;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public String getTtyDevice()
    {
        return ttyDevice;
    }
    
    public String getChat(String apn)
    {
        // The APN is inserted as is, so "internet" yields the line 'AT+CGDCONT=1,"IP","internet"'.
        return "'' AT\nOK ATZ\nOK 'AT+CGDCONT=1,\"IP\",\"" + apn + "\"'\nOK ATD*99#\nCONNECT ''\n";
    }
}
