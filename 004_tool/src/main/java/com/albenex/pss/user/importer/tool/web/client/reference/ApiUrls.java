package com.albenex.pss.user.importer.tool.web.client.reference;

/**
 * Paths of the server's REST API used by the tool, relative to the configured apiUrl.
 */
public final class ApiUrls {

    private static final String API = "/api";

    private ApiUrls() {
    }

    public static String getPublicStatusUrl() {
        return API + "/server/public-status";
    }

    public static String getInitPublicSessionUrl() {
        return API + "/account/init-public-session";
    }

    public static String getPasswordAuthUrl() {
        return API + "/account/login";
    }

    /**
     * Digest login with the API key; the body may name a user to impersonate, and an empty body logs in as the key.
     */
    public static String getDigestAuthUrl() {
        return API + "/account/auth/impersonate";
    }

    public static String getUserListUrl() {
        return API + "/users";
    }

    public static String getUserUrl(long id) {
        return API + "/users/" + id;
    }

    public static String getRoleListUrl() {
        return API + "/roles";
    }

    public static String getAuditLogUrl() {
        return API + "/auditlogs";
    }
}
