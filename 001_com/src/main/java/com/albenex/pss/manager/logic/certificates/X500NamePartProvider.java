/*
 * Supplies organisation and organisational-unit values for X.500 names, taken from an issuer name
 * when one is given. The organisation falls back to the public web URI, and to "VideoManager "
 * plus the local basestation UUID when that is null too. The unit has no fallback and is null
 * without an issuer name.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.Basestation;

import java.util.Objects;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class X500NamePartProvider {

    private final X500Name issuerName;
    private final String defaultOrganisation;

    public X500NamePartProvider(X500Name issuerName, String publicWebUri) {
        this.issuerName = issuerName;
        this.defaultOrganisation = makeDefaultOrganisation(publicWebUri);
    }

    public String getX500Organisation() {
        String parentOrganisation = getIssuerX500Property(BCStyle.O);

        return Objects.requireNonNullElse(parentOrganisation, defaultOrganisation);
    }

    public String getX500OrganisationalUnit() {
        return getIssuerX500Property(BCStyle.OU);
    }

    private String getIssuerX500Property(ASN1ObjectIdentifier oid) {
        if (issuerName == null) {
            return null;
        }
        return CertificateUtil.getX500NameString(issuerName, oid);
    }


    private static String makeDefaultOrganisation(String publicWebUri) {
        return Objects.requireNonNullElse(publicWebUri, "VideoManager " + Basestation.LOCAL.getUuid());
    }

}
