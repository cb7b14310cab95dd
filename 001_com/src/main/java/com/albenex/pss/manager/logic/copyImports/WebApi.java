/*
 * Holds host-less paths for the remote web API, with static builders for paths that embed an id;
 * WebApiClient resolves them against its base URL.
 */
package com.albenex.pss.manager.logic.copyImports;

/**
 * Various constants for web API URLs etc.
 */
public class WebApi {

    public static final String API_AUTH_URL = "/api/account/auth";
    public static final String LOGOUT_URL = "/api/account/logout";

    public static final String FEED_URL = "/api/feeds";
    public static final String FEED_ROOT_URL = "/api-feeds";

    /**
     * For feedId "abc" and eventId 5 this yields /api-feeds/abc/events/5, built on FEED_ROOT_URL
     * rather than FEED_URL.
     */
    public static String getFeedEventUrl(String feedId, long eventId) {
        return FEED_ROOT_URL + "/" + feedId + "/events/" + eventId;
    }

    public static final String EXPORTS_SUBSCRIBE_URL = "/api/exports/subscribe";

    /**
     * A null id is concatenated as the text "null".
     */
    public static String getExportDownload(Long id) {
        return "/api/exports/" + id + "/download";
    }

    public static String exportAccessUrls(Long id) {
        return "/api/exports/" + id + "/accessUrls";
    }

    public static final String EXPORT_USER_DEFINED_FIELDS = "/api/incidents/customFields/export";

}
