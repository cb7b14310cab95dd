/*
 * Holds a token and the end of its validity as a string, in public fields.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

public class TokenResponseDto {
    public String token;
    public String validUntil;

    public TokenResponseDto() {
    }

    public TokenResponseDto(String token, String validUntil) {
        this.token = token;
        this.validUntil = validUntil;
    }
}
