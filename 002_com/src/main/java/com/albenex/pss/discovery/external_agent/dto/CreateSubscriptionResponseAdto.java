/*
 * Response carrying a created subscription's integer identifier for the caller.
 */
package com.albenex.pss.discovery.external_agent.dto;

public class CreateSubscriptionResponseAdto {

  public int subscriptionId;

  /**
   * Leaves subscriptionId at zero, unlike the public constructor.
   */
  protected CreateSubscriptionResponseAdto() { }

  public CreateSubscriptionResponseAdto(int subscriptionId) {
    this.subscriptionId = subscriptionId;
  }

}
