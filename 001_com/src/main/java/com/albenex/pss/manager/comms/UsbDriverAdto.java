/*
 * USB part of the driver POST body; Integer lets a missing port stay null.
 */
package com.albenex.pss.manager.comms;

public class UsbDriverAdto
{
  public Integer discoveryMulticastServerPort;
}
