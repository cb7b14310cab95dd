package com.albenex.pss.manager.json;

/**
 * Top level class for configuring the power usage of the management features
 * that use the two forms of wireless connectivity, wifi and gsm.
 *
 */
public class WirelessPowerConfiguration extends WirelessPowerPolicies {

    /**
     * Power policies for wifi
     */
    public WirelessPowerPolicies wifi;

    /**
     * Power policies for gsm
     */
    public WirelessPowerPolicies gsm;

    /**
     * Constructor to build an empty configuration
     */
    public WirelessPowerConfiguration() {
    }

    /**
     * Constructor to build a configuration based on the existing policies
     */
    public WirelessPowerConfiguration(WirelessPowerPolicies policies) {
        // Copies only the three inherited charger-state policies; wifi and gsm stay null.
        super(policies);

    }

}
