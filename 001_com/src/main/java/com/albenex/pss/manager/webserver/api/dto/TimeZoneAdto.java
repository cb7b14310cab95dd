/*
 * Pairs a time zone id with its display name; the empty constructor leaves both null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class TimeZoneAdto {
    public String id;
    public String displayName;

    public TimeZoneAdto(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public TimeZoneAdto() {
    }

}
