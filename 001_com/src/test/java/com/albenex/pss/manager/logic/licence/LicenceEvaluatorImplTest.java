package com.albenex.pss.manager.logic.licence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.licence.model.PssLicenceEnvelope;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.util.jose.JwsUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jose4j.jwk.PublicJsonWebKey;
import org.junit.jupiter.api.Test;

/**
 * The licence check that LicenceLogic.addLicence (ManageService -add-licence, the licence upload) runs:
 * the text is read as LicenceLogic reads it and verified against the product's own trust anchor.
 */
class LicenceEvaluatorImplTest {

    private static KeyPair ecKeys() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec("secp256r1"));
        return g.generateKeyPair();
    }

    private static X509Certificate cert(String subject, PublicKey key, String issuer, PrivateKey issuerKey, boolean ca) throws Exception {
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name("CN=" + issuer), BigInteger.valueOf(now),
                new Date(now - 86_400_000L), new Date(now + 86_400_000L), new X500Name("CN=" + subject), key);
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
        return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey)));
    }

    private static InvalidLicenceReason refusal(String text) {
        PssLicenceEnvelope le = MetadataGsonBuilder.createSimpleGson().fromJson(text, PssLicenceEnvelope.class);
        return assertThrows(InvalidLicenceException.class, () -> new LicenceEvaluatorImpl(null).verifyLicenseEnvelope(le)).reason;
    }

    @Test
    void onlyEnvelopesSignedUnderTheProductRootAreAccepted() throws Exception {
        KeyPair rootKeys = ecKeys();
        X509Certificate root = cert("Licence Root", rootKeys.getPublic(), "Licence Root", rootKeys.getPrivate(), true);
        KeyPair leafKeys = ecKeys();
        X509Certificate leaf = cert("Licence Signer", leafKeys.getPublic(), "Licence Root", rootKeys.getPrivate(), false);
        PublicJsonWebKey key = PublicJsonWebKey.Factory.newPublicJwk(leaf.getPublicKey());
        key.setPrivateKey(leafKeys.getPrivate());
        key.setCertificateChain(leaf, root);
        PssLicenceEnvelope le = new PssLicenceEnvelope();
        le.licenceId = "L-1";
        JwsUtil.sign("{\"id\":\"L-1\"}", List.of(key), le);

        assertEquals(InvalidLicenceReason.SIGNING_ERROR, refusal(MetadataGsonBuilder.createSimpleGson().toJson(le)));
        assertEquals(InvalidLicenceReason.INVALID_FILE, refusal("{\"notes\":\"not a licence\"}"));
    }
}
