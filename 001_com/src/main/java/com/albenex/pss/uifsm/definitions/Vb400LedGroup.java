package com.albenex.pss.uifsm.definitions;

/** Groups to which physical LEDS can be combined and programmed together with common configuration, animation and/or pattern. */
public enum Vb400LedGroup {
  /**
   * Each group drives one RGB triple from Vb400Led.
   */
  TOP_LEDS_RGB,     // Uppermost red, green, blue RGB triples.
  MIDDLE_LEDS_RGB,  // Central red, green, blue RGB triples.
  BOTTOM_LEDS_RGB,  // Lowest red, green, blue RGB triples.
}
