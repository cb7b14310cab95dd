/*
 * Holds one related link as a string; FileDto and GroupLinksDto use it.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class LinkDto {

    public String related;
}
