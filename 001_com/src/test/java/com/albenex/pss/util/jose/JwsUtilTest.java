/*
 * Builds a two-level EC certificate chain once: a self-signed root and a leaf signed by it. The
 * tests sign a licence-like JSON payload into a JwsJson envelope and check JwsUtil.verify against
 * trust anchors and against an in-memory key store. Success returns the payload, and every failure
 * case expects a null payload. certificateChain and noTrustRoot show how far the check got. The
 * keys and certificates are static and are only read by the tests.
 */
package com.albenex.pss.util.jose;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleContextLogger;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jose4j.jwk.PublicJsonWebKey;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JwsUtilTest {

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long DAY = 86_400_000L;
    private static final String PAYLOAD = "{\"licenceId\":\"L-1\",\"features\":[\"INCIDENTS\"]}";

    private static KeyPair rootKeys;
    private static X509Certificate root;
    private static KeyPair leafKeys;
    private static X509Certificate leaf;

    private static final class Envelope extends JwsJson {
        Envelope() {
            super(1);
        }
    }

    private static KeyPair ecKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        // The P-256 curve, which fits the SHA256withECDSA signatures the certificates use.
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    /**
     * Each certificate is valid from one day before to one day after its creation, and
     * System.nanoTime gives each call a different serial. The basicConstraints extension is marked
     * critical, and its ca flag decides whether the certificate may issue others.
     */
    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        Date now = new Date();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer),
                BigInteger.valueOf(System.nanoTime()), new Date(now.getTime() - DAY), new Date(now.getTime() + DAY),
                new X500Name("CN=" + subject), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    @BeforeAll
    static void makeChain() throws Exception {
        rootKeys = ecKeys();
        // Issuer and subject are the same name, and the root signs with its own private key, so it
        // is self-signed.
        root = cert("Test Root", rootKeys.getPublic(), "Test Root", rootKeys.getPrivate(), true);
        leafKeys = ecKeys();
        // The leaf is signed with the root's private key and has ca false.
        leaf = cert("device-1", leafKeys.getPublic(), "Test Root", rootKeys.getPrivate(), false);
    }

    /**
     * The JWK's public key comes from the first certificate in the chain, so that certificate must
     * match privateKey. The chain is attached to the key so the signature can carry it.
     */
    private static PublicJsonWebKey signingKey(PrivateKey privateKey, X509Certificate... chain) throws Exception {
        PublicJsonWebKey jwk = PublicJsonWebKey.Factory.newPublicJwk(chain[0].getPublicKey());
        jwk.setPrivateKey(privateKey);
        jwk.setCertificateChain(chain);
        return jwk;
    }

    private static Envelope signed(PrivateKey privateKey) throws Exception {
        Envelope env = new Envelope();
        // The chain is given leaf first, then root.
        JwsUtil.sign(PAYLOAD, List.of(signingKey(privateKey, leaf, root)), env);
        return env;
    }

    private static JwsUtil.CertificateVerificationResult verify(JwsJson jws, X509Certificate anchor) {
        // Verification uses one trust anchor without name constraints and checks the chain at the
        // current time.
        return JwsUtil.verify(jws, Set.of(new TrustAnchor(anchor, null)), new SimpleContextLogger(Log.makeLog()), new Date());
    }

    @Test
    void acceptsCorrectlySignedChain() throws Exception {
        JwsUtil.CertificateVerificationResult r = verify(signed(leafKeys.getPrivate()), root);
        assertEquals(PAYLOAD, r.payload);
        // The first certificate in the returned chain is the signer's leaf.
        assertEquals(leaf, r.certificateChain.get(0));
    }

    @Test
    void refusesTamperedPayload() throws Exception {
        Envelope env = signed(leafKeys.getPrivate());
        // Replacing the payload after signing breaks the signature. The chain is still read, so
        // certificateChain is set while payload is null.
        env.payload = JwsUtil.encodePayload(PAYLOAD.replace("INCIDENTS", "ASSET_IMPORT"));
        JwsUtil.CertificateVerificationResult r = verify(env, root);
        assertNull(r.payload);
        assertNotNull(r.certificateChain);
    }

    @Test
    void refusesUnknownRoot() throws Exception {
        KeyPair otherKeys = ecKeys();
        X509Certificate otherRoot = cert("Other Root", otherKeys.getPublic(), "Other Root", otherKeys.getPrivate(), true);
        JwsUtil.CertificateVerificationResult r = verify(signed(leafKeys.getPrivate()), otherRoot);
        assertNull(r.payload);
        // The signature and chain are intact, but they lead to a root that is not among the
        // anchors, so noTrustRoot is set.
        assertTrue(r.noTrustRoot);
    }

    @Test
    void refusesEnvelopeWithoutSignatureOrChain() throws Exception {
        Envelope unsigned = new Envelope();
        unsigned.payload = JwsUtil.encodePayload(PAYLOAD);
        // The envelope has a payload but was never signed.
        assertNull(verify(unsigned, root).payload);

        Envelope noChain = new Envelope();
        PublicJsonWebKey bare = PublicJsonWebKey.Factory.newPublicJwk(leaf.getPublicKey());
        bare.setPrivateKey(leafKeys.getPrivate());
        // The bare key has no certificate chain, so the signature carries none and
        // certificateChain stays null.
        JwsUtil.sign(PAYLOAD, List.of(bare), noChain);
        JwsUtil.CertificateVerificationResult r = verify(noChain, root);
        assertNull(r.payload);
        assertNull(r.certificateChain);
    }

    @Test
    void chainIsCheckedAtTheGivenTime() throws Exception {
        // Three days back falls before every certificate's notBefore, which is one day before
        // creation, so the chain is not valid at that time.
        assertNull(JwsUtil.verify(signed(leafKeys.getPrivate()), Set.of(new TrustAnchor(root, null)),
                new SimpleContextLogger(Log.makeLog()), new Date(System.currentTimeMillis() - 3 * DAY)).payload);
    }

    @Test
    void keyStoreVerificationNamesTheVerifyingKeys() throws Exception {
        PublicJsonWebKey key = JwsUtil.createKey();
        // The key id "support" lets verification find the matching key in the store.
        key.setKeyId("support");
        Envelope env = new Envelope();
        JwsUtil.sign(PAYLOAD, List.of(key), env);

        JwkMemoryKeyStore known = new JwkMemoryKeyStore();
        // The store holds only the public part, under the same key id.
        PublicJsonWebKey publicOnly = PublicJsonWebKey.Factory.newPublicJwk(key.getPublicKey());
        publicOnly.setKeyId("support");
        known.saveOrUpdateKey(publicOnly);

        JwsUtil.KeyVerificationResult<org.jose4j.jwk.JsonWebKey> ok = JwsUtil.verify(env, known, new SimpleContextLogger(Log.makeLog()));
        assertEquals(PAYLOAD, ok.payload);
        // verificationKeys names the stored key that checked the signature.
        assertEquals(List.of(publicOnly), ok.verificationKeys);

        // An empty store has no key with id "support", so nothing verifies.
        assertNull(JwsUtil.verify(env, new JwkMemoryKeyStore(), new SimpleContextLogger(Log.makeLog())).payload);

        // Swapping the payload for "{}" breaks the signature even though the key is known.
        env.payload = JwsUtil.encodePayload("{}");
        assertNull(JwsUtil.verify(env, known, new SimpleContextLogger(Log.makeLog())).payload);
    }
}
