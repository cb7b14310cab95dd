/*
 * One token request entry: resource kind, access right and resource name. The protected
 * no-argument constructor lets subclasses and tools that need one build an empty instance.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

public class TokenRequestAdto {
    public ResourceType resource;
    public AccessType access;
    public String name;

    protected TokenRequestAdto() {
    }

    public TokenRequestAdto(ResourceType resource, AccessType access, String name) {
        this.resource = resource;
        this.access = access;
        this.name = name;
    }

}
