/*
 * Serves key endpoints for device-authenticated callers. A path segment with a fingerprint is
 * handed on to a separate KeyResource. One GET returns a freshly generated key, and another
 * returns the first shareable key found. Failures are returned as HTTP errors instead of empty
 * bodies.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.KeyUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.List;

@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class KeysResource extends PssSubResource {

    public KeysResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @Path("/{fingerprint}")
    public KeyResource getKey(@PathParam("fingerprint") String fingerprint) {
        return new KeyResource(getResourceContext(), fingerprint);
    }

    @GET
    @Path("generate")
    public KeyAdto getKeyForAgent() {
        KeyAdto key = KeyUtil.generate();
        // A null from KeyUtil.generate counts as a server-side failure and becomes a 500 response.
        if (key == null) throw new WebApplicationException("Failed generating key", Response.Status.INTERNAL_SERVER_ERROR);
        return key;
    }

    @GET
    @Path("default")
    public KeyAdto getDefaultKey() {
        // Only the first element of the returned list is used, so the list's order decides which
        // key counts as the default. An empty list becomes a 404.
        List<Key> keys = getLogic().shareableKeyLogic().findAllShareable(true, false);
        if (keys.isEmpty())
            throw new WebApplicationException("There is no default key", Response.Status.NOT_FOUND);
        return Key.toKeyAdto(keys.get(0), true);
    }
}
