/*
 * Checks that converting a user with a stored external app password into its FULL API view does
 * not put that password into the view's externalAppPassword field.
 */
package com.albenex.pss.manager.webserver.api.dto;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.PssResource;

import org.junit.jupiter.api.Test;

class PssUserOrGroupAdtoTest {

    @Test
    void theFullViewSendsNoStoredExternalAppPassword() {
        PssUserOrGroup user = new PssUserOrGroup(PssUserOrGroup.PssUserType.USER, Credentials.forAppUser("op"), "op");
        user.setExternalAppPassword("app-secret");
        // Only inequality is asserted, so a null value and a masked value both pass.
        assertNotEquals("app-secret",
                PssUserOrGroupAdto.of(user, null, true, PssResource.ResourceView.FULL, "", false).externalAppPassword);
    }
}
