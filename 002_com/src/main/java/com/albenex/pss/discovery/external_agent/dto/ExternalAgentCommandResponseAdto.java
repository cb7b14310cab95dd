/*
 * Result of one agent command, pairing the command's integer id with a success flag.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class ExternalAgentCommandResponseAdto {

  public int id;
  public boolean success;

  /**
   * Leaves id at zero and success false.
   */
  protected ExternalAgentCommandResponseAdto() { }
  
  public ExternalAgentCommandResponseAdto(int id, boolean success) {
    this.id = id;
    this.success = success;
  }

}
