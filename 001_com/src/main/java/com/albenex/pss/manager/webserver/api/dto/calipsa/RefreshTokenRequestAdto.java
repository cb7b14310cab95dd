/*
 * Holds the current access token, a refresh token and a project ID, set individually or all
 * together through the three-argument constructor.
 */
package com.albenex.pss.manager.webserver.api.dto.calipsa;

public class RefreshTokenRequestAdto {

    public String access_token;

    public String refresh_token;

    public String projectID;

    public RefreshTokenRequestAdto() {}

    public RefreshTokenRequestAdto(String access_token, String refresh_token, String projectID) {
        this.access_token = access_token;
        this.refresh_token = refresh_token;
        this.projectID = projectID;
    }

}
