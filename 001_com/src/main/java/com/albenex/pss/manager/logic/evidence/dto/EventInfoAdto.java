/*
 * Event details: the items in the event group and the event's video streams.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.List;

public class EventInfoAdto {
    public List<EventGroupItemAdto> eventGroup;
    public List<VideoStreamAdto> videoStreams;
}
