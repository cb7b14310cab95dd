/*
 * Pairs a hash algorithm label with its hash value; FileBlockUploadDto builds one labelled SHA256
 * for the block it describes.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class BlockHashDto {

    public String alg;
    public String val;

    public BlockHashDto() {

    }

    public BlockHashDto(String alg, String val) {
        this.alg = alg;
        this.val = val;
    }
}
