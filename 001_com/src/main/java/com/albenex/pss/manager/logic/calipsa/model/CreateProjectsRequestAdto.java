/*
 * Carries a project-creation request as public mutable fields: video identity, project name,
 * author and group, an API key for callbacks, five callback URLs and a video duration.
 */
package com.albenex.pss.manager.logic.calipsa.model;

public class CreateProjectsRequestAdto {
    public String videoID;
    public String callbacksAPIKey;
    public String projectName;
    public String videoAuthor;
    public String projectGroup;
    public String callbackAuthorizationURL;
    public String callbackRefreshTokenURL;
    public String callbackAnalysisUpdateURL;
    public String callbackExportUpdateURL;
    public String callbackVideoURL;
    /**
     * Boxed so it can stay null, unlike the primitive int duration held by ExportUpdate.
     */
    public Integer videoDuration;

    public CreateProjectsRequestAdto() {
    }

    /**
     * Arguments map one-to-one onto fields in declaration order, and the videoId parameter fills
     * the field videoID. Most parameters are adjacent Strings, so swapping two of them still
     * compiles and silently misroutes a URL or name.
     */
    public CreateProjectsRequestAdto(String videoId, String callbacksAPIKey, String projectName, String videoAuthor,
                                     String projectGroup, String callbackAuthorizationURL, String callbackRefreshTokenURL,
                                     String callbackAnalysisUpdateURL, String callbackExportUpdateURL, String callbackVideoURL,
                                     Integer videoDuration) {
        this.videoID = videoId;
        this.callbacksAPIKey = callbacksAPIKey;
        this.projectName = projectName;
        this.videoAuthor = videoAuthor;
        this.projectGroup = projectGroup;
        this.callbackAuthorizationURL = callbackAuthorizationURL;
        this.callbackRefreshTokenURL = callbackRefreshTokenURL;
        this.callbackAnalysisUpdateURL = callbackAnalysisUpdateURL;
        this.callbackExportUpdateURL = callbackExportUpdateURL;
        this.callbackVideoURL = callbackVideoURL;
        this.videoDuration = videoDuration;
    }
}
