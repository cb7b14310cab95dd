package com.albenex.pss.user.importer.tool.web.client.model.wifi;

import lombok.Data;

/**
 * Signal threshold of a Wi-Fi network (server's SignalThresholdAdto): whether it is enabled, the signal percentage
 * and a time in seconds.
 */
@Data
public class SignalThreshold {
    private boolean enabled;
    private int signalPercent;
    private int timeS;
}
