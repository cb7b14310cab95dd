/*
 * Converts a stored listen address configuration into its API form. It copies the address,
 * functions, SSL settings and CRL flag. When a certificate is present, it marks it UNCHANGED and
 * loads its details using the stored passphrase. The empty constructor serves the reverse
 * direction, where the caller sets the fields.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.util.SSLUtil;
import com.albenex.pss.util.ArrayUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ListenAddressConfigAdto {

    ////////////////////////////////////////////////////////////////////////////

    public enum CertificateStatus {
        NEW, UNCHANGED, REMOVED
    }

    ////////////////////////////////////////////////////////////////////////////

    public String id;

    public List<WebServerConfig.AddressFunction> functions;

    public String host;

    public int port;

    public boolean useSsl;

    public SecureProtocolPolicy secureProtocolPolicy;

    public boolean useCertificateForwarding;

    public CertificateStatus webServerCertificate;

    public SSLDetailAdto webServerCertificateDetails;

    public boolean crlCheck;

    ////////////////////////////////////////////////////////////////////////////

    public ListenAddressConfigAdto() {
    }

    ////////////////////////////////////////////////////////////////////////////

    public ListenAddressConfigAdto(ListenAddressConfig listenAddressConfig) {
        id = listenAddressConfig.id;
        // The function list is copied into a new list, so edits to this object do not reach the
        // config's list.
        functions = new ArrayList<>(listenAddressConfig.functions);
        host = listenAddressConfig.host;
        port = listenAddressConfig.port;
        useSsl = listenAddressConfig.useSsl;
        secureProtocolPolicy = listenAddressConfig.secureProtocolPolicy;
        useCertificateForwarding = listenAddressConfig.useCertificateForwarding;
        crlCheck = listenAddressConfig.crlCheck;

        VdsCertificate cert = listenAddressConfig.certificate;
        // A missing certificate and an empty one are treated alike: status stays null, never
        // REMOVED, and no details are loaded.
        boolean hasCertificate = cert != null && !cert.isEmpty();
        webServerCertificate = hasCertificate ? CertificateStatus.UNCHANGED : null;
        if (hasCertificate) {
            // The passphrase bytes are mapped to chars through ISO-8859-1, which turns each byte
            // into exactly one char with the same value.
            char[] passphrase = ArrayUtil.toCharArray(cert.getPassphrase(), StandardCharsets.ISO_8859_1);
            webServerCertificateDetails  = SSLUtil.loadCertificate(cert.getCertificate(), passphrase);
        }

    }

    ////////////////////////////////////////////////////////////////////////////

}
