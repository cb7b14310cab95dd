/*
 * Holds a single integer status code, set by the constructor and left publicly writable.
 */
package com.albenex.pss.manager.logic.auror.dto;

public class CheckClientAuthenticationResponseDto {
    public int statusCode;

    public CheckClientAuthenticationResponseDto(int statusCode) {
        this.statusCode = statusCode;
    }
}
