/*
 * Wraps a token response and reads every value from its first SAS object: the expiry parsed from
 * its signature, the parts of a service bus connection string, and the resource and subscription
 * names. The expiry is parsed once in the constructor, so each expiry check compares the current
 * time with a fixed instant.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

/**
 * Contains the constituent parts for creating a service bus connection string.
 */
public class SasToken {
    private final SasTokenListAdto token;
    private final Instant expiry;

    public SasToken(SasTokenListAdto token) {
        this.token = token;
        // Throws if sasObjects is null or empty or the signature cannot be parsed, so no instance
        // exists without an expiry.
        expiry = SharedAccessSignatureAdto.extractExpiryTime(token.sasObjects.get(0).sasToken);
    }

    public boolean hasExpired() {
        return DateUtil.getInstant().isAfter(expiry);
    }

    /**
     * Check if a token will expire in {@code mins} minutes time or sooner.
     */
    public boolean willExpireWithinMins(long mins) {
        Instant expireWithin = DateUtil.getInstant().plus(mins, ChronoUnit.MINUTES);
        // Example: with expiry 8 minutes away and mins 10, now plus 10 lies after expiry, so true;
        // with expiry 12 minutes away it is false.
        return expireWithin.isAfter(expiry);
    }

    public SasTokenListAdto getToken() {
        return token;
    }


    public String toConnectionString() {
        SasObjectAdto sasObject = token.sasObjects.get(0);
        String endpoint = String.format("https://%s%s", sasObject.resourceNamespace, sasObject.namespaceDomain);
        String entityPath = sasObject.resourceName;
        return String.format("Endpoint=%s;SharedAccessSignature=%s;EntityPath=%s", endpoint, sasObject.sasToken, entityPath);
    }

    public String subscriptionName() {
        // Null when the first SAS object has no subscription, as for a queue token.
        return token.sasObjects.get(0).sbSubscription;
    }

    public String resourceName() {
        return token.sasObjects.get(0).resourceName;
    }
}
