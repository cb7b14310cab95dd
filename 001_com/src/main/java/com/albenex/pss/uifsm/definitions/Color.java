package com.albenex.pss.uifsm.definitions;

/** Configuration of one colour element of an LED: its brightness and its animation. */
public class Color {
  public Animation animation;
  /**
   * Both fields are public with no range checks. Until set, animation is null and brightness is 0.
   */
  public int brightness;
}
