/*
 * Wraps a single metadata value string, set through the constructor or directly.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class MetadataValueDto {

    public String value;

    public MetadataValueDto() {

    }

    public MetadataValueDto(String value) {
        this.value = value;
    }
}
