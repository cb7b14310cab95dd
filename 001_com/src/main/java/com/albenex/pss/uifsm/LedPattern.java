/*
 * Holds one LED pattern choice: an animation name plus an optional brightness, operation mode and
 * priority, where null means unset. Every constructor except the copy form chains down to the
 * four-argument one.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.OperationMode;

public class LedPattern {

    public AnimationLibrary.AnimationName animation;
    public Integer brightness;       // optional
    public OperationMode mode;       // optional
    public Integer priority;         // optional

    protected LedPattern()
    {
        this(null, null, null, null);
    }
    
    public LedPattern(AnimationLibrary.AnimationName animation)
    {
        // The single-argument form fixes brightness at 64 and leaves mode and priority null.
        this(animation, 64);
    }
    
    public LedPattern(AnimationLibrary.AnimationName animation, Integer brightness)
    {
        this(animation, brightness, null, null);
    }

    public LedPattern(AnimationLibrary.AnimationName animation, Integer brightness, OperationMode mode, Integer priority)
    {
        this.animation  = animation;
        this.brightness = brightness;
        this.mode       = mode;
        this.priority   = priority;
    }
    
    /**
     * Copies all four field references from other, which must be non-null.
     */
    public LedPattern(LedPattern other)
    {
        this.animation  = other.animation;
        this.brightness = other.brightness;
        this.mode       = other.mode;
        this.priority   = other.priority;
    }
        
}
