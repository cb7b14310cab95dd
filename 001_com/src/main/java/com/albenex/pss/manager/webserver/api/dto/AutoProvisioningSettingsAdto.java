/*
 * Exposes the auto-provisioning poller flag and the time since last login after which an
 * auto-provisioned user is disabled, keeping the unit of that time as text.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AutoProvisioningSettings;
import com.albenex.pss.util.DateUtil;

public class AutoProvisioningSettingsAdto {
    public boolean autoProvisioningPollerEnabled;
    public long timeSinceLastLoginToDisableAutoProvisionedUser;
    public String timeSinceLastLoginToDisableAutoProvisionedUserUnit;

    public AutoProvisioningSettingsAdto(AutoProvisioningSettings autoProvisioningSettings) {
        this.autoProvisioningPollerEnabled = autoProvisioningSettings.autoProvisioningPollerEnabled;
        this.timeSinceLastLoginToDisableAutoProvisionedUserUnit = autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUserUnit;
        // DateUtil parses the unit string into chrono units, and getDurationAsLong turns the
        // stored duration into a long using them, so the number and the unit field come from the
        // same unit string.
        this.timeSinceLastLoginToDisableAutoProvisionedUser = DateUtil.getDurationAsLong(autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUser,
                DateUtil.getChronoUnitsFromString(autoProvisioningSettings.timeSinceLastLoginToDisableAutoProvisionedUserUnit));
    }
}
