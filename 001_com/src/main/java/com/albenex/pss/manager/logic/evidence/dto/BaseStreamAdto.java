package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

/**
 * A stream's id, display name and intervals, plus a nullable Boolean for whether it is present.
 */
public class BaseStreamAdto {
    public String streamId;
    public String displayName;
    public List<ResponseStreamIntervalAdto> intervals;
    public Boolean isStreamPresent;
}
