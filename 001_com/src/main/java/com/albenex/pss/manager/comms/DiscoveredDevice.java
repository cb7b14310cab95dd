/*
 * Holds a device ID and its USB details, filled by Gson from the device list PUT body; toString
 * returns the ID.
 */
package com.albenex.pss.manager.comms;

/**
 * A discovered device.
 */
public class DiscoveredDevice
{
  // Unique device ID
  private String did;

  private UsbDriverDevice pssUsb;

  protected DiscoveredDevice()
  {
  }

  public String getDid()
  {
    return did;
  }

  public UsbDriverDevice getPssUsb()
  {
    return pssUsb;
  }

  @Override
  public String toString()
  {
    return did;
  }
}
