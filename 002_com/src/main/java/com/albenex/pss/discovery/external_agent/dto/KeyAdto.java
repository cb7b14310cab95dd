/*
 * Key record with fingerprint, key text, public key text and description.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class KeyAdto {

  public String fingerprint;
  public String keyText;
  public String publicKeyText;
  public String description;
  
}
