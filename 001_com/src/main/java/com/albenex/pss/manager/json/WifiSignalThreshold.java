package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Class containing wifi auto sync feature configuration settings on current network
 *
 */
public class WifiSignalThreshold implements Serializable {

    private static final long serialVersionUID = -3849050389043485324L;

    /**
     * enabled indicates wether wifi autosync is configured/enabled on this network.
     */
    public boolean enabled;

    /* required signal strength in dBm to complete sync */
    public int signal_dbm;

    /* time threshold in seconds over which wifi needs to be above the signal threshold to count towards sync */
    public int time_s;

    /**
     * No-argument constructor leaves all fields at false or 0, for use when fields are filled in
     * after construction.
     */
    protected WifiSignalThreshold() {
    }

    /**
     * Constructor
     *
     * @param enabled
     * @param signal_dbm
     * @param time_s
     */
    public WifiSignalThreshold(boolean enabled, int signal_dbm, int time_s) {
        super();
        this.enabled = enabled;
        this.signal_dbm = signal_dbm;
        this.time_s = time_s;
    }

}
