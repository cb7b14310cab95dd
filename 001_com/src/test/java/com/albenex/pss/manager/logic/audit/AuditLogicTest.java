/*
 * Drives AuditLogic with a mocked Logic whose server bundle is the default UiBundle accessor. Each
 * test captures the one AuditEntry passed to log and checks its text or event type. The difference
 * tests pass null or an old object together with a new one. They check that values of @JsonRedact
 * fields never appear, whether the field is direct, nested in another object or held in an array,
 * and that a changed redacted field is reported with masks.
 */
package com.albenex.pss.manager.logic.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

/**
 * The audit text of a new user and the event type of a template, as AuditLogic logs them. Logic is a
 * mock that keeps the entry.
 */
class AuditLogicTest {

    @Test
    void theRedactedFieldsOfANewUserAreMaskedInTheAuditText() {
        Logic logic = mock(Logic.class);
        when(logic.getServerBundle()).thenReturn(UiBundle.getAccessor(null));
        PssUserOrGroup user = PssUserOrGroup.user(Credentials.forAppUser("alice"), "Alice");
        // The hash string is distinctive, so the later check for "sc:" catches any part of it
        // leaking into the text.
        user.setPassword("sc:4096:a-hash", true);

        new AuditLogic(logic, null).auditDifference(null, user, AuditSession.SYSTEM, AuditEntry.EventType.PSS_USER_ADD);

        ArgumentCaptor<AuditEntry> entry = ArgumentCaptor.forClass(AuditEntry.class);
        verify(logic).log(entry.capture());
        String text = entry.getValue().getText();
        assertTrue(text.contains("passwordHash changed from ****** to ******"), text);
        assertTrue(text.contains("passwordHistory changed from ****** to ******"), text);
        assertFalse(text.contains("sc:"), text);
    }

    /**
     * The one field is redacted; the classes below reach it only through references, so masking
     * has to follow them.
     */
    static class Secret {
        @JsonRedact
        String text;

        Secret(String text) {
            this.text = text;
        }
    }

    /**
     * Two fields of the same redacted type: the second value must be masked just as the first is.
     */
    static class TwoSecrets {
        Secret first = new Secret("first");
        Secret second = new Secret("second-key");
    }

    static class SecretArray {
        Secret[] secrets;

        SecretArray(String text) {
            secrets = new Secret[] {new Secret(text)};
        }
    }

    /**
     * verify with no count requires exactly one log(AuditEntry) call, so each diff must produce
     * one entry.
     */
    private static <T> String auditText(T current, T changed) {
        Logic logic = mock(Logic.class);
        when(logic.getServerBundle()).thenReturn(UiBundle.getAccessor(null));
        new AuditLogic(logic, null).auditDifference(current, changed, AuditSession.SYSTEM, AuditEntry.EventType.PSS_USER_ADD);
        ArgumentCaptor<AuditEntry> entry = ArgumentCaptor.forClass(AuditEntry.class);
        verify(logic).log(entry.capture());
        return entry.getValue().getText();
    }

    @Test
    void aSecondFieldOfTheSameRedactedTypeIsMaskedToo() {
        String text = auditText(null, new TwoSecrets());
        assertTrue(text.contains("second set to"), text);
        assertFalse(text.contains("second-key"), text);
    }

    @Test
    void aChangedArrayOfARedactedTypeIsAuditedMasked() {
        // The values differ, so the array must be reported as changed while neither value appears
        // in the text.
        String text = auditText(new SecretArray("old-key"), new SecretArray("new-key"));
        assertTrue(text.contains("secrets"), text);
        assertFalse(text.contains("old-key") || text.contains("new-key"), text);
    }

    @Test
    void aDeletedTrustedTimestampCertificateIsAuditedAsADeletion() {
        Logic logic = mock(Logic.class);
        when(logic.getServerBundle()).thenReturn(UiBundle.getAccessor(null));
        new AuditLogic(logic, null).logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM), AuditTemplateType.TRUSTED_TIMESTAMP_CERT_DELETED, "4A0B");
        ArgumentCaptor<AuditEntry> entry = ArgumentCaptor.forClass(AuditEntry.class);
        // This path logs through the two-argument log, so the one-argument verify used above would
        // not match it.
        verify(logic).log(entry.capture(), anyList());
        assertEquals(AuditEntry.EventType.TRUSTED_TIMESTAMP_CERT_DELETED, entry.getValue().getEventType());
    }
}
