/*
 * Rate-limit setting made of a kilobit value and an enable flag.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class RateLimitAdto {

  public Long kilobits;
  public boolean enable;

}
