package com.albenex.pss.manager.logic.selfservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.logic.notification.NotificationMessage;
import com.albenex.pss.manager.logic.selfservice.SelfServiceLogic.TemplateType;
import com.albenex.pss.manager.model.EmailProperties;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.selfservice.SelfServiceEmailConfig;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The notification e-mails about a user, rendered as the notification logic asks for them: from
 * the template configured in the e-mail settings, else the built-in one. Logic is a mock.
 */
class SelfServiceLogicTest {

    private final Logic logic = mock(Logic.class, RETURNS_DEEP_STUBS);
    private final EmailProperties emailProperties = new EmailProperties();
    private final PssUserOrGroup alice = mock(PssUserOrGroup.class);
    private SelfServiceLogic selfService;

    @BeforeEach
    void setUp() {
        when(logic.notificationLogic().createSystemName()).thenReturn("Evidence-1");
        when(logic.getSettings().getEmailProperties()).thenReturn(emailProperties);
        when(alice.getUsername()).thenReturn("alice");
        when(alice.getDisplayName()).thenReturn("Alice Smith");
        selfService = new SelfServiceLogic(logic, null);
    }

    private NotificationMessage firstLogin() {
        return selfService.getNotificationMessage(TemplateType.FIRST_LOGIN, "admin@example.com", alice, null, null);
    }

    @Test
    void theBuiltInTemplateNamesTheUserAndTheSystem() {
        NotificationMessage message = firstLogin();
        assertEquals("admin@example.com", message.getTo());
        assertEquals("Evidence-1 : User first log in", message.getSubject());
        assertEquals("User alice (Alice Smith) has logged in for the first time on Evidence-1", message.getContent());
        assertFalse(message.isSendAsHtml());
    }

    @Test
    void aConfiguredTemplateIsUsedUnlessItFailsToRender() {
        emailProperties.firstLoginEmail = new SelfServiceEmailConfig("Hello ${username}", "<b>${username}</b> on ${system}", true);
        NotificationMessage message = firstLogin();
        assertEquals("Hello alice", message.getSubject());
        assertEquals("<b>alice</b> on Evidence-1", message.getContent());
        assertTrue(message.isSendAsHtml());

        emailProperties.firstLoginEmail = new SelfServiceEmailConfig("Hello ${user.name}", "", true);
        message = firstLogin();
        assertEquals("Evidence-1 : User first log in", message.getSubject());
        assertFalse(message.isSendAsHtml());
    }
}
