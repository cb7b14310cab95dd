/*
 * Resource base that takes its servlet context, request and response from a PssResourceContext
 * supplied at construction.
 */
package com.albenex.pss.manager.webserver.api;

public class PssSubResource extends PssResource {
    
    private PssResourceContext resourceContext;
    
    protected PssSubResource(PssResourceContext resourceContext) {
        this.resourceContext = resourceContext;
    }

    protected PssResourceContext getResourceContext() {
        return resourceContext;
    }
}
