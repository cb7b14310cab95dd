/*
 * Wire form of a change request. Readable header fields sit alongside the JWS JSON data held by
 * the superclass, and verify hands the whole envelope to PlatformChangeUtil, which checks it
 * against a key store and device serial number.
 */
package com.albenex.pss.platform;

import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.jose.JwsJson;

public class PlatformChangeRequestEnvelope extends JwsJson
{
  public PlatformChangeRequestEnvelope(
    String desc,
    String issuer,
    String issuedTimestamp,
    String expiry,
    String targetDeviceSerialNumber,
    int signaturesInitialCapacity
  )
  {
    super(signaturesInitialCapacity);
    
    this.desc=desc;
    this.issuer=issuer;
    this.issuedTimestamp=issuedTimestamp;
    this.expiry=expiry;
    this.targetDeviceSerialNumber=targetDeviceSerialNumber;
  }
  
  protected PlatformChangeRequestEnvelope()
  { /* For GSON */ }
  
  public String   desc;
  public String   issuer;
  public String   issuedTimestamp;
  public String   expiry;
  public String   targetDeviceSerialNumber;
  /**
   * A non-null value marks the envelope as unsigned, which is what isUnsigned reports.
   */
  public String   unsignedPayload;
    
  /**
   * The dispatcher treats a null result as a verification failure.
   */
  public PlatformChangeRequest verify(PlatformKeyStore publicKeys,String deviceSerialNumber,ContextLogger logger)
  { return PlatformChangeUtil.verify(this,publicKeys,deviceSerialNumber,logger); }
  
  public boolean isUnsigned()
  { return unsignedPayload!=null; }
}
