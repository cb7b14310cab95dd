/*
 * Serializable holder of recorder profile pre-start timing, split into separate minutes and
 * seconds fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.io.Serializable;

/**
 * ADTO for transferring recorder profile metadata.
 */
public class RecorderProfileMetadataAdto implements Serializable {

    /**
     * Fixed version ID keeps serialized instances compatible.
     */
    private static final long serialVersionUID = 5598892489119439730L;
    public int preStartMinutes;
    public int preStartSeconds;

}
