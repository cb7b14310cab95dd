/*
 * Wraps the event policy, which stays null until assigned.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class YardarmHolsterAwareBroadcastSettingsAdto {

    public YardarmHolsterAwareBroadcastEventPolicy eventPolicy;
}
