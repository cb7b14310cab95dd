/*
 * Fixed set of LED colour and blink patterns a device can be asked to show.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum DeviceLedPattern {
    SOLID_RED, //

    SOLID_GREEN, //

    SOLID_GREEN_FRONT_ONLY, //

    SOLID_GREEN_TOP_ONLY, //

    BLINKING_RED, //

    BLINKING_RED_TOP_ONLY, //

    DIMMED_GREEN_TOP_ONLY, //

    GREEN_PING_TOP_ONLY,

}
