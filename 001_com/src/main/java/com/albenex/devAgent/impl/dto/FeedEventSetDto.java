/*
 * Holds a batch of feed events keyed by integer, with the batch id and next id.
 */
package com.albenex.devAgent.impl.dto;

import java.util.Map;

public class FeedEventSetDto {
    public int id;
    public Map<Integer, FeedEventDto> data;
    public int nextId;
}
