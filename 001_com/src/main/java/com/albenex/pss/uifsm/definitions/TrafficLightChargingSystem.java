package com.albenex.pss.uifsm.definitions;

/** Settings for the "Traffic Light" charging LED feature. */
public class TrafficLightChargingSystem {
    /**
     * A single switch for the traffic-light charging LED feature.
     */
    public boolean trafficLightChargingEnable;
}
