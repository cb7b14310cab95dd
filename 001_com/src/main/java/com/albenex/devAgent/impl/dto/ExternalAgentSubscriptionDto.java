/*
 * Pairs a feed id with an agent id for a subscription.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentSubscriptionDto {
    public String feedId;
    public String agentId;
}
