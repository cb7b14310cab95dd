/*
 * Checks PssRole's change reporting and copying. getChanges returns null for a role with equal
 * fields and permissions, and otherwise a text naming what differs. update(PssRole) then copies
 * the edited fields and permission set onto the stored role.
 */
package com.albenex.pss.manager.model.users;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.auth.PssPermission;

import java.util.ArrayList;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PssRoleTest {

    @Test
    void anEditedCopyReportsItsChangesAndIsAppliedWithItsPermissions() {
        PssRole stored = new PssRole("Media manager", "old", PssRole.PssRoleType.NONE);
        stored.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.REPORTS_VIEW);
        PssRole edited = new PssRole("Media manager", "old", PssRole.PssRoleType.NONE);
        edited.addPermissions(PssPermission.LOGIN_MANAGER_WEBSITE, PssPermission.REPORTS_VIEW);
        assertNull(stored.getChanges(edited));

        // Changes the name, description and assignment tier. Removing REPORTS_VIEW through
        // getPermissions also changes the edited role, as the final assertion shows.
        edited.update("Media managers", "new", PssRole.PssRoleState.ENABLED, true, false, new ArrayList<>(), null, false, false, 4);
        edited.getPermissions().remove(PssPermission.REPORTS_VIEW);
        String changes = stored.getChanges(edited);
        // The report contains the new name and the tier's field name.
        assertTrue(changes.contains("Media managers") && changes.contains("roleAssignmentTier"), changes);

        stored.update(edited);
        assertEquals("Media managers", stored.getName());
        assertEquals(4, stored.getRoleAssignmentTier());
        assertEquals(Set.of(PssPermission.LOGIN_MANAGER_WEBSITE), stored.getPermissions());
    }
}
