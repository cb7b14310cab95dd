/*
 * Plain value record for an animation's start position, amplitude range and ramp and hold timings,
 * compared by value across all seven fields.
 */
package com.albenex.pss.uifsm.definitions;

import java.util.Objects;

public class Animation {
  public String startPos;
  public int minimumAmplitude;
  public int maximumAmplitude;
  public int rampUpTime;
  public int topTime;
  public int rampDownTime;
  public int bottomTime;

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Using getClass instead of instanceof means a subclass instance never equals a plain
    // Animation, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    Animation animation = (Animation) o;
    return minimumAmplitude == animation.minimumAmplitude
        && maximumAmplitude == animation.maximumAmplitude
        && bottomTime == animation.bottomTime
        && rampUpTime == animation.rampUpTime
        && topTime == animation.topTime
        && rampDownTime == animation.rampDownTime
        && Objects.equals(startPos, animation.startPos);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, so equal animations always hash alike,
    // and Objects.hash accepts a null startPos.
    return Objects.hash(
        minimumAmplitude,
        maximumAmplitude,
        bottomTime,
        rampUpTime,
        topTime,
        rampDownTime,
        startPos);
  }
}
