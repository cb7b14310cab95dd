/*
 * Request body carrying a single minimum event time in milliseconds.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedRequestAdto {

  public int minEventTimeMs;

}
