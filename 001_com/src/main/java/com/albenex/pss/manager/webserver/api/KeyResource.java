/*
 * Returns the key that matches a fingerprint, to callers authenticated as a device. The
 * fingerprint is compared first with the demo key and then with the reset key, both built from the
 * init settings. If neither matches, the shareable key logic resolves it, and a null result gives
 * a 404.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.webserver.api.dto.KeyAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class KeyResource extends PssSubResource {

    private String fingerprint;

    public KeyResource(PssResourceContext ctxt, String fingerprint) {
        super(ctxt);
        this.fingerprint = fingerprint;
    }

    @GET
    public KeyAdto getKey() {
        Key key = findKey();
        if (key == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        } else {
            return Key.toKeyAdto(key, true);
        }
    }

    private Key findKey() {
        InitSettings settings = getLogic().getInitSettings();
        Key key;
        // Each built-in key is built and its fingerprint compared in turn, so the demo key wins if
        // both keys share a fingerprint.
        if (StringUtil.areEqual(fingerprint, (key = Key.demo(settings)).getFingerprint())) {
            return key;
        } else if (StringUtil.areEqual(fingerprint, (key = Key.reset(settings)).getFingerprint())) {
            return key;
        } else {
            return getLogic().shareableKeyLogic().findShareableByFingerPrint(fingerprint);
        }
    }
}
