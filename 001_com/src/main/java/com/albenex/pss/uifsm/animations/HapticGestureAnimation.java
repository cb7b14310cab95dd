package com.albenex.pss.uifsm.animations;

import com.albenex.pss.uifsm.Animation;
import com.albenex.pss.uifsm.Profile;

/** Simple haptic animation at full amplitude for a fixed duration. */
public class HapticGestureAnimation extends Animation {
  /** Create haptic animation for the specified profile with the specified name and duration. */
  public HapticGestureAnimation(Profile profile, String name, int durationMs) {
    // Throws an Error rather than building a silent animation, so a layout without haptics fails
    // as soon as a profile asks for one.
    if (profile.supportsHapticFeedback()) {
      this.name = name;
      // Before the general-animations schema the same 0..255 range lived in the brightness fields;
      // later schemas read the amplitude fields instead.
      if (profile.schemaVersion.isPreGeneralAnimations()) {
        minimumBrightness = 0;
        maximumBrightness = 255;
      } else {
        minimumAmplitude = 0;
        maximumAmplitude = 255;
      }

      // No ramps, so the motor runs at full amplitude for the whole duration, then rests 50 ms at
      // the bottom.
      rampUpTime = 0;
      timeAtTop = durationMs;
      rampDownTime = 0;
      timeAtBottom = 50;
    } else {
      throw new Error("Haptic feedback not supported by device layout: " + profile.layout.name());
    }
  }

  /** Create haptic animation for the specified profile named after an enum value, with the specified duration. */
  public HapticGestureAnimation(Profile profile, Enum<?> animationName, int durationMs) {
    // The constant's name() becomes the animation name, so renaming an enum constant renames the
    // animation.
    this(profile, animationName.name(), durationMs);
  }

  /** Create haptic animation for the specified profile using values from the supplied custom animation. */
  public HapticGestureAnimation(Profile profile, Animation customAnimation) {
    // Copies every value from the custom animation; only the haptic support check is added here.
    super(customAnimation);
    if (!profile.supportsHapticFeedback()) {
      throw new Error("Haptic feedback not supported by device layout: " + profile.layout.name());
    }
  }
}
