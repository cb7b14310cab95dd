/*
 * Reply to feed creation; serverStateSubscriptionId stays null unless set after construction.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CreateFeedResponseAdto {
    public String feedId;
    public Integer serverStateSubscriptionId;

    protected CreateFeedResponseAdto() {}

    public CreateFeedResponseAdto(String feedId) {
        this.feedId = feedId;
    }
}
