/*
 * Type and description of one status report; of builds one in a single call instead of setting
 * both fields by hand.
 */
package com.albenex.pss.platform;

public class PlatformChangeStatus
{
  public PlatformChangeStatusType type;
  public String                   desc;
  
  public static PlatformChangeStatus of(PlatformChangeStatusType type,String desc)
  {
    PlatformChangeStatus status=new PlatformChangeStatus();
    status.type=type;
    status.desc=desc;
    return status;
  }
}
