/*
 * Holds one field name and its description. Both are set once by the constructor and read as
 * public fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ReportAutoFieldAdto {
    public String fieldName;
    public String description;

    public ReportAutoFieldAdto(String fieldName, String description) {
        this.fieldName = fieldName;
        this.description = description;
    }
}
