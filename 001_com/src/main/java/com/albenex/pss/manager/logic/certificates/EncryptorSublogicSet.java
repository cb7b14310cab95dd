/*
 * Builds the certificate and key sub-logics at startup, handing each the key encryptor from an
 * EncryptorSet. Footage signing and VMA logic each get their own database provider, live
 * certificate caches by certificate type, trust anchor caches and a key spec provider factory
 * bound to their CA cache. The trusted timestamp logic gets no encryptor, and the key management
 * service logic is reused from the main logic.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.logic.certificates.csrgeneration.GenerateKeySpecProviderFactory;
import com.albenex.pss.manager.logic.encryption.KmsLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssDatabaseProviderImpl;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Duration;

//spotless:off
public record EncryptorSublogicSet(
        CompAppCertLogic compAppCertLogic,
        BleKeyLogic bleKeyLogic,
        FootageSigningCertLogic footageSigningCertLogic,
        VmaCertLogic vmaCertLogic,
        TrustedTimestampCertLogic trustedTimestampCertLogic,
        KmsLogic kmsLogic) {
//spotless:on

    public static EncryptorSublogicSet buildDefault(Logic logic, PssServerListenerSet listeners, EncryptorSet encryptorSet) {

        //spotless:off
        return new EncryptorSublogicSet(
                new CompAppCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
                new BleKeyLogic(logic, listeners, encryptorSet.keyEncryptor()),
                buildFootageSigningCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
                buildVmaCertLogic(logic, listeners, encryptorSet.keyEncryptor()),
                new TrustedTimestampCertLogic(logic, listeners),
                logic.keyManagementServiceLogic());
        //spotless:on
    }

    /**
     * Builds footage signing logic around two caches over FOOTAGE_SIGNING_CA: a live cache for the
     * current CA and a trust anchor cache.
     */
    private static FootageSigningCertLogic buildFootageSigningCertLogic(Logic logic, PssServerListenerSet listeners,
            KeyEncryptor keyEncryptor) {

        PssDatabaseProviderImpl databaseProvider = new PssDatabaseProviderImpl(logic);

        // The minimum certificate length comes from init settings in days, so a setting of 30
        // becomes Duration.ofDays(30); the final flag is always true here.
        LiveCertificateCache liveCertificateCache = new LiveCertificateCache(
                new LiveCertificateProvider(StoredCertificateType.FOOTAGE_SIGNING_CA, databaseProvider),
                new CertificateX500NameDecoder(), Duration.ofDays(logic.getInitSettings().getFootageSigningCaMinimumCertificateLengthDays()),
                true);

        TrustAnchorCache trustAnchorCache = new TrustAnchorCache(
                new CertificateProvider(StoredCertificateType.FOOTAGE_SIGNING_CA, databaseProvider));

        // The factory and the returned logic are given the same live CA cache instance, so both
        // see one CA state.
        GenerateKeySpecProviderFactory generateKeySpecProviderFactory = new GenerateKeySpecProviderFactory(logic,
                liveCertificateCache);

        return new FootageSigningCertLogic(logic, listeners, keyEncryptor, liveCertificateCache, trustAnchorCache,
                generateKeySpecProviderFactory);
    }

    private static VmaCertLogic buildVmaCertLogic(Logic logic, PssServerListenerSet listeners,
            KeyEncryptor keyEncryptor) {
        // One database provider and one decoder instance are shared by all the caches built below.
        PssDatabaseProviderImpl databaseProvider = new PssDatabaseProviderImpl(logic);
        CertificateX500NameDecoder certificateDecoder = new CertificateX500NameDecoder();

        LiveCertificateCache liveCertificateCache = new LiveCertificateCache(
                new LiveCertificateProvider(StoredCertificateType.VMA_CA, databaseProvider), certificateDecoder,
                Duration.ofDays(logic.getInitSettings().getVmaCaMinimumCertificateLengthDays()),
                !logic.getSettings().getVdsConnectToServer() || !logic.getInitSettings().isVmaCaDrivenByCvm());

        // Signing certificates use a fixed 7-day minimum length rather than an init setting, and
        // always pass true.
        LiveCertificateCache liveSigningCertificateCache = new LiveCertificateCache(
                new LiveCertificateProvider(StoredCertificateType.VMA_SIGNING, databaseProvider), certificateDecoder,
                Duration.ofDays(7), true);

        TrustAnchorCache vmaTrustAnchorCache = new TrustAnchorCache(
                new CertificateProvider(StoredCertificateType.VMA_CA, databaseProvider));

        // A second trust anchor cache holds CLIENT_TRUST_ROOT certificates, kept apart from the
        // VMA CA anchors.
        TrustAnchorCache clientTrustAnchorCache = new TrustAnchorCache(
                new CertificateProvider(StoredCertificateType.CLIENT_TRUST_ROOT, databaseProvider));

        // Key spec generation is bound to the VMA CA cache, not the signing certificate cache.
        GenerateKeySpecProviderFactory generateKeySpecProviderFactory = new GenerateKeySpecProviderFactory(logic,
                liveCertificateCache);

        return new VmaCertLogic(logic, listeners, keyEncryptor, liveCertificateCache, liveSigningCertificateCache,
                vmaTrustAnchorCache, clientTrustAnchorCache, generateKeySpecProviderFactory);
    }

}
