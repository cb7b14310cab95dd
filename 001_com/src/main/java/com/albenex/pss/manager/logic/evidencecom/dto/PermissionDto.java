/*
 * Holds a single view permission flag, false unless set.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class PermissionDto {

    public boolean view; /*true*/
}
