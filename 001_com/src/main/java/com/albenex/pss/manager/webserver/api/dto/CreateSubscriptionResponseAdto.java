/*
 * Returns the id of a new subscription; the protected no-argument constructor leaves it at zero.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CreateSubscriptionResponseAdto  {
    public int subscriptionId;

    protected CreateSubscriptionResponseAdto() {}

    public CreateSubscriptionResponseAdto(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
