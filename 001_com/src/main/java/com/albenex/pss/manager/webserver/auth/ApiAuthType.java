package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.WebServerConfig.AddressFunction;

import java.util.List;
import java.util.Set;

public enum ApiAuthType  {
    /**
     * Requires user login to the API.
     *
     * Only accepts logins from an external address.
     */
    LOGIN(AddressFunction.WEB),

    /**
     * As LOGIN but allow login from a device connecting to a 'Device' endpoint.
     */
    LOGIN_WEB_OR_DEVICE(AddressFunction.WEB, AddressFunction.DEVICE),
    
    /**
     * Requires HTML basic or digest authorization based on login 
     * or api credentials.
     */
    DIGEST(AddressFunction.WEB),

    /*
     * Call from a VDS to a controller.
     */
    VDS(AddressFunction.CVM),

    /**
     * Allow access from grid webserver.
     */
    GRID(AddressFunction.WEB),

    /**
     * Open to both web and device addresses, unlike NONE_WEB and NONE_DEVICE, which each allow
     * only one.
     */
    NONE(AddressFunction.WEB, AddressFunction.DEVICE),

    PUBLIC(AddressFunction.WEB),

    /**
     * Endpoints that are used when setting up a client's initial config must be accessible from the internal address 
     * as well as the external address. For security, only 1 uninitialised client is allowed at a time. Use this auth 
     * type for this case.
     */
    INITIAL(AddressFunction.WEB),

    /**
     * Only used for RTSP video streaming.
     */
    RTSP(AddressFunction.WEB),

    /**
     * This enables the /developer.html page. 
     */
    DEV_PAGE(AddressFunction.WEB),

    /**
     * Enables any apps on the device to access the webserver.  This is for endpoints that only respond to internal 
     * addresses, so the NONE_DEVICE type can be used for those.  Only use this DEVICE type when absolutely necessary 
     * for enabling an app.
     */
    DEVICE(AddressFunction.DEVICE),
    DEVICE_DIGEST(AddressFunction.DEVICE),
    NONE_DEVICE(AddressFunction.DEVICE),

    NONE_WEB(AddressFunction.WEB),

    /**
     * These two types match only connectors that allow CLIENT_CERT_AUTH, never plain web or device
     * connectors.
     */
    NONE_CERT_AUTH(AddressFunction.CLIENT_CERT_AUTH),
    PUBLIC_CERT_AUTH(AddressFunction.CLIENT_CERT_AUTH),

    REDACTION_CALLBACK(AddressFunction.WEB),
    USB_TRANSFER_AGENT(AddressFunction.WEB),
    ;
    
    /**
     * Built with List.of, so it is immutable and must not contain null.
     */
    final List<AddressFunction> filterSet;
    
    ApiAuthType(AddressFunction... filterSet) {
        this.filterSet = List.of(filterSet);
    }
    
    /**
     * True when at least one function the connector allows is in this type's list; an empty
     * connector set therefore allows nothing.
     */
    boolean filterAllows(Set<AddressFunction> connectorAllowedFunctions) {
        return connectorAllowedFunctions.stream()
                .anyMatch(function -> filterSet.contains(function));
    }
    
}
