/*
 * Base subscription request holding just the feed id, null until assigned.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CreateSubscriptionRequestAdto{
    public String feedId;

    public CreateSubscriptionRequestAdto() {
    }
}
