package com.albenex.pss.discovery.ssh.json;

import com.albenex.pss.discovery.external_agent.dto.DeviceOperatorMetadata;

import java.util.Date;

/**
 * Read-only record of a device field trip: two identifiers, a start time, operator details and an
 * auto-reassign flag. With no setters, its fields keep their defaults unless filled from outside.
 */
public class DeviceFieldTripMetadata
{ private int recorderIdentifier, randomId;
  private Date startTimestamp;
  private DeviceOperatorMetadata operator;
  private boolean autoReassign;
  
  public String toString()
  { return String.format("unknown 0x%08x 0x%08x", recorderIdentifier, randomId); }
  
  public int getRandomId()
  { return randomId; }
  
  public Date getStartTimestamp()
  { return startTimestamp; }
  
  public DeviceOperatorMetadata getOperator()
  { return operator; }

  public boolean getAutoReassign()
  { return autoReassign; }
}
