/*
 * Serializable carrier for one key: fingerprint, key text, public key text and description. It has
 * an empty constructor and one that sets all four fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.io.Serializable;

public class KeyAdto implements Serializable {

    ////////////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = -203562257009308527L;

    public static final int SSH_KEY_DESC_LEN_MAX = 40;

    ////////////////////////////////////////////////////////////////////////////

    public String fingerprint;

    @JsonRedact
    public String keyText;

    public String publicKeyText;

    public String description;

    ////////////////////////////////////////////////////////////////////////////

    public KeyAdto() {
    }

    ////////////////////////////////////////////////////////////////////////////

    public KeyAdto(String fingerprint, String keyText, String publicKeyText, String description) {
        // The fields are assigned as given, with no validation or length check.
        this.fingerprint = fingerprint;
        this.keyText = keyText;
        this.publicKeyText = publicKeyText;
        this.description = description;
    }

    ////////////////////////////////////////////////////////////////////////////

}
