/*
 * Splits a shared access signature string into its key=value parameters and keeps the resource,
 * signature, expiry and key name.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents the parsed parts of a service bus shared access signature.
 */
public class SharedAccessSignatureAdto {
    public String sr;
    public String sig;
    public Instant expires;
    public String skn;

    public SharedAccessSignatureAdto(String sharedAccessSignature) {
        // Every constructor call parses the string afresh; nothing is cached between instances.
        Map<String, String> params = parseParams(sharedAccessSignature);

        // A missing sr makes the decode throw, so construction fails rather than leaving sr null.
        sr = URLDecoder.decode(params.get("sr"), StandardCharsets.UTF_8);
        sig = params.get("sig");
        // se holds the expiry in seconds since the epoch; a missing or non-numeric se makes
        // parseLong throw.
        expires = Instant.ofEpochSecond(Long.parseLong(params.get("se")));
        skn = params.get("skn");
    }

    Map<String, String> parseParams(String sharedAccessSignature) {
        Map<String, String> params = new HashMap<String, String>();
        // Strips the SharedAccessSignature prefix, then splits on &; for example sr=a&se=100
        // yields the map sr to a and se to 100.
        String[] parts = sharedAccessSignature.replace("SharedAccessSignature ", "").split("&");
        for (String part : parts) {
            // A part with no = has no pair[1] and throws; a key seen twice keeps its last value.
            String[] pair = part.split("=");
            params.put(pair[0], pair[1]);
        }
        return params;
    }

    /**
     * Parses the whole signature only to return its expiry; SasToken uses this in its constructor.
     */
    public static Instant extractExpiryTime(String sas) {
        SharedAccessSignatureAdto sig = new SharedAccessSignatureAdto(sas);
        return sig.expires;
    }
}
