/*
 * Carries a dock controller's BAS API key and secret, their expiry instant and two version
 * strings. The values are either copied from a DockControllerBasConfiguration or parsed from JSON.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.dockcontroller.DockControllerBasConfiguration;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import java.time.Instant;

public class DockControllerBasConfigurationAdto {
    public String apiKey;

    public String apiSecret;

    public Instant expires;

    public String rtaVersion;

    public String minSupportedDCVersion;

    protected DockControllerBasConfigurationAdto() {
    }

    public DockControllerBasConfigurationAdto(DockControllerBasConfiguration dcc) {
        apiKey = dcc.getApiKey();
        apiSecret = dcc.getApiSecret();
        expires = dcc.getExpires();
        rtaVersion = dcc.getRtaVersion();
        minSupportedDCVersion = dcc.getMinSupportedDCVersion();
    }

    /**
     * Parses the JSON with the web API Gson from MetadataGsonBuilder, so JSON keys must match the
     * public field names here.
     */
    public static DockControllerBasConfigurationAdto valueOf(String json) {
        return MetadataGsonBuilder.createWebApiGson(false).fromJson(json, DockControllerBasConfigurationAdto.class);
    }
}
