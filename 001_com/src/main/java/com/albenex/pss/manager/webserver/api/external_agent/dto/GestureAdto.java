package com.albenex.pss.manager.webserver.api.external_agent.dto;

/**
 * One gesture of a device profile: pressing the buttons in the way that type names triggers
 * action.
 */
public class GestureAdto {
    public GestureAction type;
    public GestureInput[] buttons;
    public GestureIntent action;

    public GestureAdto() {
    }

    /**
     * The buttons array is kept by reference, so later changes to it show in this gesture.
     */
    public GestureAdto(GestureAction type, GestureInput[] buttons, GestureIntent action) {
        this.type = type;
        this.buttons = buttons;
        this.action = action;
    }
}
