package com.albenex.pss.manager.comms;

/**
 * Request API input object.
 */
public class DevagentOpenRequestAdto
{
  // Device ID
  public String did;
}
