/*
 * Parses a smart dock factory reset request from JSON with the web API Gson; the request names the
 * dock by serial and carries an action string.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

public class DockControllerSmartDockFactoryResetAdto {
    public String serial;

    public String action;

    public static DockControllerSmartDockFactoryResetAdto valueOf(String json) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(json, DockControllerSmartDockFactoryResetAdto.class);
    }
}
