/*
 * Holds the access token, its type and its expiry values, all kept as strings, plus the EntityDto
 * sent with it.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class TokenResponseDto {

    public String access_token;
    public String token_type; // = "Bearer"
    public String expires_in; // = "3600"
    public String expires_on; // = "1603343679"
    public String not_before; // = "1603339779"
    public EntityDto entity;


}
