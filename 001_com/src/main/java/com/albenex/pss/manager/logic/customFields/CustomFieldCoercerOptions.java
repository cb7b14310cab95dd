/*
 * Mutable settings read by CustomFieldCoercer on every call; each setter returns the same instance
 * so calls can be chained.
 */
package com.albenex.pss.manager.logic.customFields;

import java.time.ZoneId;

public class CustomFieldCoercerOptions {

    private boolean vaultValueFormat = false;

    /**
     * When true, enum and tag values with no match in the field definition pass through instead of
     * being dropped.
     */
    private boolean keepMissingValues = false;

    /**
     * Used when formatting timestamps as text, not when parsing text.
     */
    private ZoneId zoneId = ZoneId.systemDefault();

    public boolean isVaultValueFormat() {
        return vaultValueFormat;
    }

    public CustomFieldCoercerOptions setVaultValueFormat(boolean vaultValueFormat) {
        this.vaultValueFormat = vaultValueFormat;
        return this;
    }

    public boolean keepMissingValues() {
        return keepMissingValues;
    }

    public CustomFieldCoercerOptions setKeepMissingValues(boolean keepMissingValues) {
        this.keepMissingValues = keepMissingValues;
        return this;
    }

    public ZoneId getZoneId() {
        return zoneId;
    }

    public CustomFieldCoercerOptions setZoneId(ZoneId zoneId) {
        this.zoneId = zoneId;
        return this;
    }
}
