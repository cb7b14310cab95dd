package com.albenex.pss.manager.json;

/**
 * Class for state of how a wireless feature can use device power in
 * current power state
 */
public class WirelessPowerPolicy {

    // policy states:

    /**
     * The device should always be on and connected to the data connection
     */
    public Boolean alwaysOn;

    /**
     * The device should turn off the wireless connection if
     * nothing to do right now.
     */
    public Boolean alwaysOff;

    /**
     * The user will initiate the action using the device
     */
    public Boolean manual;

    /**
     * Timeout in seconds for the wireless connection
     */
    public Integer connectTimeoutSecs;

    /**
     * Delay in seconds after a failed connection attempt
     */
    public Integer failedConnectDelaySecs;

    /**
     * Upload power policy for devagent
     */
    public DevagentUploadPowerPolicy upload;

    /**
     * ClockSync power policy for devagent
     */
    public DevagentClockSyncPowerPolicy clockSync;

    /**
     * Gesture power policy for devagent
     */
    public GesturePowerPolicy gesture;

    /**
     * Mobile app policy is a legacy option.
     */
    @Deprecated(since="V14.5.0")
    public MobileAppPowerPolicy mobileApp;

    /**
     * Nearby discovery power policy for devagent
     */
    public DiscoveryPowerPolicy discovery;

    /**
     * Web Socket Streaming power policy for devagent
     */
    public WebSocketStreaming wss;
}
