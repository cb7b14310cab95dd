/*
 * Holds an access token and a project ID as public fields, set one by one or both at once through
 * the constructor.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

public class AuthorizationRequestAdto {

    public String access_token;

    public String projectID;

    public AuthorizationRequestAdto() {}

    public AuthorizationRequestAdto(String access_token, String projectID) {
        this.access_token = access_token;
        this.projectID = projectID;
    }
}
