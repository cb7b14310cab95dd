/*
 * Holds the grid configuration as a serializable bean whose public fields are read and written
 * directly. The nested user type hands this class to JsonUserType so a Hibernate mapping can store
 * an instance through it. getDefault builds the starting values, equals compares every field, and
 * calculateCsp and getPassword derive effective values from the raw fields.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;

public class GridCoreSettings implements Serializable {

    public static class GridCoreSettingsUserType extends JsonUserType<GridCoreSettings> {

        public GridCoreSettingsUserType() {
            super(GridCoreSettings.class);
        }

    }
    public static final String DEFAULT_GRID_CSP = "*";
    public static final String DEFAULT_ADDITIONAL_ACCEPT_ADDRESSES = "0.0.0.0/0";
    private static final long serialVersionUID = 7161252086911492179L;

    public boolean enabled;
    public String gridUrl;
    @JsonRedact public String password;
    public boolean enableLegacyWorkers;
    public String csp;
    public String workerDatabaseHost;
    public String databaseAcceptAddresses;
    /**
     * True on plain construction as well as in getDefault.
     */
    public boolean awaitActiveRestart = true;
    public boolean newSettings;

    /**
     * The grid starts disabled with no password, and forUpgrade switches legacy workers on and csp
     * to "*": getDefault(true) gives enableLegacyWorkers true with csp "*", and getDefault(false)
     * gives false with an empty csp. gridUrl, workerDatabaseHost and databaseAcceptAddresses stay
     * null.
     */
    public static GridCoreSettings getDefault(boolean forUpgrade) {
        GridCoreSettings settings = new GridCoreSettings();
        settings.enabled = false;
        settings.password = null;
        settings.enableLegacyWorkers = forUpgrade;
        settings.newSettings = true;
        settings.csp = forUpgrade ? DEFAULT_GRID_CSP : "";
        settings.awaitActiveRestart = true;
        return settings;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GridCoreSettings)) {
            return false;
        }

        GridCoreSettings settingsObj = (GridCoreSettings)obj;
        return ((settingsObj.enabled == this.enabled)
                && StringUtil.areEqual(settingsObj.gridUrl, this.gridUrl)
                && StringUtil.areEqual(settingsObj.password, this.password)
                && (settingsObj.enableLegacyWorkers == this.enableLegacyWorkers)
                && (settingsObj.newSettings == this.newSettings)
                && StringUtil.areEqual(settingsObj.csp, this.csp)
                && StringUtil.areEqual(settingsObj.workerDatabaseHost, this.workerDatabaseHost)
                && StringUtil.areEqual(settingsObj.databaseAcceptAddresses, this.databaseAcceptAddresses)
                && (settingsObj.awaitActiveRestart == this.awaitActiveRestart));
    }

    public String calculateCsp() {
        // The csp applies only while the grid is enabled; a disabled configuration yields null
        // whatever csp holds.
        return enabled ? this.csp : null;
    }

    public String getPassword() {
        // A null or empty password is passed to StringUtil.defaultIfEmpty with a fixed fallback
        // literal, while the field itself keeps what was set.
        return StringUtil.defaultIfEmpty(this.password, "DEFAULT_GRID_PASSWORD_PLACEHOLDER");
    }
}
