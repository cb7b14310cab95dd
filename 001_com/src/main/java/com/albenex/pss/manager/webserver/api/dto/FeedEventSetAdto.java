package com.albenex.pss.manager.webserver.api.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * A batch of feed events sent to the client, keyed by event id.
 */
public class FeedEventSetAdto<T extends FeedEventAdto> {
    /**
     * id and nextId are plain values set by whoever builds the set; the map starts empty and holds
     * events by their integer key.
     */
    public int id;
    public Map<Integer, T> data = new HashMap<Integer, T>();
    public int nextId;
}
