/*
 * Unlike the column upgraders, extends AbstractUpgrader and only reports
 * key_management_service_configuration as an added object.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;

public class AddKeyManagementServiceConfigurationTable extends AbstractUpgrader {

    @Override
    public String[] getNamesOfAddedObjects() {
        return super.namesOfAddedObjects("key_management_service_configuration");
    }
}
