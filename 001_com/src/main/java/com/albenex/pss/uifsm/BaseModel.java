/*
 * Holds the states and transitions of a UI state-machine model and extracts from their JSON
 * actions the resources the model needs. Each state's entry and exit actions are scanned, then
 * each transition's actions. Each get method turns actions into events, animations or tone
 * sequences through a matching helper and keeps the first occurrence of each item. An action that
 * names an animation or tone missing from its library aborts the scan with a RuntimeException.
 * getState lets subclasses look up states by name and throws when none matches.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.SystemEvent;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BaseModel {
    public List<State> states = new ArrayList<State>();
    public List<Transition> arcs = new ArrayList<Transition>();

    /**
     * Compares by name only and treats a null list as empty, so an external event blocks a UI
     * event of the same name whatever its type.
     */
    private boolean containsEvent(List<? extends Event> events, UiDefinedEvent event) {
        if (events == null)
            return false;
        for (Event e : events) {
            if (e.name().equals(event.name()))
                return true;
        }
        return false;
    }

    private void tryAddEvent(List<UiDefinedEvent> events, List<ExternalEvent> externalEvents, JsonElement e) {
        UiDefinedEvent event;
        if ((event = actionToEvent(e)) != null && !containsEvent(events, event)
                && !containsEvent(externalEvents, event)) {
            events.add(event);
        }
    }

    /**
     * Collects events the model raises or reacts to that are neither system events nor already
     * external. For example, a send_event action for X in a state and a transition triggered by X
     * yield one entry, and none at all if X is in externalEvents.
     */
    List<UiDefinedEvent> getUiDefinedEvents(List<ExternalEvent> externalEvents) {
        List<UiDefinedEvent> events = new ArrayList<>();
        for (State s : states) {
            if (s.entryActions != null) {
                for (JsonElement e : s.entryActions) {
                    tryAddEvent(events, externalEvents, e);
                }
            }
            if (s.exitActions != null) {
                for (JsonElement e : s.exitActions) {
                    tryAddEvent(events, externalEvents, e);
                }
            }
        }

        for (Transition t : arcs) {
            if (t.actions != null) {
                for (JsonElement e : t.actions) {
                    tryAddEvent(events, externalEvents, e);
                }
            }

            // Only plain string triggers count; t.event must be non-null, and object or array
            // triggers are skipped.
            if (t.event.isJsonPrimitive() && t.event.getAsJsonPrimitive().isString()) {
                String eventName = t.event.getAsString();
                UiDefinedEvent event = new UiDefinedEvent(eventName);
                if (!SystemEvent.contains(eventName) && !containsEvent(events, event)
                        && !containsEvent(externalEvents, event)) {
                    events.add(event);
                }
            }
        }
        return events;
    }

    List<Animation> getUsedAnimations(AnimationLibrary animationLibrary) {
        List<Animation> animations = new ArrayList<Animation>();

        for (State s : states) {
            if (s.entryActions != null) {
                for (JsonElement e : s.entryActions) {
                    Animation animation;
                    // contains relies on Animation.equals, so the same animation reached from
                    // several actions is listed once.
                    if ((animation = actionToAnimation(animationLibrary, e)) != null
                            && !animations.contains(animation)) {
                        animations.add(animation);
                    }
                }
            }
            if (s.exitActions != null) {
                for (JsonElement e : s.exitActions) {
                    Animation animation;
                    if ((animation = actionToAnimation(animationLibrary, e)) != null
                            && !animations.contains(animation)) {
                        animations.add(animation);
                    }
                }
            }
        }

        for (Transition t : arcs) {
            if (t.actions != null) {
                for (JsonElement e : t.actions) {
                    Animation animation;
                    if ((animation = actionToAnimation(animationLibrary, e)) != null
                            && !animations.contains(animation)) {
                        animations.add(animation);
                    }
                }
            }
        }

        return animations;
    }

    /**
     * Uses the same traversal as getUsedAnimations, with play_tone actions resolved through the
     * tone library.
     */
    List<ToneSequence> getUsedToneSequences(ToneSequenceLibrary library) {
        List<ToneSequence> tones = new ArrayList<ToneSequence>();

        for (State s : states) {
            if (s.entryActions != null) {
                for (JsonElement e : s.entryActions) {
                    ToneSequence tone;
                    if ((tone = actionToTone(library, e)) != null && !tones.contains(tone)) {
                        tones.add(tone);
                    }
                }
            }
            if (s.exitActions != null) {
                for (JsonElement e : s.exitActions) {
                    ToneSequence tone;
                    if ((tone = actionToTone(library, e)) != null && !tones.contains(tone)) {
                        tones.add(tone);
                    }
                }
            }
        }

        for (Transition t : arcs) {
            if (t.actions != null) {
                for (JsonElement e : t.actions) {
                    ToneSequence tone;
                    if ((tone = actionToTone(library, e)) != null && !tones.contains(tone)) {
                        tones.add(tone);
                    }
                }
            }
        }
        return tones;
    }

    private static ToneSequence actionToTone(ToneSequenceLibrary library, JsonElement action) {
        ToneSequence tone = null;
        // Non-object actions yield null. An object must have a string function member, otherwise
        // get returns null and the call fails. Only play_tone maps to a tone.
        if (action != null && action.isJsonObject()) {
            JsonObject obj = action.getAsJsonObject();
            String function = obj.get("function").getAsString();
            switch (function) {
            case "play_tone":
                String toneName = obj.get("tone").getAsString();
                tone = library.getToneSequence(toneName);
                // A tone name absent from the library is treated as a model error rather than
                // skipped.
                if (tone == null)
                    throw new RuntimeException(
                            "Could not find the tone sequence " + toneName + " in the library");

                break;
            default:
                break;
            }
            return tone;
        } else {
            return null;
        }
    }

    private static Animation actionToAnimation(AnimationLibrary library, JsonElement action) {
        Animation animation = null;
        if (action != null && action.isJsonObject()) {
            JsonObject obj = action.getAsJsonObject();
            String function = obj.get("function").getAsString();
            switch (function) {
            // Both LED and vibrator actions draw from the same library, so one name lookup serves
            // either output.
            case "animate_led":
            case "animate_vibrator":
                String animationName = obj.get("animation").getAsString();
                animation = library.getAnimation(animationName);

                if (animation == null)
                    throw new RuntimeException("Could not find animation " + animationName
                            + " in the library");
                break;
            default:
                break;
            }
            return animation;
        } else {
            return null;
        }
    }

    /**
     * Returns null for non-object actions, for functions other than send_event and post_event, and
     * for system event names.
     */
    private static UiDefinedEvent actionToEvent(JsonElement action) {
        UiDefinedEvent event = null;
        if (action != null && action.isJsonObject()) {
            JsonObject obj = action.getAsJsonObject();
            String function = obj.get("function").getAsString();
            switch (function) {
            case "send_event":
            case "post_event":
                String eventStr = obj.get("event").getAsString();
                // System events are excluded here so they are not reported as UI-defined.
                if (!SystemEvent.contains(eventStr)) {
                    event = new UiDefinedEvent(eventStr);
                }
                break;
            default:
                break;
            }
            return event;
        } else {
            return null;
        }
    }

    protected State getState(String name) {
        for (State s : states) {
            if (s.name.equals(name))
                return s;
        }
        // Index 3 skips getStackTrace, this method and its direct caller; when reached through the
        // Enum overload, it names that overload's caller.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        throw new RuntimeException(
                "Could not find state: " + name + ", caller: " + stackTrace[3]);
    }

    protected State getState(Enum<?> name) {
        // Matches on toString(), which for an enum without an override equals its declared name.
        return getState(name.toString());
    }
}
