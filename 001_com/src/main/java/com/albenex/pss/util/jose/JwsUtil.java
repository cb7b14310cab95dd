package com.albenex.pss.util.jose;

import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.json.JsonEnumAdapterFactory;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.jose4j.base64url.Base64Url;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.EcJwkGenerator;
import org.jose4j.jwk.EllipticCurveJsonWebKey;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jws.AlgorithmIdentifiers;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.keys.EllipticCurves;
import org.jose4j.lang.JoseException;

/**
 * JSON Web Signatures in the general JSON serialisation ({@link JwsJson}): signing with JWKs, and
 * verifying either against known keys or against an X.509 certificate chain ("x5c" in the
 * protected header) that must lead to one of the given trust anchors. A payload is only handed
 * out when every check passed.
 */
public class JwsUtil {

    /** Asymmetric algorithms only: no "none", no HMAC with a public key as its secret. */
    private static final AlgorithmConstraints PERMITTED_ALGORITHMS = new AlgorithmConstraints(
            AlgorithmConstraints.ConstraintType.PERMIT,
            AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256,
            AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384,
            AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512,
            AlgorithmIdentifiers.RSA_USING_SHA256,
            AlgorithmIdentifiers.RSA_USING_SHA384,
            AlgorithmIdentifiers.RSA_USING_SHA512,
            AlgorithmIdentifiers.RSA_PSS_USING_SHA256,
            AlgorithmIdentifiers.RSA_PSS_USING_SHA384,
            AlgorithmIdentifiers.RSA_PSS_USING_SHA512);

    /**
     * Outcome of verify against trust anchors. payload is null unless the signatures and the
     * chain verified; certificateChain is set once one was read from the signature, leaf first.
     */
    public static class CertificateVerificationResult {
        /**
         * Set last, and only when every signature and chain passed.
         */
        public String payload;
        public List<X509Certificate> certificateChain;
        /** The chain was read but leads to none of the trust anchors. */
        public boolean noTrustRoot;
        public String message;
        public Throwable exception;
    }

    /**
     * Outcome of verify against a key store. payload is null unless verification succeeded;
     * verificationKeys are the keys whose signatures verified.
     */
    public static class KeyVerificationResult<K> {
        public String payload;
        /**
         * Stays empty, not null, when verification fails.
         */
        public List<K> verificationKeys = new ArrayList<>();
    }

    // ---- keys and their JSON

    /** A new EC P-256 key pair (ES256). */
    public static PublicJsonWebKey createKey() {
        try {
            // P-256 is part of the platform, so a failure is not the caller's and is raised as an
            // Error.
            return EcJwkGenerator.generateJwk(EllipticCurves.P256);
        } catch (JoseException e) {
            throw new Error("Cannot create EC key", e);
        }
    }

    /**
     * A JWK as its JSON object; private parts are written only when includePrivate is set.
     */
    public static class JwkAdapter extends TypeAdapter<JsonWebKey> {
        private final boolean includePrivate;

        public JwkAdapter(boolean includePrivate) {
            this.includePrivate = includePrivate;
        }

        @Override
        public void write(JsonWriter out, JsonWebKey value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // toJson yields a JSON object string, written raw into the output.
            out.jsonValue(value.toJson(includePrivate ? JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE
                    : JsonWebKey.OutputControlLevel.PUBLIC_ONLY));
        }

        @Override
        public JsonWebKey read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            try {
                // The value is read as a JSON tree and reparsed from text; a non-object or an
                // unknown key type becomes an IOException.
                return JsonWebKey.Factory.newJwk(JsonParser.parseReader(in).toString());
            } catch (JoseException e) {
                throw new IOException("Invalid JSON web key", e);
            }
        }
    }

    /**
     * Gson for signed payloads and keys: JWKs (private parts only with includePrivateKeys),
     * enums with an unrecognised default, and Instant and Duration as ISO-8601 text.
     */
    public static GsonBuilder createGsonBuilder(boolean includePrivateKeys) {
        return new GsonBuilder()
                .registerTypeHierarchyAdapter(JsonWebKey.class, new JwkAdapter(includePrivateKeys))
                .registerTypeAdapterFactory(new JsonEnumAdapterFactory())
                .registerTypeAdapter(Instant.class, new TypeAdapter<Instant>() {
                    @Override
                    public void write(JsonWriter out, Instant value) throws IOException {
                        // ISO-8601 text; a Duration of 90 seconds is written as "PT1M30S".
                        out.value(value == null ? null : value.toString());
                    }

                    @Override
                    public Instant read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        // Malformed text throws DateTimeParseException, not IOException.
                        return Instant.parse(in.nextString());
                    }
                })
                .registerTypeAdapter(Duration.class, new TypeAdapter<Duration>() {
                    @Override
                    public void write(JsonWriter out, Duration value) throws IOException {
                        out.value(value == null ? null : value.toString());
                    }

                    @Override
                    public Duration read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        return Duration.parse(in.nextString());
                    }
                });
    }

    // ---- payload encoding

    public static String encodePayload(String payload) {
        // UTF-8 bytes in base64url without padding, e.g. "{}" becomes "e30".
        return Base64Url.encodeUtf8ByteRepresentation(payload);
    }

    public static String decodePayload(String encodedPayload) {
        return Base64Url.decodeToUtf8String(encodedPayload);
    }

    // ---- signing

    private static String algorithmFor(Key key) {
        if (key instanceof java.security.interfaces.ECKey ec) {
            int bits = ec.getParams().getOrder().bitLength();
            // Chosen by the bit length of the curve order: P-256 has 256 bits, P-384 has 384,
            // P-521 has 521.
            return bits <= 256 ? AlgorithmIdentifiers.ECDSA_USING_P256_CURVE_AND_SHA256
                    : bits <= 384 ? AlgorithmIdentifiers.ECDSA_USING_P384_CURVE_AND_SHA384
                    : AlgorithmIdentifiers.ECDSA_USING_P521_CURVE_AND_SHA512;
        }
        if (key instanceof java.security.interfaces.RSAKey) {
            // RSA keys are always signed with RS256, whatever the key size.
            return AlgorithmIdentifiers.RSA_USING_SHA256;
        }
        throw new IllegalArgumentException("Unsupported signing key " + key.getAlgorithm());
    }

    /**
     * Signs the payload with each key (which must hold its private key) into out: out.payload is
     * the encoded payload, and each signature's protected header names the algorithm, the key id
     * and, where the key has one, its certificate chain.
     */
    public static void sign(String payload, List<? extends PublicJsonWebKey> keys, JwsJson out) {
        // Existing signatures are kept; each key adds one.
        if (out.signatures == null) {
            out.signatures = new ArrayList<>(keys.size());
        }
        for (PublicJsonWebKey key : keys) {
            if (key.getPrivateKey() == null) {
                throw new IllegalArgumentException("Key " + key.getKeyId() + " holds no private key");
            }
            JsonWebSignature jws = new JsonWebSignature();
            jws.setPayload(payload);
            jws.setAlgorithmHeaderValue(algorithmFor(key.getPrivateKey()));
            if (key.getKeyId() != null) {
                jws.setKeyIdHeaderValue(key.getKeyId());
            }
            List<X509Certificate> chain = key.getCertificateChain();
            if (chain != null && !chain.isEmpty()) {
                jws.setCertificateChainHeaderValue(chain.toArray(new X509Certificate[0]));
            }
            jws.setKey(key.getPrivateKey());
            String[] parts;
            try {
                // The compact form is header.payload.signature, so parts holds three entries.
                parts = jws.getCompactSerialization().split("\\.");
            } catch (JoseException e) {
                throw new IllegalStateException("Signing failed", e);
            }
            // Every key encodes the same payload, so overwriting it leaves the same value.
            out.payload = parts[1];
            out.addSignature(parts[0], parts[2]);
        }
    }

    // ---- verification

    private static JsonWebSignature parse(JwsJson jws, JwsJson.Signature signature) throws JoseException {
        JsonWebSignature s = new JsonWebSignature();
        // Set before the compact form is read, so a signature whose algorithm is not in the list
        // fails verification.
        s.setAlgorithmConstraints(PERMITTED_ALGORITHMS);
        // Each signature is rebuilt as a compact JWS over the shared payload.
        s.setCompactSerialization(signature.protected_ + "." + jws.payload + "." + signature.signature);
        return s;
    }

    private static boolean isWellFormed(JwsJson jws) {
        // One null or incomplete signature rejects the whole JWS.
        return jws != null && jws.payload != null && jws.signatures != null && !jws.signatures.isEmpty()
                && jws.signatures.stream().allMatch(s -> s != null && s.protected_ != null && s.signature != null);
    }

    /**
     * Verifies against the keys of the store, found by each signature's key id. A signature by an
     * unknown key is skipped; one by a known key that fails, fails the whole. At least one
     * signature must verify.
     */
    public static <K> KeyVerificationResult<K> verify(JwsJson jws, JoseKeyStore<K> keys, ContextLogger log) {
        KeyVerificationResult<K> result = new KeyVerificationResult<>();
        if (!isWellFormed(jws)) {
            log.error("JWS has no payload or no signatures");
            return result;
        }
        List<K> verified = new ArrayList<>();
        String payload = null;
        for (JwsJson.Signature signature : jws.signatures) {
            try {
                JsonWebSignature s = parse(jws, signature);
                String keyId = s.getKeyIdHeaderValue();
                // A signature without a key id counts as one by an unknown key and is skipped.
                K key = keyId == null ? null : keys.getKey(keyId);
                if (key == null) {
                    log.warn("Skipping signature by unknown key %s", keyId);
                    continue;
                }
                s.setKey(keys.getKey(key));
                if (!s.verifySignature()) {
                    log.error("Signature by key %s does not verify", keyId);
                    // One failing signature by a known key discards all others, even ones that
                    // verified.
                    return result;
                }
                verified.add(key);
                // Every signature shares jws.payload, so the last one read gives the same text.
                payload = s.getUnverifiedPayload();
            } catch (JoseException e) {
                log.error("Invalid signature: %s", e.getMessage());
                return result;
            }
        }
        // Also reached when every signature was by an unknown key.
        if (verified.isEmpty()) {
            log.error("No signature by a known key");
            return result;
        }
        result.verificationKeys = verified;
        result.payload = payload;
        return result;
    }

    /** verify against trust anchors at the clock's current time. */
    public static CertificateVerificationResult verify(JwsJson jws, Set<TrustAnchor> trustAnchors, ContextLogger log) {
        return verify(jws, trustAnchors, log, DateUtil.getNow());
    }

    /**
     * Verifies each signature with the leaf key of the certificate chain in its protected header,
     * and each chain against the trust anchors at the given time. Every signature must pass.
     */
    public static CertificateVerificationResult verify(JwsJson jws, Set<TrustAnchor> trustAnchors, ContextLogger log, Date date) {
        CertificateVerificationResult result = new CertificateVerificationResult();
        if (!isWellFormed(jws)) {
            result.message = "JWS has no payload or no signatures";
            log.error(result.message);
            return result;
        }
        String payload = null;
        for (JwsJson.Signature signature : jws.signatures) {
            JsonWebSignature s;
            List<X509Certificate> chain;
            try {
                s = parse(jws, signature);
                chain = s.getCertificateChainHeaderValue();
            } catch (JoseException e) {
                result.message = "Cannot read signature: " + e.getMessage();
                result.exception = e;
                log.error("Cannot read signature: %s", e.getMessage());
                return result;
            }
            if (chain == null || chain.isEmpty()) {
                result.message = "Signature carries no certificate chain";
                log.error(result.message);
                return result;
            }
            // Reports the first signature's chain, even when a later signature fails.
            if (result.certificateChain == null) {
                result.certificateChain = chain;
            }
            try {
                // The chain is checked before the signature, so a bad chain is reported even if
                // the signature would verify.
                verifyX509CertificateChain(chain, trustAnchors, date);
            } catch (CertPathValidatorException e) {
                // Only a missing trust anchor sets this; expired or badly signed chains leave it
                // false.
                result.noTrustRoot = e.getReason() == java.security.cert.PKIXReason.NO_TRUST_ANCHOR;
                result.message = e.getMessage();
                result.exception = e;
                log.error("Certificate chain does not verify: %s", e.getMessage());
                return result;
            } catch (GeneralSecurityException e) {
                result.message = e.getMessage();
                result.exception = e;
                log.error("Certificate chain does not verify: %s", e.getMessage());
                return result;
            }
            try {
                // The leaf's key counts only because its chain was validated against the anchors
                // just above.
                s.setKey(chain.get(0).getPublicKey());
                if (!s.verifySignature()) {
                    result.message = "Signature does not verify";
                    log.error(result.message);
                    return result;
                }
                payload = s.getUnverifiedPayload();
            } catch (JoseException e) {
                result.message = "Signature does not verify: " + e.getMessage();
                result.exception = e;
                log.error("Signature does not verify: %s", e.getMessage());
                return result;
            }
        }
        result.payload = payload;
        return result;
    }

    /**
     * PKIX validation of the chain (leaf first) at the given date against the trust anchors,
     * without revocation checks. Certificates at the end of the chain that are themselves trust
     * anchors are left out of the path.
     */
    public static PKIXCertPathValidatorResult verifyX509CertificateChain(List<X509Certificate> chain, Set<TrustAnchor> trustAnchors, Date date) throws GeneralSecurityException {
        List<X509Certificate> path = new ArrayList<>(chain);
        // size > 1 always keeps the leaf, even when it is an anchor itself. e.g. [leaf,
        // intermediate, root] with root an anchor validates [leaf, intermediate].
        while (path.size() > 1 && isAnchor(path.get(path.size() - 1), trustAnchors)) {
            path.remove(path.size() - 1);
        }
        // PKIXParameters throws InvalidAlgorithmParameterException for an empty anchor set.
        PKIXParameters params = new PKIXParameters(trustAnchors);
        // No CRL or OCSP lookup: a revoked certificate still passes.
        params.setRevocationEnabled(false);
        // Validity periods are checked at this date, not at the current time.
        params.setDate(date);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        return (PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(path), params);
    }

    private static boolean isAnchor(X509Certificate cert, Set<TrustAnchor> trustAnchors) {
        // An anchor given only by name and key has no certificate and never matches here.
        return trustAnchors.stream().anyMatch(a -> cert.equals(a.getTrustedCert()));
    }

    public static X509Certificate parsePemCertificate(String pem) throws CertificateException, IOException {
        // Reads the first certificate of the text only.
        try (ByteArrayInputStream in = new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    // ---- reading without verifying (for reports only)

    /** The certificate chain of the first signature, unverified; null if there is none. */
    public static List<X509Certificate> extractUnverifiedCertChain(JwsJson jws) {
        if (!isWellFormed(jws)) {
            return null;
        }
        try {
            // The first signature only; later signatures may carry other chains.
            return parse(jws, jws.signatures.get(0)).getCertificateChainHeaderValue();
        } catch (JoseException e) {
            return null;
        }
    }

    /** The payload, unverified; null if it can't be decoded. */
    public static String extractUnverifiedPayload(JwsJson jws) {
        if (jws == null || jws.payload == null) {
            return null;
        }
        try {
            return decodePayload(jws.payload);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
