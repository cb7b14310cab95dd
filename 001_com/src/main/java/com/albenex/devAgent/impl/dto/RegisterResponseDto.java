/*
 * Returns the server's interface version, listing the API capabilities it supports.
 */
package com.albenex.devAgent.impl.dto;

public class RegisterResponseDto {
    public ApiInterfaceVersion interfaceVersion;
}
