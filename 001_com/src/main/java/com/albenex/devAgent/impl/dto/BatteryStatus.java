/*
 * Wraps a device's charger state in a value object whose equality and hash depend only on that
 * state.
 */
package com.albenex.devAgent.impl.dto;

import java.util.Objects;

public class BatteryStatus {
    public ChargerStatus chargerStatus;

    public BatteryStatus() { }

    public BatteryStatus(ChargerStatus chargerStatus) {
        this.chargerStatus = chargerStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj instanceof BatteryStatus that) {
            // Enum constants are singletons, so identity comparison is exact, and two null states
            // compare equal.
            return chargerStatus == that.chargerStatus;
        } else return false;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null state, which agrees with equals treating two nulls
        // as equal.
        return Objects.hashCode(chargerStatus);
    }
}
