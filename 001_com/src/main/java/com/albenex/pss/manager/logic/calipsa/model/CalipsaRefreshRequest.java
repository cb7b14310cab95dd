/*
 * Holds the access token, refresh token and project id that from copies out of a
 * RefreshTokenRequestAdto. No value is checked, so any of the three may be null. There are no
 * setters, so each value stays as copied.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.webserver.api.dto.calipsa.RefreshTokenRequestAdto;

public class CalipsaRefreshRequest {

    private String accessToken;
    private String refreshToken;
    private String projectId;

    public static CalipsaRefreshRequest from(RefreshTokenRequestAdto adto) {
        CalipsaRefreshRequest calipsaRefreshRequest = new CalipsaRefreshRequest();
        calipsaRefreshRequest.accessToken = adto.access_token;
        calipsaRefreshRequest.refreshToken = adto.refresh_token;
        calipsaRefreshRequest.projectId = adto.projectID;
        return calipsaRefreshRequest;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getProjectId() {
        return projectId;
    }
}
