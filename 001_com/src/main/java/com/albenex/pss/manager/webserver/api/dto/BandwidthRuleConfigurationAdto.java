/*
 * Pairs a bandwidth rule with a high-priority flag.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class BandwidthRuleConfigurationAdto {
    public BandwidthRuleAdto bandwidthRule;
    public boolean highPriority;
}
