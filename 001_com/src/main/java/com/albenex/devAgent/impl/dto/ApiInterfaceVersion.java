/*
 * Lists the server API capabilities returned in a registration response's interfaceVersion.
 */
package com.albenex.devAgent.impl.dto;

public class ApiInterfaceVersion {
    public ServerApiCapability[] features;
}
