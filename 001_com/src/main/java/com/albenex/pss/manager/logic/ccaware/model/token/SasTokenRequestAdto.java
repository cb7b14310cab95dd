/*
 * Request body asking for one or more tokens for a tenant.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SasTokenRequestAdto {
    /**
     * Gson writes and reads this field under the lowercase key tenantid.
     */
    @SerializedName("tenantid")
    public String tenantId;
    public List<TokenRequestAdto> tokenRequests;

    /**
     * Helper method to populate with TokenRequestAdto
     */
    public void addTokenRequest(ResourceType rt, AccessType at, String name) {
        // The list is created lazily, so tokenRequests stays null until the first request is
        // added; callers reading it directly must allow for null.
        if (tokenRequests == null)
            tokenRequests = new ArrayList<>();
        tokenRequests.add(new TokenRequestAdto(rt, at, name));
    }

}
