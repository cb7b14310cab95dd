/*
 * Builds the set of animations available to a profile and gathers the ones a set of UI models
 * actually use. The built-in table comes first, then the profile's haptic gesture animations are
 * appended. Lookups by name go through that list. getAnimations walks the gesture model and then
 * each operational model, keeping one copy of each equal animation in first-seen order.
 */
package com.albenex.pss.uifsm;

import java.util.ArrayList;
import java.util.List;

public class AnimationLibrary {
    public static enum AnimationName {
        OFF, SOLID, SOLID_DIMMED, THROB, FAST_THROB, BLINK, BLINK_DIMMED, FAST_BLINK, PING,
        AUDIO_MUTED_BLINK, AUDIO_MUTED_BLINK_DIMMED, AUDIO_MUTED_SOLID, AUDIO_MUTED_SOLID_DIMMED,
        HAPTIC_BUZZ, HAPTIC_BUZZ_START, HAPTIC_BUZZ_STOP, HAPTIC_CLICK, HAPTIC_HOLD,
        HAPTIC_DOUBLE_CLICK
    }

    private final List<Animation> animations;

    public AnimationLibrary(Profile profile) {
        this(profile, constructAnimations(profile));
    }

    /**
     * The list from constructAnimations is kept and extended in place. Each of the three gesture
     * animations is added only when the profile supports haptic feedback and that animation is
     * non-null. Duplicates of built-in entries are not filtered here.
     */
    private AnimationLibrary(Profile profile, List<Animation> animations) {
        this.animations = animations;
        if (profile.supportsHapticFeedback()) {
            if (profile.gestureProperties.click.feedback.hapticAnimation != null)
                this.animations.add(profile.gestureProperties.click.feedback.hapticAnimation);
            if (profile.gestureProperties.hold.feedback.hapticAnimation != null)
                this.animations.add(profile.gestureProperties.hold.feedback.hapticAnimation);
            if (profile.gestureProperties.doubleClick.feedback.hapticAnimation != null)
                this.animations.add(profile.gestureProperties.doubleClick.feedback.hapticAnimation);
        }
    }

    /**
     * A linear scan returns the first name match, so a built-in entry shadows a profile animation
     * of the same name. Null means absent, which BaseModel turns into an exception.
     */
    Animation getAnimation(String animationName) {
        for (Animation animation : animations) {
            if (animation.name.equals(animationName))
                return animation;
        }
        return null;
    }

    void getModelAnimations(BaseModel model, List<Animation> existingAnimations) {
        List<Animation> newAnimations = model.getUsedAnimations(this);
        for (Animation animation : newAnimations) {
            // contains uses Animation.equals, so an animation already collected from an earlier
            // model is not added twice.
            if (!existingAnimations.contains(animation)) {
                existingAnimations.add(animation);
            }
        }
    }

    public List<Animation> getAnimations(GestureModel gestureModel,
            List<OperationalModel> operationalModels) {
        List<Animation> animations = new ArrayList<Animation>();

        // The gesture model is optional, but operationalModels must be non-null because it is
        // iterated directly.
        if (gestureModel != null) {
            getModelAnimations(gestureModel, animations);
        }

        for (OperationalModel model : operationalModels) {
            getModelAnimations(model, animations);
        }

        return animations;
    }

    private static List<Animation> constructAnimations(Profile profile) {
        List<Animation> animations = new ArrayList<Animation>();
        // Arguments run name, minimum level, maximum level, ramp-up, top, ramp-down, bottom and
        // start phase. THROB ramps from 1 to 255 over 750 and back over 750 with no hold, while
        // BLINK switches between 0 and 255 with 500 at each level.
        animations.add(new Animation(AnimationName.OFF, 0, 0, 0, 0, 0, 0, null, profile));
        animations.add(new Animation(AnimationName.SOLID, 255, 255, 0, 0, 0, 0, null, profile));
        animations
                .add(new Animation(AnimationName.SOLID_DIMMED, 120, 120, 0, 0, 0, 0, null, profile));
        animations.add(new Animation(AnimationName.THROB, 1, 255, 750, 0, 750, 0, null, profile));
        animations.add(new Animation(AnimationName.FAST_THROB, 1, 255, 400, 0, 400, 0, null, profile));
        animations.add(new Animation(AnimationName.BLINK, 0, 255, 0, 500, 0, 500, null, profile));
        animations
                .add(new Animation(AnimationName.BLINK_DIMMED, 0, 120, 0, 500, 0, 500, null, profile));
        animations
                .add(new Animation(AnimationName.FAST_BLINK, 0, 255, 0, 100, 0, 100, null, profile));
        animations.add(new Animation(AnimationName.PING, 0, 255, 0, 10, 0, 2000, null, profile));
        animations.add(new Animation(AnimationName.AUDIO_MUTED_BLINK, 0, 255, 0, 250, 0, 750, null, profile));
        animations.add(new Animation(AnimationName.AUDIO_MUTED_BLINK_DIMMED, 0, 120, 0, 250, 0, 750, null, profile));
        animations.add(new Animation(AnimationName.AUDIO_MUTED_SOLID, 0, 255, 0, 750, 0, 250, null, profile));
        animations.add(new Animation(AnimationName.AUDIO_MUTED_SOLID_DIMMED, 0, 120, 0, 750, 0, 250, null, profile));
        // Only the haptic buzz entries set a start phase, BOTTOM; every other built-in entry
        // leaves it null.
        animations.add(new Animation(AnimationName.HAPTIC_BUZZ, 0, 255, 0, 150, 0, 50,
                Animation.AnimationPhase.BOTTOM, profile));
        animations.add(new Animation(AnimationName.HAPTIC_BUZZ_START, 0, 255, 0, 200, 0, 75,
                Animation.AnimationPhase.BOTTOM, profile));
        animations.add(new Animation(AnimationName.HAPTIC_BUZZ_STOP, 0, 255, 0, 350, 0, 150,
                Animation.AnimationPhase.BOTTOM, profile));
        return animations;
    }
}
