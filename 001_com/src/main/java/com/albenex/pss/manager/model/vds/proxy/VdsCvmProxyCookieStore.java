/*
 * Public ConcurrentHashMap keeping one VdsCvmSiteProxyCookieStore per Long key for concurrent use.
 */
package com.albenex.pss.manager.model.vds.proxy;

import java.util.concurrent.ConcurrentHashMap;

public class VdsCvmProxyCookieStore {
    public final ConcurrentHashMap<Long, VdsCvmSiteProxyCookieStore> sites = new ConcurrentHashMap<>();
}
