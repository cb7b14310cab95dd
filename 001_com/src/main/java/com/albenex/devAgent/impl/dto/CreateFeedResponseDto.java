/*
 * Carries the id of a newly created feed plus an optional server-state subscription id.
 */
package com.albenex.devAgent.impl.dto;

public class CreateFeedResponseDto {
    public String feedId;
    public Integer serverStateSubscriptionId;

    protected CreateFeedResponseDto() {
    }

    public CreateFeedResponseDto (String feedId) {
        this.feedId = feedId;
    }
}
