package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A named custom metadata entry with its values, e.g. { "name": "a-category", "values": ["a-value"] }.
 */
public class MetadataDto {

    public String name;
    public List<String> values;

    public MetadataDto() {
    }

    /**
     * A one-value entry; further values go through addValue.
     */
    public MetadataDto(String name, String value) {
        this.name = name;
        addValue(value);
    }

    /**
     * Duplicates are kept, and a null value is added as an element.
     */
    public void addValue(String value) {
        if (values == null) {
            values = new ArrayList<>();
        }
        values.add(value);
    }
}
