/*
 * Identifies an upload item by its type, stream name and file.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ItemAdto {
    public ItemType itemType;
    public String streamName;
    public String file;
}
