/*
 * Holds a single enable flag, which is false unless set.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class YardarmHolsterAwareBroadcastEventPolicy {

    public boolean enable;
}
