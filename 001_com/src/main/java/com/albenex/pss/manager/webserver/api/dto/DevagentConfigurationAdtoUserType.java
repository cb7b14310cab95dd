/*
 * Binds JsonUserType to DevagentConfigurationAdto by passing the target class to its constructor.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;

public class DevagentConfigurationAdtoUserType extends JsonUserType<DevagentConfigurationAdto> {
    public DevagentConfigurationAdtoUserType() {
        super(DevagentConfigurationAdto.class);
    }
}
