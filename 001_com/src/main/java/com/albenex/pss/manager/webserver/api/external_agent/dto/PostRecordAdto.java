/*
 * Holds post-record settings: an on/off flag and a duration in seconds, nested inside
 * PreRecordAdto.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PostRecordAdto {

  public boolean enable;
  public int seconds;

}
