package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * ADTO for transferring state for the PSSX USB.
 */
public class PssxUsbAdto {

    public Timeouts timeouts;

    /**
     * Both timeouts are boxed Integers, so either may be null when the value is not supplied.
     */
    public static class Timeouts {
        public Integer disconnection;
        public Integer vbus_without_usb_restart;
    }
}
