package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * ADTO for transferring Routine Recording state for the PSS.
 */
public class RoutineRecordingAdto {

    public boolean enable;

    public boolean allow_on_charger;

    public boolean allow_automatic;

    public boolean allow_manual;

    /**
     * suppress is a free-form string, unlike the boolean flags around it, and may be null.
     */
    public String suppress;

    public boolean suppress_pwr_undock_idle;

}
