package com.albenex.pss.manager.json;

/**
 * Class for wireless power policies using a three-way split based on
 * charger state: charger present, charger present docked, charger not present
 */
public class WirelessPowerPolicies {

    public WirelessPowerPolicy chargerPresent;

    public WirelessPowerPolicy chargerPresentDocked;

    public WirelessPowerPolicy chargerNotPresent;

    /**
     * Constructor for default policy is all null object members
     */
    public WirelessPowerPolicies() {
    }

    /**
     * Constructor for policy from supplied policies
     */
    public WirelessPowerPolicies(WirelessPowerPolicies policies) {
        // Shares the same policy objects rather than copying them; a null argument throws
        // NullPointerException.
        this.chargerPresent = policies.chargerPresent;
        this.chargerPresentDocked = policies.chargerPresentDocked;
        this.chargerNotPresent = policies.chargerNotPresent;
    }
}
