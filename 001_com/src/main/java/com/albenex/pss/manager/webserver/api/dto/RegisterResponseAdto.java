/*
 * The reply to a register call, carrying the API interface version.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class RegisterResponseAdto
{
    /**
     * Each response gets a new ApiInterfaceVersion from its default constructor.
     */
    public ApiInterfaceVersion interfaceVersion = new ApiInterfaceVersion();
}
