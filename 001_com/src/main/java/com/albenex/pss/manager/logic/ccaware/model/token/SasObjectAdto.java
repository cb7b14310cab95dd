/*
 * One granted token: the resource name, namespace and domain, an optional subscription name, the
 * signature string, and an error text.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

public class SasObjectAdto {

    public String requestedResource;
    public ResourceType resourceType;
    public String resourceName;
    public String resourceNamespace;
    public String namespaceDomain;
    public String sbSubscription;
    public String sasToken;
    public String error;
}
