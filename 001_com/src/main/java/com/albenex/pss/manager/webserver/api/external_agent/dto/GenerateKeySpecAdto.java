package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Map;

/**
 * The key a device (or site) is asked to generate, and the subject names and extensions that the
 * certificate request made for it must carry; the same spec is kept to check the request that
 * comes back.
 */
public class GenerateKeySpecAdto {

    public enum KeyAlgorithm {
        /**
         * The only algorithm. The curve is part of the constant name, so the spec has no separate
         * curve field.
         */
        EC_prime256v1
    }

    public KeyAlgorithm algorithm;

    /** Subject name attributes, e.g. "CN" to a value. */
    public Map<String, String> x500NameMap;

    /** Extension names to their values; may be null. */
    public Map<String, String> extensionsMap;
}
