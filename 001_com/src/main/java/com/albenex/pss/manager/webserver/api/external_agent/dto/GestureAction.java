package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * How the buttons of a gesture are used: pressed briefly, held, pressed twice, or (for a slide
 * switch) moved up or down.
 */
public enum GestureAction {
    CLICK,
    HOLD,
    DOUBLE_CLICK,
    /**
     * The slide actions go with GestureInput.SLIDE, the slide switch.
     */
    SLIDE_UP,
    SLIDE_DOWN
}
