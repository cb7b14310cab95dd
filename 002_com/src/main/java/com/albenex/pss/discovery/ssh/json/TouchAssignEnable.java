package com.albenex.pss.discovery.ssh.json;

/**
 * Sends to device to let it know that Provisioning is active on the
 * server so that it knows to perform an assign if it is touched.
 *
 * If enableLED is true then it will enable the LED behaviour
 *
 * If enableAudible is true then it will enable the audible feedback
 *
 * Note that either LED or Audible feedback should be enabled, otherwise
 * the user will not know that the assign occurred.
 */
public class TouchAssignEnable {
    private boolean enableLED;
    private boolean enableAudible;


    /**
     * Constructor
     *
     * @param enableLED
     *   whether assign triggers LED feedback
     *
     * @param enableAudible
     *   whether assign triggers audible feedback
     */
    public TouchAssignEnable(boolean enableLED, boolean enableAudible) {
        this.enableLED = enableLED;
        this.enableAudible = enableAudible;
    }

    /**
     * Whether assign triggers LED feedback
     *
     * @return
     *   true if LED feedback will be triggered
     *
     */
    public boolean isEnableLED() {
        return enableLED;
    }

    /**
     * Whether assign triggers audible feedback
     *
     * @return
     *   true if audible feedback will be triggered
     */
    public boolean isEnableAudible() {
        return enableAudible;
    }
}
