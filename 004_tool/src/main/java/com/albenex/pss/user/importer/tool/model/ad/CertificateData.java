package com.albenex.pss.user.importer.tool.model.ad;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * One {@code <certificate>} of a local directory: the path of an X.509 certificate file (PEM or DER) that the LDAPS
 * connection trusts.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class CertificateData {

    /**
     * The path as written in the configuration; nothing here checks that the file exists.
     */
    @XmlElement()
    private String path;

    public String getPath() {
        return path;
    }
}
