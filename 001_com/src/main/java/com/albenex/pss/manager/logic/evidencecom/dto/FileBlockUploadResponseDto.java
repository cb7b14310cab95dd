/*
 * Echoes a block's index and size with a SignatureDto holding its hashes.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileBlockUploadResponseDto {

    public int index;
    public long size;
    public SignatureDto signature;
}
