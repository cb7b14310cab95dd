/*
 * Holds one tag name; EvidenceAttributeDto keeps a list of these.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class TagDto {
    public String name;
}
