/*
 * Names the three usage scenarios that a WirelessDockingLastActiveConnectionCdto can carry.
 */
package com.albenex.pss.manager.config;

public enum WirelessDockingUsageScenario {
   PASSWORD_CHANGED,

    NETWORK_DELETED,

    UNASSIGNMENT

}
