package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

/**
 * The gestures of a device profile, as stored in the profile and sent to the device.
 */
public class GesturesAdto {
    public List<GestureAdto> gestures;

    public GesturesAdto() {
        // Starts as a modifiable empty list, so getDefaultGestures and cleanupGestures can change
        // it in place.
        this.gestures = new ArrayList<>();
    }

    /**
     * The gestures a new profile of the family starts with: on the families with the A/B/C
     * buttons, a click on B starts recording and holding B stops it; the other families start
     * with none (their fixed gestures come from the predefined gestures of their layout).
     */
    public static GesturesAdto getDefaultGestures(DeviceProfileFamily family) {
        GesturesAdto defaults = new GesturesAdto();
        // Only VB and VB_400 get defaults. Every other family, and null, gets an empty list.
        if (family == DeviceProfileFamily.VB || family == DeviceProfileFamily.VB_400) {
            defaults.gestures.add(new GestureAdto(GestureAction.CLICK, new GestureInput[]{GestureInput.B}, GestureIntent.START_RECORDING));
            defaults.gestures.add(new GestureAdto(GestureAction.HOLD, new GestureInput[]{GestureInput.B}, GestureIntent.STOP_RECORDING));
        }
        return defaults;
    }

    /**
     * A gesture is well formed when it has a type, an action and at least one button, none of
     * them null.
     */
    public static boolean isWellFormedGesture(GestureAdto gesture) {
        // The array is checked before the loop, so a null or empty array is refused rather than
        // iterated.
        if (gesture == null || gesture.type == null || gesture.action == null || gesture.buttons == null || gesture.buttons.length == 0) {
            return false;
        }
        for (GestureInput button : gesture.buttons) {
            if (button == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the gestures that are not well formed, in place; a null list becomes empty. Null
     * gestures are left alone.
     */
    public static void cleanupGestures(GesturesAdto gestures) {
        if (gestures == null) {
            return;
        }
        // A null list is replaced by an empty one, and there is nothing to filter.
        if (gestures.gestures == null) {
            gestures.gestures = new ArrayList<>();
            return;
        }
        // isWellFormedGesture is false for null, so null entries fail the test and are removed
        // with the rest. The list must be modifiable.
        gestures.gestures.removeIf(g -> !isWellFormedGesture(g));
    }

    /**
     * The action of the gesture made by pressing exactly these buttons (in any order) in this
     * way, or null when there is none.
     */
    public GestureIntent getAction(GestureInput[] buttons, GestureAction type) {
        if (gestures == null || buttons == null) {
            return null;
        }
        // A set ignores order and repeats, so {B, A, A} asks for the same gesture as {A, B}. An
        // EnumSet holds no nulls, so buttons must contain none. An empty array matches nothing,
        // since well-formed gestures have at least one button.
        EnumSet<GestureInput> wanted = EnumSet.noneOf(GestureInput.class);
        wanted.addAll(Arrays.asList(buttons));
        for (GestureAdto g : gestures) {
            // Well-formedness is checked first, so copyOf never gets an empty list, which it would
            // reject. The first match in list order wins.
            if (isWellFormedGesture(g) && g.type == type && EnumSet.copyOf(Arrays.asList(g.buttons)).equals(wanted)) {
                return g.action;
            }
        }
        return null;
    }

    /**
     * True when some gesture triggers one of the intents.
     */
    public boolean isIntentAvailable(GestureIntent... intents) {
        // Unlike getAction, this looks at every non-null gesture, well formed or not. Empty
        // intents give false.
        if (gestures == null || intents == null) {
            return false;
        }
        for (GestureAdto g : gestures) {
            if (g != null && Arrays.asList(intents).contains(g.action)) {
                return true;
            }
        }
        return false;
    }
}
