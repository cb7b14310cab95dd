package com.albenex.pss.licence.model;

// Certificate extension carried in PSS certificates under the OID below; holds a single integer profile field.

public class PssCertificateExtension {

    /**
     * This OID is part of the certificate format and must match the one used when the certificates
     * are issued.
     */
    public static final String PSS_CERTIFICATE_EXTENSION_OID = "2.25.248022314574273498404449618392615779434";

    public Integer profile; // certificate profile
}
