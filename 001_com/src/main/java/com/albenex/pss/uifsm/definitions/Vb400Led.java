package com.albenex.pss.uifsm.definitions;

/** Enum specifying LEDs supported on the VB400. Numbers range from top to bottom of device. */
public enum Vb400Led {
    /**
     * RED1, GREEN1 and BLUE1 are the top LED, counting down to RED3, GREEN3 and BLUE3 at the
     * bottom.
     */
    RED1, GREEN1, BLUE1, RED2, GREEN2, BLUE2, RED3, GREEN3, BLUE3,
    ALL_INTERNAL; // Illuminate any internal LED.
}
