/*
 * Reply to a RATF command, carrying the intervals of available RATF recordings and the ID of the
 * recording to be created.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

/**
 * ADTO for transferring a RATF command reply
 */
public class RatfCommandResponseAdto {

    /**
     * Each inner list is one interval of dates.
     */
    @Schema(description = "List of date intervals of available RATF recordings")
    public List<List<Date>> intervals;

    @Schema(description = "ID of the recording to be created")
    public String reid;

}
