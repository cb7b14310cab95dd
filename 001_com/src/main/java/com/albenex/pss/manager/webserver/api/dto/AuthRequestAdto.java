package com.albenex.pss.manager.webserver.api.dto;

/**
 * Request body for an authentication request.
 *
 */
public class AuthRequestAdto {
    public UserNameAdto impersonateUser;
}
