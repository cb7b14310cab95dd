/*
 * Response carrying the identifier of a created feed as a string.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateFeedResponseAdto {

  public String feedId;

  /**
   * Leaves feedId null, unlike the public constructor.
   */
  protected CreateFeedResponseAdto() { }

  public CreateFeedResponseAdto(String feedId) {
    this.feedId = feedId;
  }

}
