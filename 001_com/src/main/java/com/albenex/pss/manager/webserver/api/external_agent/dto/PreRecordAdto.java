/*
 * Pre-record settings: enable flag and seconds, optional permission flags, a suppress value and a
 * nested post-record block.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PreRecordAdto {

  public boolean enable;
  public int seconds;
  /**
   * The allow flags are boxed Booleans, so each can be null when not sent, unlike the primitive
   * enable flag, which defaults to false.
   */
  public Boolean allow_on_charger;
  public Boolean allow_automatic;
  public Boolean allow_manual;
  public String suppress;
  public PostRecordAdto post;

}
