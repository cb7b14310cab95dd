package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * A button that takes part in a gesture. A, B, C, F (front), SLIDE (the slide switch) and USB (a
 * USB peripheral's button) are the body-worn inputs; TOP and SIDE are the buttons of the later
 * models.
 */
public enum GestureInput {
    /**
     * The order of buttons in a gesture doesn't matter; getAction compares them as sets.
     */
    A,
    B,
    C,
    F,
    SLIDE,
    USB,
    TOP1,
    TOP2,
    SIDE1,
    SIDE2,
    SIDE3
}
