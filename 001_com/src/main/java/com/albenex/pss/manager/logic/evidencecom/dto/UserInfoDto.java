/*
 * One user entry: type, id and UserAttributesDto.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class UserInfoDto {

    public String type; /*"User",*/
    public String id; /*"1e85ac2541294b23a50cb1c46aa044ba",*/
    public UserAttributesDto attributes;
}
