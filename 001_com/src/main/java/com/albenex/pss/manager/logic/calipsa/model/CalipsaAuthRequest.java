/*
 * Carries the access token and project id copied by from out of an AuthorizationRequestAdto. No
 * values are checked, so either may be null, and nothing changes them afterwards.
 */
package com.albenex.pss.manager.logic.calipsa.model;

import com.albenex.pss.manager.webserver.api.dto.calipsa.AuthorizationRequestAdto;

public class CalipsaAuthRequest {

    private String accessToken;
    private String projectId;

    public static CalipsaAuthRequest from(AuthorizationRequestAdto adto) {
        CalipsaAuthRequest calipsaAuthRequest = new CalipsaAuthRequest();
        calipsaAuthRequest.accessToken = adto.access_token;
        calipsaAuthRequest.projectId = adto.projectID;
        return calipsaAuthRequest;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getProjectId() {
        return projectId;
    }
}
