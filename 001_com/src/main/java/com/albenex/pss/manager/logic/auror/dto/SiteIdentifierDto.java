package com.albenex.pss.manager.logic.auror.dto;

/**
 * Site identifier is an object about the site's name and code
 */
public class SiteIdentifierDto {
    /**
     * name of the site
     */
    public String name;
    /**
     * site identifier
     */
    public String identifier;

    /**
     * No-argument constructor for deserialisation.
     */
    public SiteIdentifierDto() {
    }

    public SiteIdentifierDto(String name, String identifier) {
        this.name = name;
        this.identifier = identifier;
    }
}
