/*
 * Adds a title and a view permission to the inherited type and id.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class PermissionsDto extends BaseObjectDto {

    public TitleDto title;
    public PermissionDto permissions;
}
