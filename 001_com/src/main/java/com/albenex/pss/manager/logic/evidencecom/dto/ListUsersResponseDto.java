/*
 * A list of users as UserInfoDto entries, with links to related pages of the listing.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class ListUsersResponseDto {

    public List<UserInfoDto> data;
    public LinksDto links;
}
