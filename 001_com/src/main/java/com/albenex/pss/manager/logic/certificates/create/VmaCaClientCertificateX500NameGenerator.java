/*
 * Builds the subject name for client certificates from the parts shared by the generated names
 * plus a fixed common name, converted into a Bouncy Castle X500Name.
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

public class VmaCaClientCertificateX500NameGenerator extends X500NameGenerator {
   
    public VmaCaClientCertificateX500NameGenerator(final X500NamePartProvider x500NamePartProvider) {
        super(x500NamePartProvider);
    }

    @Override
    public Map<String, String> generate() {
        final HashMap<String, String> x500Name = new HashMap<String, String>();
        addCommonComponents(x500Name);

        // Put after the common parts, so it replaces any CN they may have set.
        x500Name.put("CN", "VMA Client");
        return x500Name;
    }

    public X500Name generateX500Name() {
        final X500NameBuilder principalBuilder = new X500NameBuilder();
        // Keys that BCStyle does not recognise give a null OID and are dropped; RDN order follows
        // HashMap iteration, not the order in which entries were put.
        for (final Map.Entry<String, String> entry : generate().entrySet()) {
            final ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
            if (oid != null) {
                principalBuilder.addRDN(oid, entry.getValue());
            }
        }
        
        return principalBuilder.build();
    }
}
