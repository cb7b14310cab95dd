/*
 * Reports apn as an added object. The nested Fix class overrides nothing, so it keeps
 * AbstractUpgrader's defaults.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddApn extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return namesOfAddedObjects("apn");
    }

    public static class Fix extends AbstractUpgrader {}
}
