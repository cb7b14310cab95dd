/*
 * Supplies the visit of the current request as a Spring component, looking it up on the request
 * obtained from the injected supplier.
 */
package com.albenex.pss.manager.webserver;

import com.albenex.pss.manager.webserver.auth.PssVisit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * PssVisitProvider supplies the visit of the current request.
 */
@Component
public class PssVisitProvider implements Supplier<PssVisit> {

    private final Supplier<HttpServletRequest> httpRequestProvider;

    public PssVisitProvider(Supplier<HttpServletRequest> httpRequestProvider) {
        super();
        this.httpRequestProvider = httpRequestProvider;
    }

    /**
     * Provide visit associated with request.
     */
    @Override
    public PssVisit get() {
        // The request is fetched on each call, so the result follows whichever request the
        // supplier returns at that moment.
        return PssVisit.get(httpRequestProvider.get(), false, false);
    }
}
