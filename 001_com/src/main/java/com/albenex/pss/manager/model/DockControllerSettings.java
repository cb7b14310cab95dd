/*
 * Holds a dock controller's two mode-switch timeouts and its offload-defaults identifier, as a
 * Serializable value. Instances come from getDefault or from an API DTO, compare by all three
 * fields, and are mapped by Hibernate through a JSON user type.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.util.ObjectUtil;

import java.io.Serializable;
import java.util.Objects;

public class DockControllerSettings implements Serializable {
    private static final long serialVersionUID = 1895262004155375710L;

    /**
     * Declared bounds for the BAS-mode timeout, 1 to 10 inclusive. fromAdto copies values without
     * checking them against these bounds.
     */
    public static final int MIN_SWITCH_TO_BAS_MODE_TIMEOUT = 1;
    public static final int MAX_SWITCH_TO_BAS_MODE_TIMEOUT = 10;

    public static final int MIN_SWITCH_TO_VM_MODE_TIMEOUT = 1;
    public static final int MAX_SWITCH_TO_VM_MODE_TIMEOUT = 10;

    public int switchToBasModeTimeout;
    public int switchToVmModeTimeout;
    public String offloadDefaultsIdentifier;

    /**
     * Defaults to 2 for both timeouts and no offload-defaults identifier.
     */
    public static DockControllerSettings getDefault() {
        DockControllerSettings defaultSettings = new DockControllerSettings();
        defaultSettings.switchToBasModeTimeout = 2;
        defaultSettings.switchToVmModeTimeout = 2;
        defaultSettings.offloadDefaultsIdentifier = null;

        return defaultSettings;
    }

    /**
     * Copies the three fields directly from the DTO; adto must not be null.
     */
    public static DockControllerSettings fromAdto(DockControllerSettingsAdto adto) {
        DockControllerSettings settings = new DockControllerSettings();

        settings.switchToBasModeTimeout = adto.switchToBasModeTimeout;
        settings.switchToVmModeTimeout = adto.switchToVmModeTimeout;
        settings.offloadDefaultsIdentifier = adto.offloadDefaultsIdentifier;

        return settings;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DockControllerSettings that = (DockControllerSettings) o;
        // The identifier is compared null-safely, so two null identifiers are equal.
        return switchToBasModeTimeout == that.switchToBasModeTimeout && switchToVmModeTimeout == that.switchToVmModeTimeout && ObjectUtil.areEqual(offloadDefaultsIdentifier, that.offloadDefaultsIdentifier);
    }

    @Override
    public int hashCode() {
        // Hashes only the two timeouts. Equal objects still hash alike, and settings that differ
        // only by identifier share a bucket.
        return Objects.hash(switchToBasModeTimeout, switchToVmModeTimeout);
    }

    /**
     * Lets Hibernate store the settings through JsonUserType, which is given this class as its
     * target type.
     */
    public static class DockControllerSettingsUserType extends JsonUserType<DockControllerSettings> {

        public DockControllerSettingsUserType() {
            super(DockControllerSettings.class);
        }

    }

}
