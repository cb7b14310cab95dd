package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.PlatformChange;
import com.albenex.pss.util.DateUtil;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.List;

/**
 * Unsigned change request: the changes are applied in list order, and the first failure stops the
 * rest.
 */
public class PlatformChangeRequest
{
  String desc;
  String issuer;
  Instant issuedTimestamp;
  
  //At most one expiry description will be populated
  Instant  expiryTimestamp;
  Duration expiryDuration;
  
  String targetDeviceSerialNumber;
  List<PlatformChange> changes;
  
  public PlatformChangeRequest(String desc,String issuer,TemporalAmount expireAfter,String targetDeviceSerialNumber)
  {
    assert desc!=null;
    assert issuer!=null;
    
    this.desc=desc;
    this.issuer=issuer;

    this.issuedTimestamp=DateUtil.getInstant();
    // A null expireAfter leaves the request without an expiry.
    if(expireAfter!=null) this.expiryTimestamp=this.issuedTimestamp.plus(expireAfter);
    this.targetDeviceSerialNumber=targetDeviceSerialNumber;
    
    this.changes=new ArrayList<>(1);
  }
  
  protected PlatformChangeRequest()
  { /* For GSON */ }
  
  public PlatformChangeRequest add(PlatformChange change)
  {
    assert change!=null;
    changes.add(change);
    return this;
  }
  
  //Use when unsigned request must have unknown expiry time until it is signed
  public void setSigningTimeExpiry(Duration expireAfter)
  {
    // Clears the fixed timestamp so the two expiry forms stay exclusive.
    expiryTimestamp=null;
    expiryDuration=expireAfter;
  }
  
  //Use when unsigned request must be signed promptly to have intended expiry time
  public void setExpiryAtSigningTime(TemporalAmount expireAfter)
  {
    Instant signingTimestamp=DateUtil.getInstant();
         
    // For example, with expireAfter of 1 hour and signing at 10:00, expiry becomes 11:00; an
    // explicit value overrides a stored duration.
    if(expireAfter!=null) expiryTimestamp=signingTimestamp.plus(expireAfter);
    else
    {
      //Fall back to any signing time expiry that was set
      if(expiryDuration!=null) expiryTimestamp=signingTimestamp.plus(expiryDuration);
    }
    
    // The duration is always consumed, so only a timestamp can remain after this call.
    expiryDuration=null;
  }
  
  public PlatformChangeRequestEnvelope sign(List<PlatformKey> privateKeys)
  { return PlatformChangeUtil.sign(this,privateKeys); }
  
  void apply(PlatformChangeVisitor visitor) throws PlatformChangeException
  {
    for(PlatformChange change:changes)
    { change.apply(visitor); }
  }
}
