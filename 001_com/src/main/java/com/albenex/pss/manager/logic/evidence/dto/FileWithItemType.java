/*
 * A file with its item type, size, MIME type and signature. Duration and order are boxed, so they
 * can be null.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class FileWithItemType {
    public String name;
    public long size;
    public String mimeType;
    public ItemType itemType;
    public Long duration;
    public Integer order;
    public String downloadedTime;
    public String signatureType;
    public SignatureMetadata signature;
}
