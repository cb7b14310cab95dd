package com.albenex.pss.uifsm.definitions;

/** Configuration record for the red, green and blue elements of a physical LED. */
public class Led {
  /**
   * Each colour element is configured on its own.
   */
  public Color red;
  public Color green;
  public Color blue;
}
