/*
 * Request body with one flag for turning authentication on or off.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class configureAuthenticationRequestAdto {
    public boolean authEnabled;

}
