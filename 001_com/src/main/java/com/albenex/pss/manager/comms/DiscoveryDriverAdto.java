/*
 * JSON body of the driver instance POST; a null driver field gets 400.
 */
package com.albenex.pss.manager.comms;

public class DiscoveryDriverAdto
{
  public String driver;
  public UsbDriverAdto pssUsb;
}
