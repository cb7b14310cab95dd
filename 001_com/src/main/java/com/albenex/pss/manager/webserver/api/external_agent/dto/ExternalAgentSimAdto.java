package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * One SIM of a device with mobile network: a card or an eSIM.
 */
public class ExternalAgentSimAdto {

    public enum SimType {
        sim_card,
        esim
    }

    public SimType type;
    public String iccid;
    /**
     * When several SIMs have this set, getActiveSim returns the first in the list.
     */
    public boolean active;
}
