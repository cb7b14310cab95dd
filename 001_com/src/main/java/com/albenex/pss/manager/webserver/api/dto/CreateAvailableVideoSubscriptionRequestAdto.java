/*
 * Adds an index and recording id to the inherited feed-id subscription request.
 */
package com.albenex.pss.manager.webserver.api.dto;

@SuppressWarnings("unused")
public class CreateAvailableVideoSubscriptionRequestAdto extends CreateSubscriptionRequestAdto {

    public int index;
    public String recordingId;

}
