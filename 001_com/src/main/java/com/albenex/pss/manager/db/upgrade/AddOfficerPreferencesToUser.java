/*
 * Upgrade step whose only change is reporting officer_preferences as an added object to the
 * AbstractUpgrader base.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddOfficerPreferencesToUser extends AbstractUpgrader {
    @Override
    public String[] getNamesOfAddedObjects() { return namesOfAddedObjects("officer_preferences"); }
}
