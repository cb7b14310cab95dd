/*
 * Supplies the type and id pair that GroupDto, OfficerDto and PermissionsDto inherit.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class BaseObjectDto {

    public String type;
    public String id;
}
