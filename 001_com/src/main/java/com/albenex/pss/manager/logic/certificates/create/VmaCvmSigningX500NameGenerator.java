/*
 * Builds the subject name for signing certificates from the shared name parts plus a fixed common
 * name, turned into an X500Name.
 */
package com.albenex.pss.manager.logic.certificates.create;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.certificates.csrgeneration.X500NameGenerator;

import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class VmaCvmSigningX500NameGenerator extends X500NameGenerator {

    public VmaCvmSigningX500NameGenerator(final X500NamePartProvider x500NamePartProvider) {
        super(x500NamePartProvider);
    }

    @Override
    public Map<String, String> generate() {
        final HashMap<String, String> x500Name = new HashMap<String, String>();
        addCommonComponents(x500Name);

        // Set last, so it overrides any CN among the common parts.
        x500Name.put("CN", "VMA signing");
        return x500Name;
    }

    public X500Name generateX500Name() {
        final X500NameBuilder principalBuilder = new X500NameBuilder();
        // Unknown attribute names are skipped, and RDN order is whatever order the HashMap yields.
        for (final Map.Entry<String, String> entry : generate().entrySet()) {
            final ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
            if (oid != null) {
                principalBuilder.addRDN(oid, entry.getValue());
            }
        }

        return principalBuilder.build();
    }
}
