/*
 * Base for vault services, holding the HTTP client, a shared vault Gson and a debug flag.
 */
package com.albenex.pss.manager.logic.ccvault.service;

import com.albenex.pss.manager.logic.ccvault.CCVaultHttpClient;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

public class ServiceBase {

    protected final CCVaultHttpClient client;
    protected final Gson gson;
    protected final boolean DEBUG;

    public ServiceBase(CCVaultHttpClient client, boolean enableDebugging) {
        this.client = client;
        this.gson = MetadataGsonBuilder.getCCVaultGson();
        this.DEBUG = enableDebugging;
    }

    public ServiceBase(CCVaultHttpClient client) {
        // Debugging stays off when only a client is given.
        this(client, false);
    }
}
