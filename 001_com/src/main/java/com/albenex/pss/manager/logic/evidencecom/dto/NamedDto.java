package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * A name-only entry, used for tags, categories and group attributes.
 */
public class NamedDto {

    public String name; // "Use of Force observed [5A]"

    public NamedDto() {

    }

    public NamedDto(String name) {
        this.name = name;
    }
}
