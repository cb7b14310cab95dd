/*
 * Carries the numeric id returned when a subscription is created.
 */
package com.albenex.devAgent.impl.dto;

public class CreateSubscriptionResponseDto {
    public int subscriptionId;
}
