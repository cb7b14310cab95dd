package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

/**
 * The mobile network state of a device: its modem's IMEIs, its SIMs and its eSIM provisioning.
 */
public class ExternalAgentGsmStatusAdto {
    public String imei1;
    public String imei2;
    public List<ExternalAgentSimAdto> sims;
    public EsimInfoAdto eSimInfo;

    /**
     * The SIM in use, or null when there is none.
     */
    public ExternalAgentSimAdto getActiveSim() {
        // A null list and null entries are skipped. If several SIMs are marked active, the first
        // in list order wins.
        if (sims != null) {
            for (ExternalAgentSimAdto sim : sims) {
                if (sim != null && sim.active) {
                    return sim;
                }
            }
        }
        return null;
    }

    public String getActiveIccid() {
        ExternalAgentSimAdto sim = getActiveSim();
        // Null both when no SIM is active and when the active one has no ICCID.
        return sim == null ? null : sim.iccid;
    }
}
