package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Date;

/**
 * An event a device reports, such as an escalation.
 */
public class ExternalAgentEventAdto {
    public String id;
    /**
     * The type alone says what happened; the event carries no payload.
     */
    public ExternalAgentEventType type;
    public Date timestamp;
}
