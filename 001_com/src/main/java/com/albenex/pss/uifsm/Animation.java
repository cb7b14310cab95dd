/*
 * Holds one light or vibration animation as two level pairs, four phase durations and an optional
 * start phase, with value equality used to deduplicate animation lists. The full constructor picks
 * which level pair to fill from the profile's schema version. The Enum overload and the copy
 * constructor feed the same fields.
 */
package com.albenex.pss.uifsm;

import java.util.Objects;

public class Animation {
    public enum AnimationPhase {
        BOTTOM, RAMP_UP, TOP, RAMP_DOWN
    }

    public String name;
    public Integer minimumBrightness;
    public Integer minimumAmplitude;
    public Integer maximumBrightness;
    public Integer maximumAmplitude;
    public Integer rampUpTime;
    public Integer timeAtTop;
    public Integer rampDownTime;
    public Integer timeAtBottom;
    public AnimationPhase startPhase;

    public Animation() {
    }

    public Animation(String name, Integer minimumAmplitude, Integer maximumAmplitude,
            Integer rampUpTime, Integer timeAtTop, Integer rampDownTime, Integer timeAtBottom,
            AnimationPhase startPhase, Profile profile) {
        this.name = name;
        this.rampUpTime = rampUpTime;
        this.timeAtTop = timeAtTop;
        this.rampDownTime = rampDownTime;
        this.timeAtBottom = timeAtBottom;
        this.startPhase = startPhase;

        // Older schemas store levels as brightness and newer ones as amplitude, and only one pair
        // is set while the other stays null. For example, THROB on an older schema gets
        // minimumBrightness 1 and maximumBrightness 255, with both amplitude fields null.
        if (profile.schemaVersion.isPreGeneralAnimations()) {
            this.minimumBrightness = minimumAmplitude;
            this.maximumBrightness = maximumAmplitude;
        } else {
            this.minimumAmplitude = minimumAmplitude;
            this.maximumAmplitude = maximumAmplitude;
        }
    }

    public Animation(Enum<?> name, Integer minimumAmplitude, Integer maximumAmplitude,
            Integer rampUpTime, Integer timeAtTop, Integer rampDownTime, Integer timeAtBottom,
            AnimationPhase startPhase, Profile profile) {
        // Uses name() rather than toString(), so the stored name is the constant's declared
        // identifier, such as THROB.
        this(name.name(), minimumAmplitude, maximumAmplitude, rampUpTime, timeAtTop, rampDownTime,
                timeAtBottom, startPhase, profile);
    }

    /**
     * Copies every field, both level pairs included, so the copy equals the source.
     */
    public Animation(Animation other) {
        name = other.name;
        minimumAmplitude = other.minimumAmplitude;
        minimumBrightness = other.minimumBrightness;
        maximumAmplitude = other.maximumAmplitude;
        maximumBrightness = other.maximumBrightness;
        rampUpTime = other.rampUpTime;
        timeAtTop = other.timeAtTop;
        rampDownTime = other.rampDownTime;
        timeAtBottom = other.timeAtBottom;
        startPhase = other.startPhase;
    }

    /**
     * Two animations are equal only when the name, both level pairs, all four timings and the
     * start phase match. Library lookups rely on this to drop duplicates. A null name throws here,
     * and hashCode covers the same fields.
     */
    @Override
    public boolean equals(Object obj) {
        // A null argument fails instanceof and returns false.
        if (!(obj instanceof Animation))
            return false;

        Animation other = (Animation) obj;

        return this.name.equals(other.name) && Objects.equals(this.minimumAmplitude, other.minimumAmplitude)
                && Objects.equals(this.minimumBrightness, other.minimumBrightness)
                && Objects.equals(this.maximumAmplitude, other.maximumAmplitude)
                && Objects.equals(this.maximumBrightness, other.maximumBrightness)
                && Objects.equals(this.rampUpTime, other.rampUpTime) && Objects.equals(this.timeAtTop, other.timeAtTop)
                && Objects.equals(this.rampDownTime, other.rampDownTime)
                && Objects.equals(this.timeAtBottom, other.timeAtBottom)
                && this.startPhase == other.startPhase;
    }

    /**
     * Objects.hash tolerates a null name, whereas equals throws on one.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, minimumAmplitude, minimumBrightness, maximumAmplitude, maximumBrightness,
                rampUpTime, timeAtTop, rampDownTime, timeAtBottom, startPhase);
    }
}
