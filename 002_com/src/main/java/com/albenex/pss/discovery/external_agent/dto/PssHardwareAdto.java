package com.albenex.pss.discovery.external_agent.dto;

public class PssHardwareAdto {

  public String did;
  public String serial;
  public String hardwareRevision;
  // NOTE: This can be longer than 32 bits, so is long and NOT Integer
  public Long maxUploadSpeed_bps;

}
