/*
 * Holds the ClearanceHttpClient that subclasses send requests through. Its constructor is
 * package-private, so only classes in this package can extend it.
 */
package com.albenex.pss.manager.logic.clearance.service;

import com.albenex.pss.manager.logic.clearance.ClearanceHttpClient;

public abstract class ClearanceServiceBase {

    protected final ClearanceHttpClient client;

    ClearanceServiceBase(ClearanceHttpClient client) {
        this.client = client;
    }

}
