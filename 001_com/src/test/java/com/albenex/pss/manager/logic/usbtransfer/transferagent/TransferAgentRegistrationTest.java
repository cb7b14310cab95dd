package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.junit.jupiter.api.Test;

class TransferAgentRegistrationTest {

    @Test
    void generatedCodeIsAcceptedByTheRepositoryCheckUntilItsConfigIsDeleted() {
        TransferAgentRegistrationCodeGenerator generator = new TransferAgentRegistrationCodeGenerator();
        TransferAgentInMemoryRepository repository = new TransferAgentInMemoryRepository();
        String code = generator.generate();
        TransferAgentConfiguration config = new TransferAgentConfiguration(UUID.randomUUID(),
                URI.create("https://ecms.invalid/"), URI.create("https://server.invalid/"), Map.of("CN", "agent"), code);

        repository.saveAgentConfig("agent", config);

        assertEquals(32, code.length());
        assertTrue(repository.hasRegistrationCode(code));
        assertSame(config, repository.getAgentConfigByRegistrationCode(code));
        String other = generator.generate();
        assertNotEquals(code, other);
        assertFalse(repository.hasRegistrationCode(other));

        repository.deleteAgentConfigByRegistrationCode(code);
        assertFalse(repository.hasRegistrationCode(code));
    }

    @Test
    void csrSubjectReadsBackAsTheTemplateValuesEvenWithSpecialCharacters() {
        Map<String, String> template = new LinkedHashMap<>();
        template.put("C", "GB");
        template.put("O", "Albenex, Ltd+Co");
        template.put("CN", "agent=1");

        String subject = new CsrTemplateBuilder().build(template);
        X500Name name = new X500Name(subject);

        assertTrue(subject.startsWith("CN="), subject);
        for (Map.Entry<String, String> e : template.entrySet()) {
            assertEquals(e.getValue(), CertificateUtil.getX500NameString(name, BCStyle.INSTANCE.attrNameToOID(e.getKey())));
        }
        assertEquals(3, name.getRDNs().length);
    }
}
