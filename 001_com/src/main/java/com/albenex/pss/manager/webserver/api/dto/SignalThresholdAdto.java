/*
 * Copies a signal threshold's enabled flag, signal percentage and time in seconds into public
 * fields; the empty constructor leaves them false and zero.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SignalThreshold;

public class SignalThresholdAdto {
    public boolean enabled;
    public int signalPercent;
    public int timeS;

    public SignalThresholdAdto() {
    }

    public SignalThresholdAdto(SignalThreshold signalThreshold) {
        this.enabled = signalThreshold.isEnabled();
        this.signalPercent = signalThreshold.getSignal_percent();
        this.timeS = signalThreshold.getTime_s();
    }
}
