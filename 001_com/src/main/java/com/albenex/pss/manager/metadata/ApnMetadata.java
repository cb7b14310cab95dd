/*
 * Holds one access point entry with its country code, network code, APN name and credentials. The
 * values are either copied from an Apn model object or passed in directly.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.Apn;

public class ApnMetadata {
  private String mcc;
  private String mnc;
  private String apn;
  private String user;
  private String password;
  
  /**
   * Reads each value through the model's getters, so a null apn throws NullPointerException.
   */
  public ApnMetadata(Apn apn) {
    this.mcc = apn.getMobileCountryCode();
    this.mnc = apn.getMobileNetworkCode();
    this.apn = apn.getApn();
    this.user = apn.getUserName();
    this.password = apn.getPassword();
  }

  public ApnMetadata(String mcc, String mnc, String apn, String user, String password) {
    this.mcc = mcc;
    this.mnc = mnc;
    this.apn = apn;
    this.user = user;
    this.password = password;
  }
  
  protected ApnMetadata() {
  }

  public String getMcc() {
    return mcc;
  }

  public String getMnc() {
    return mnc;
  }

  public String getApn() {
    return apn;
  }

  public String getUser() {
    return user;
  }

  public String getPassword() {
    return password;
  }
}
