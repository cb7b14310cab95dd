/*
 * Builds a gesture-recognition state machine from a profile's gesture list and the device's input
 * definitions, and stores its states and transitions in the inherited fields. The constructor
 * first groups gestures by the set of inputs they use and records the highest gesture tier each
 * set needs. It then creates a shared NEUTRAL state plus the per-input states those tiers require.
 * Next it builds the transitions between those states. A second pass looks up, for each gesture,
 * the transitions that complete it and attaches an action that sends the gesture's event. That
 * second pass only finds transitions the first pass created.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureAction;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GestureIntent;
import com.albenex.pss.uifsm.Action.SimpleActions;
import com.albenex.pss.uifsm.AnimationLibrary.AnimationName;
import com.albenex.pss.uifsm.DeviceDefinitions.Input;
import com.albenex.pss.uifsm.actions.AnimateVibratorAction;
import com.albenex.pss.uifsm.actions.ClearVibratorAnimationAction;
import com.albenex.pss.uifsm.actions.SendEventAction;
import com.albenex.pss.uifsm.actions.SetGestureRecognitionStateAction;
import com.albenex.pss.uifsm.actions.StartTimerAction;
import com.albenex.pss.uifsm.definitions.GestureSource;
import com.albenex.pss.uifsm.events.GestureActionEvent;
import com.albenex.pss.uifsm.events.InputEvent;
import com.albenex.pss.uifsm.events.TimerEvent;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each tier needs more machinery than the one before it: tier 1 needs no extra state, tier 2 adds
 * a held-down state with a timer, and tier 3 adds a pending state that waits for a second press.
 */
public class GestureModel extends BaseModel{

    /**
     * Enum order matters, because ordinal() comparisons are used to raise a tier and never lower
     * it.
     */
    private enum GestureTier {
        TIER_1,
        TIER_2,
        TIER_3,
    }

    private static class Constants {
        /**
         * Every lookup of the shared idle state goes through this name, so state creation and
         * transition lookup must agree on it.
         */
        public static final String NEUTRAL_STATE_NAME = "NEUTRAL";
    }

    /**
     * Holds what one configured gesture needs: its tier for picking the completing transition, and
     * its intent and source for building the event sent when it completes.
     */
    private static class GestureInfo {
        public GestureTier tier;
        public GestureIntent action;
        public GestureSource source;
        public GestureInfo(GestureTier tier, GestureIntent action, GestureSource source) {
           this.tier=tier;
           this.action=action;
           this.source = source;
        }
    }

    /**
     * Collects the gestures bound to one exact set of inputs, plus the highest tier needed by any
     * of them.
     */
    private static class InputUsageInfo {
        /**
         * It starts at the constructor's value, which can be above tier 1, and is only ever
         * raised.
         */
        public GestureTier maxTier;
        /**
         * Keyed by the gesture type's name. The same names serve as switch event names in the
         * transition builders.
         */
        public Map<String,GestureInfo> gestureActions;
        public InputUsageInfo(GestureTier initialMaxGestureTier) {
            this.gestureActions = new HashMap<String,GestureInfo>();
            this.maxTier=initialMaxGestureTier;
        }
        /**
         * Registers one gesture for this input set, maps its type to a tier, and raises maxTier
         * when needed. For example, CLICK then DOUBLE_CLICK leaves maxTier at TIER_3.
         */
        public void addAction(GestureAction gestureType, GestureIntent action, GestureSource source) {
            // A second gesture of the same type on the same input set fails with an Error, so each
            // transition receives at most one action per gesture type.
            if( this.gestureActions.containsKey(gestureType.name())) {
                throw new Error("Only single action can be applied to a gesture type");
            }
            GestureTier tier;

            // CLICK and both slides are immediate (tier 1), HOLD needs a timer (tier 2), and
            // DOUBLE_CLICK needs a wait for a second press (tier 3). Any other type is rejected.
            switch(gestureType) {
                case CLICK:
                case SLIDE_UP:
                case SLIDE_DOWN:
                    tier = GestureTier.TIER_1;
                    break;
                case HOLD:
                    tier = GestureTier.TIER_2;
                    break;
                case DOUBLE_CLICK:
                    tier = GestureTier.TIER_3;
                    break;
                default:
                    throw new Error("Unknown gesture type: " + gestureType.name());
            }

            GestureInfo gestureInfo = new GestureInfo(tier, action, source);

            // The tier only goes up, so adding a CLICK after a HOLD keeps TIER_2.
            if( this.maxTier.ordinal() < tier.ordinal()) {
                this.maxTier = tier;
            }

            this.gestureActions.put(gestureType.name(), gestureInfo);
        }
    }

    protected GestureModel(){
    }

    /**
     * The order is required: transitions look up states by name, so states must exist first, and
     * both steps read the same input grouping.
     */
    GestureModel(Profile profile, DeviceDefinitions definitions) {
        Map<Set<Input>,InputUsageInfo> inputInfo = getInputInfo(profile.gestures, definitions);
        this.states = generateStates(profile, inputInfo);
        this.arcs = generateTransitions(profile.schemaVersion, this.states, inputInfo);
    }

    /**
     * Returns the extra states for one button at the given tier. TIER_3 falls through to TIER_2,
     * so a double-click button gets both a pending state and a down state, while TIER_1 gets none.
     */
    private static List<State> generateSingleButtonStates(Profile profile, GestureTier maxTier, Input input) {
        List<State> states = new ArrayList<State>();
        State holdState;
        State doubleClickState;

        switch(maxTier) {
            case TIER_3:
                doubleClickState = new State(doubleClickPendingStateName(input.name));
                // The pending state's timer is the double-click window; if it times out, the
                // gesture resolves as a click.
                doubleClickState.addEntryAction(new StartTimerAction(profile.gestureProperties.doubleClick.durationMs.intValue()));
                // The haptic actions are added only when the profile supports haptics and a
                // double-click animation is configured. The double-click animation plays on
                // leaving the pending state.
                if(profile.supportsHapticFeedback() && profile.gestureProperties.doubleClick.feedback.hapticAnimation != null) {
                    doubleClickState.addEntryAction(ClearVibratorAnimationAction.getAction(profile));
                    doubleClickState.addExitAction(new AnimateVibratorAction(AnimationName.HAPTIC_DOUBLE_CLICK));
                }
                states.add(doubleClickState);
                // fall through
            case TIER_2:
                holdState = new State(buttonDownStateName(input.name));
                // The hold duration bounds the down state; if the timer expires first, the gesture
                // resolves as a hold.
                holdState.addEntryAction(new StartTimerAction(profile.gestureProperties.hold.durationMs.intValue()));
                if(profile.supportsHapticFeedback() && profile.gestureProperties.hold.feedback.hapticAnimation != null) {
                    holdState.addEntryAction(new AnimateVibratorAction(AnimationName.HAPTIC_HOLD));
                }
                states.add(holdState);
            // Tier 1 clicks fire directly on the NEUTRAL self-loop, so they need no state here.
            // TIER_2 also lands here after adding its state.
            case TIER_1:
                break;
            default:
                throw new Error("Unexpected button GestureType: " + maxTier.name());
        }

        return states;
    }

    /**
     * Returns the states for a two-button combination. The combined-down state exists only for
     * TIER_2. Each button's own down state is always created, because a combination is entered by
     * pressing one button and then the other.
     */
    private static List<State> generateDualButtonStates(Profile profile, GestureTier maxTier, Input[] inputs) {
        List<State> states = new ArrayList<State>();
        State squeezed;
        State button1Down;
        State button2Down;

        switch(maxTier) {
            case TIER_2:
                // The name depends on the order of the array taken from the input set. The
                // transition builders take that array from the same set, so they produce the same
                // name.
                squeezed = new State(dualButtonDownStateName(inputs[0].name, inputs[1].name));
                squeezed.addEntryAction(new StartTimerAction(profile.gestureProperties.hold.durationMs.intValue()));
                if(profile.supportsHapticFeedback() && profile.gestureProperties.hold.feedback.hapticAnimation != null) {
                    squeezed.addEntryAction(new AnimateVibratorAction(AnimationName.HAPTIC_HOLD));
                }
                states.add(squeezed);
                // fall through
            case TIER_1:
                break;
            default:
                throw new Error("Unexpected dual button GestureType: " + maxTier.name());
        }

        // A single-button entry for the same input can create a state with this same name.
        // generateStates keeps only the first state built under each name.
        button1Down = new State(buttonDownStateName(inputs[0].name));
        button1Down.addEntryAction(new StartTimerAction(profile.gestureProperties.hold.durationMs.intValue()));
        if(profile.supportsHapticFeedback() && profile.gestureProperties.hold.feedback.hapticAnimation != null) {
            button1Down.addEntryAction(new AnimateVibratorAction(AnimationName.HAPTIC_HOLD));
        }
        states.add(button1Down);

        button2Down = new State(buttonDownStateName(inputs[1].name));
        button2Down.addEntryAction(new StartTimerAction(profile.gestureProperties.hold.durationMs.intValue()));
        if(profile.supportsHapticFeedback() && profile.gestureProperties.hold.feedback.hapticAnimation != null) {
            button2Down.addEntryAction(new AnimateVibratorAction(AnimationName.HAPTIC_HOLD));
        }
        states.add(button2Down);

        return states;
    }

    /**
     * Builds NEUTRAL first, then adds each input set's states, skipping any name already present.
     * The result is the list the transition builders search by name.
     */
    private static List<State> generateStates(Profile profile, Map<Set<Input>,InputUsageInfo> inputInfo) {
        final List<State> EMPTY_STATE_LIST = new ArrayList<State>();
        List<State> states = new ArrayList<State>();

        State neutralState = new State(Constants.NEUTRAL_STATE_NAME, true);
        // Entering NEUTRAL cancels any running hold or double-click timer, so a stale timeout
        // cannot fire in the idle state. Gesture recognition is on only while in NEUTRAL.
        neutralState.addEntryAction(SimpleActions.CANCEL_TIMER);
        neutralState.addEntryAction(new SetGestureRecognitionStateAction(true));
        neutralState.addExitAction(new SetGestureRecognitionStateAction(false));
        // This haptic pair depends only on the hold animation being configured: it clears the
        // vibrator on entry and plays the hold animation when NEUTRAL is left.
        if(profile.supportsHapticFeedback() && profile.gestureProperties.hold.feedback.hapticAnimation != null) {
            neutralState.addEntryAction(ClearVibratorAnimationAction.getAction(profile));
            neutralState.addExitAction(new AnimateVibratorAction(AnimationName.HAPTIC_HOLD));
        }
        states.add(neutralState);

        // Input sets of one or two members are handled. A set of any other size stops construction
        // with an Error.
        for(Set<Input> inputSet : inputInfo.keySet()) {
            Input[] inputs = inputSet.toArray(new Input[0]);
            List<State> tempStates;

            if( inputs.length == 1) {
                switch(inputs[0].type) {
                    case BUTTON:
                    case BUTTON_EXT:
                        tempStates = generateSingleButtonStates(profile, inputInfo.get(inputSet).maxTier, inputs[0]);
                        break;
                    case SWITCH:
                        // For switch inputs states do not need to be created.
                        tempStates = EMPTY_STATE_LIST;
                        break;
                    default:
                        throw new Error("Unsupported input type: " + inputs[0].type.name());
                }
            } else if( inputs.length == 2) {
                if( inputs[0].isButton() && inputs[1].isButton()) {
                    tempStates = generateDualButtonStates(profile, inputInfo.get(inputSet).maxTier, inputs);
                } else {
                    throw new Error("Unsupported dual input gesture: " + inputs[0].type.name() + ", " + inputs[1].type.name());
                }
            } else {
                throw new Error("Gestures with more than 2 buttons unsupported");
            }

            // Deduplicate by name. For example, {A} at TIER_2 and {A,B} both build BTN_A_DOWN, and
            // the copy built first is kept with its entry actions.
            for(State s: tempStates) {
                if(GestureModel.getState(states, s.name) == null) {
                    states.add(s);
                }
            }
        }

        return states;
    }


    /**
     * Wires one button's transitions for its tier. States are looked up by name, so they must
     * already have been created by generateSingleButtonStates for the same tier.
     */
    private static List<Transition> generateSingleButtonTransitions(State neutralState, List<State> states, GestureTier maxTier, Input input) {
        List<Transition> transitions = new ArrayList<>();
        State buttonDownState;
        State doubleClickPendingState;

        switch(maxTier) {
            // Tier 3 flow: a press goes to the down state. A timeout there returns to NEUTRAL
            // (hold). A release goes to the pending state. From the pending state, a second press
            // (double click) or a timeout (click) returns to NEUTRAL.
            case TIER_3:
                buttonDownState = getState(states, buttonDownStateName(input.name));
                doubleClickPendingState = getState(states, doubleClickPendingStateName(input.name));
                transitions.add(new Transition(neutralState, buttonDownState, new InputEvent(input, true)));
                transitions.add(new Transition(buttonDownState, neutralState, TimerEvent.TIMEOUT_EVENT));
                transitions.add(new Transition(buttonDownState, doubleClickPendingState, new InputEvent(input, false)));
                transitions.add(new Transition(doubleClickPendingState, neutralState, new InputEvent(input, true)));
                transitions.add(new Transition(doubleClickPendingState, neutralState, TimerEvent.TIMEOUT_EVENT));
                break;
            // Tier 2 flow: a press goes to the down state. A release before the timeout is a
            // click, and a timeout is a hold; both return to NEUTRAL.
            case TIER_2:
                buttonDownState = getState(states, buttonDownStateName(input.name));
                transitions.add(new Transition(neutralState, buttonDownState, new InputEvent(input, true)));
                transitions.add(new Transition(buttonDownState, neutralState, new InputEvent(input, false)));
                transitions.add(new Transition(buttonDownState, neutralState, TimerEvent.TIMEOUT_EVENT));
                break;
            case TIER_1:
                // With no state needed, a press is a NEUTRAL self-loop that completes a click
                // immediately.
                transitions.add(new Transition(neutralState, neutralState, new InputEvent(input, true)));
                break;
            default:
                throw new Error("Invalid button GestureType: " + maxTier.name());
        }
        return transitions;
    }

    /**
     * Adds only the exits from each button's down state toward the combination. Entry into those
     * down states comes from the single-button transitions, which getInputInfo guarantees by
     * raising each member button to at least TIER_2.
     */
    private static List<Transition> generateDualButtonTransitions(State neutralState, List<State> states, GestureTier maxTier, Input[] buttons) {
        List<Transition> transitions = new ArrayList<>();
        State button1DownState = getState(states, buttonDownStateName(buttons[0].name));
        State button2DownState = getState(states, buttonDownStateName(buttons[1].name));

        switch(maxTier) {
            // With a combination hold configured, pressing the second button enters the
            // combined-down state. Releasing either button there is the combination click, and a
            // timeout is the combination hold.
            case TIER_2:
                State squeezedState = getState(states, dualButtonDownStateName(buttons[0].name, buttons[1].name));
                transitions.add(new Transition(button1DownState, squeezedState, new InputEvent(buttons[1], true)));
                transitions.add(new Transition(button2DownState, squeezedState, new InputEvent(buttons[0], true)));
                transitions.add(new Transition(squeezedState, neutralState, new InputEvent(buttons[0], false)));
                transitions.add(new Transition(squeezedState, neutralState, new InputEvent(buttons[1], false)));
                transitions.add(new Transition(squeezedState, neutralState, TimerEvent.TIMEOUT_EVENT));
                break;
            // With only a combination click, pressing the other button while one is down completes
            // the gesture straight back to NEUTRAL.
            case TIER_1:
                transitions.add(new Transition(button1DownState, neutralState, new InputEvent(buttons[1], true)));
                transitions.add(new Transition(button2DownState, neutralState, new InputEvent(buttons[0], true)));
                break;
            default:
                throw new Error("Invalid squeeze GestureTier received: " + maxTier.name());
        }

        return transitions;
    }

    /**
     * A switch reports named events, so each configured gesture name gets its own NEUTRAL
     * self-loop. When the schema version reports pre-slide-switch support, no switch transitions
     * are made.
     */
    private static List<Transition> generateSwitchTransitions(DeviceUiSchemaVersion schemaVersion, State neutralState, Input input, Map<String, GestureInfo> gesturesActions) {
        List<Transition> transitions = new ArrayList<>();
        if(!schemaVersion.isPreSlideSwitchSupport()) {
            for (String gestureName: gesturesActions.keySet()) {
                transitions.add(new Transition(neutralState, neutralState, new InputEvent(input, gestureName)));
            }
        }
        return transitions;
    }

    /**
     * Two passes over the same input grouping. The first builds every transition. The second
     * finds, for each gesture, the transition or transitions that complete it and attaches a
     * send-event action. Lookups in the second pass throw if the first pass did not create the
     * expected transition.
     */
    private static List<Transition> generateTransitions(DeviceUiSchemaVersion schemaVersion, List<State> states, Map<Set<Input>,InputUsageInfo> inputInfo) {
        List<Transition> transitions = new ArrayList<>();
        State neutralState = getState(states, Constants.NEUTRAL_STATE_NAME);

        for(Set<Input> inputSet: inputInfo.keySet()) {
            Input[] inputs = inputSet.toArray(new Input[0]);
            InputUsageInfo gestureInfo = inputInfo.get(inputSet);

            if( inputs.length == 1) {
                switch(inputs[0].type) {
                    case BUTTON:
                    case BUTTON_EXT:
                        transitions.addAll(generateSingleButtonTransitions(neutralState, states, gestureInfo.maxTier, inputs[0]));
                        break;
                    case SWITCH:
                        transitions.addAll(generateSwitchTransitions(schemaVersion, neutralState, inputs[0], gestureInfo.gestureActions));
                        break;
                    default:
                        throw new Error("Unsupported input type: " + inputs[0].type.name());
                }
            } else if( inputs.length == 2) {
                if( inputs[0].isButton() && inputs[1].isButton()) {
                    transitions.addAll(generateDualButtonTransitions(neutralState, states, gestureInfo.maxTier, inputs));
                } else {
                    throw new Error("Unsupported input combination: " + inputs[0].type.name() + ", " + inputs[1].type.name());
                }
            } else {
                throw new Error("Gestures with more than 2 buttons unsupported");
            }
        }

        // The helper is chosen by the input set's maxTier, because that decides which states
        // exist. The gesture's own tier then picks the transition. For example, a CLICK on a
        // TIER_3 button completes on the pending state's timeout, not on release.
        for(Set<Input> inputSet: inputInfo.keySet()) {
            Input[] inputs = inputSet.toArray(new Input[0]);
            InputUsageInfo usageInfo = inputInfo.get(inputSet);
            for(String gestureName: usageInfo.gestureActions.keySet()) {
                GestureInfo gesture = usageInfo.gestureActions.get(gestureName);
                Transition [] gestureTransitions;

                switch(usageInfo.maxTier) {
                    case TIER_3:
                        if( inputs.length == 1) {
                            gestureTransitions = getTier3Transitions(transitions, states, inputs[0], gesture.tier);
                        } else {
                            throw new Error("Tier 3 gestures do not support more that 1 input");
                        }
                        break;
                    case TIER_2:
                        if(inputs.length == 1) {
                            gestureTransitions = getTier2Transitions(states, transitions, inputs[0], gesture.tier);
                        } else if(inputs.length == 2) {
                            gestureTransitions = getTier2Transitions(states, transitions, inputs[0], inputs[1], gesture.tier);
                        } else {
                            throw new Error("Tier 2 gestures do not support more that 2 inputs");
                        }
                        break;
                    case TIER_1:
                        if(inputs.length == 1) {
                            gestureTransitions = getTier1Transitions(schemaVersion, states, transitions, inputs[0], gesture.tier, gestureName);
                        } else if (inputs.length == 2) {
                            gestureTransitions = getTier1Transitions(states, transitions, inputs[0], inputs[1], gesture.tier);
                        } else {
                            throw new Error("Tier 1 gestures do not support more that 2 inputs");
                        }
                        break;
                    default:
                        throw new Error("Unsupported gesture tier: " + usageInfo.maxTier.name());
                }

                // One gesture can complete on more than one transition, such as either release
                // ending a squeeze, and each of them gets its own send action.
                for(Transition t: gestureTransitions) {
                    t.addAction(getAction(gesture));
                }
            }
        }

        return transitions;
    }

    /**
     * Builds a new action per call, so every completing transition holds its own instance.
     */
    static private Action getAction(GestureInfo gesture) {
        return new SendEventAction(new GestureActionEvent(gesture.action, gesture.source));
    }

    /**
     * Tier-1-only inputs: a button click is the NEUTRAL press self-loop, and a switch gesture is
     * the NEUTRAL self-loop named by the gesture.
     */
    static private Transition[] getTier1Transitions(DeviceUiSchemaVersion schemaVersion, List<State> states, List<Transition> transitions, Input input, GestureTier tier, String gestureName) {
        State neutral = getState(states, Constants.NEUTRAL_STATE_NAME);

        if(input.isButton()) {
            if( tier != GestureTier.TIER_1) {
                throw new Error("Unexpected gesture tier for tier 1: " + tier.name());
            }

            return new Transition[] { getTransition( transitions, neutral, neutral, new InputEvent(input, true))};
        } else if(input.isSwitch()) {
            if(schemaVersion.isPreSlideSwitchSupport()) {
                // On schemas without slide-switch support no switch transitions exist, so an empty
                // array is returned and no action is attached.
                return new Transition[0];
            } else if( tier != GestureTier.TIER_1) {
                throw new Error("Unexpected gesture tier for tier 1: " + tier.name());
            } else {
                return new Transition[] { getTransition(transitions, neutral, neutral, new InputEvent(input, gestureName))};
            }
        } else {
            throw new Error("Unsupported input type for a tier 1 gesture: " + input.type.name());
        }
    }

    /**
     * For a tier-1 combination, the completing transitions are both cross-presses, one from each
     * button's down state back to NEUTRAL.
     */
    static private Transition[] getTier1Transitions(List<State> states, List<Transition> transitions, Input input1, Input input2, GestureTier tier) {
        Transition t1;
        Transition t2;

        if( input1.isButton() && input2.isButton()) {
            if( tier != GestureTier.TIER_1) {
                throw new Error("Unexpected gesture tier: " + tier.name());
            }
            State neutralState = getState(states, Constants.NEUTRAL_STATE_NAME);
            State button1DownState = getState(states, buttonDownStateName(input1.name));
            State button2DownState = getState(states, buttonDownStateName(input2.name));

            t1 = getTransition(transitions, button1DownState, neutralState, new InputEvent(input2, true));
            t2 = getTransition(transitions, button2DownState, neutralState, new InputEvent(input1, true));

            return new Transition[] { t1, t2 };
        } else {
            throw new Error("Unsupported input combination for tier 1 gesture: " + input1.type.name() + ", " + input2.type.name());
        }
    }

    /**
     * On a tier-2 button, a hold completes on the down state's timeout, and a click completes on
     * release from the down state.
     */
    static private Transition[] getTier2Transitions(List<State> states, List<Transition> transitions, Input input, GestureTier tier) {
        State neutral = getState(states, Constants.NEUTRAL_STATE_NAME);

        if(input.isButton()) {
            State from;
            Transition[] t=new Transition[1];
            switch(tier) {
                case TIER_2:
                    from = getState(states, buttonDownStateName(input.name));
                    t[0] = getTransition(transitions, from, neutral, TimerEvent.TIMEOUT_EVENT);
                    break;
                case TIER_1:
                    from = getState(states, buttonDownStateName(input.name));
                    t[0] = getTransition( transitions, from, neutral, new InputEvent(input, false));
                    break;
                default:
                    throw new Error("Unexpected gesture tier: " + tier.name());
            }
            return t;
        } else {
            throw new Error("Unsupported input type for tier 2 gesture: " + input.type.name());
        }
    }

    /**
     * On a squeeze with maxTier TIER_2, a combination hold completes on the combined-down timeout.
     * A combination click completes on releasing either button, so it returns two transitions.
     */
    static private Transition[] getTier2Transitions(List<State> states, List<Transition> transitions, Input input1, Input input2, GestureTier tier) {
        Transition t1;
        Transition t2;

        if( input1.isButton() && input2.isButton()) {
            State neutralState = getState(states, Constants.NEUTRAL_STATE_NAME);
            State squeezedState = getState(states, dualButtonDownStateName(input1.name, input2.name));

            switch(tier) {
                case TIER_2:
                    t1 = getTransition(transitions, squeezedState, neutralState, TimerEvent.TIMEOUT_EVENT);
                    return new Transition[] { t1 };
                case TIER_1:
                    t1 = getTransition(transitions, squeezedState, neutralState, new InputEvent(input1, false));
                    t2 = getTransition(transitions, squeezedState, neutralState, new InputEvent(input2, false));
                    return new Transition[] { t1, t2 };
                default:
                    throw new Error("Unexpected gesture tier: " + tier.name());
            }
        } else {
            throw new Error("Unsupported input combination for tier 2 gesture: " + input1.type.name() + ", " + input2.type.name());
        }
    }

    /**
     * On a tier-3 button: a double click completes on the second press in the pending state, a
     * hold on the down-state timeout, and a click on the pending-state timeout.
     */
    static private Transition[] getTier3Transitions(List<Transition> transitions, List<State> states, Input input, GestureTier tier) {
        State neutral = getState(states, Constants.NEUTRAL_STATE_NAME);

        if(input.isButton()) {
            State from;
            Transition[] t=new Transition[1];
            switch(tier) {
                case TIER_3:
                    from = getState(states, doubleClickPendingStateName(input.name));
                    t[0] = getTransition(transitions, from, neutral, new InputEvent(input, true));
                    break;
                case TIER_2:
                    from = getState(states, buttonDownStateName(input.name));
                    t[0] = getTransition(transitions, from, neutral, TimerEvent.TIMEOUT_EVENT);
                    break;
                case TIER_1:
                    from = getState(states, doubleClickPendingStateName(input.name));
                    t[0] = getTransition( transitions, from, neutral, TimerEvent.TIMEOUT_EVENT);
                    break;
                default:
                    throw new Error("Unexpected gesture tier: " + tier.name());
            }
            return t;
        } else {
            throw new Error("Unsupported input type for tier 3 gesture: " + input.type.name());
        }
    }

    /**
     * Finds an already built transition by its source and target state names and its event; it
     * does not create one. A null state, such as a failed getState lookup, is rejected before the
     * search.
     */
    static private Transition getTransition(List<Transition> transitions, State from, State to, Event event) {
        if(from == null) {
            throw new IllegalArgumentException("Transition 'from' state undefined.");
        }
        if(to == null) {
            throw new IllegalArgumentException("Transition 'to' state undefined.");
        }

        JsonElement jsonEvent;

        // Input events are compared by their full JSON form, so the input and its pressed flag or
        // gesture name all take part in the match. Other events are compared by their name alone.
        if( event instanceof InputEvent ) {
            jsonEvent = Utils.GSON.toJsonTree(event);
        } else {
            jsonEvent = Utils.GSON.toJsonTree(event.name());
        }

        // A linear scan that returns the first match. Duplicate transitions would leave the later
        // ones without an action.
        for(Transition transition: transitions) {
            boolean eventsMatch = jsonEvent.equals(transition.event);

            if(transition.state.equals(from.name) && transition.nextState.equals(to.name) && eventsMatch) {
                return transition;
            }
        }

        // A missing transition means the first pass and the tier helpers disagree, and
        // construction stops with an Error.
        throw new Error("Transition { " + from.name + " => " + to.name + " [" + event.name() + "] }" + " not found");
    }

    /**
     * Groups gestures by the set of inputs they use and computes each set's tier. For example,
     * CLICK on A plus HOLD on A+B gives {A,B} at TIER_2 and raises {A} from TIER_1 to TIER_2. {B}
     * is created at TIER_2 with no actions.
     */
    static private Map<Set<Input>,InputUsageInfo> getInputInfo(List<Gesture> gestures, DeviceDefinitions definitions) {
        Set<Input> inputSet;
        Map<Set<Input>,InputUsageInfo> inputInfo = new HashMap<Set<Input>,InputUsageInfo>();

        for(Gesture gesture: gestures) {
            inputSet = inputsToSet(gesture.inputs, definitions);

            // The first gesture on a new input set starts it at TIER_1; addAction then raises the
            // tier as needed.
            if( !inputInfo.containsKey(inputSet)) {
                // Create mapping between the set of used inputs and the gesture type
                inputInfo.put(inputSet, new InputUsageInfo(GestureTier.TIER_1));
            }

            inputInfo.get(inputSet).addAction(gesture.type, gesture.action, gesture.source);

            // If this is a combination gesture then every button of the combination
            // must support at least a tier 2 gesture.
            if( inputSet.size() > 1) {
                // Each member button needs a down state and press/release transitions, which only
                // TIER_2 or higher produces, so that a combination can be entered.
                for( Input input: inputSet) {
                    // A member added only here carries no gesture actions, so its down state
                    // exists purely for reaching the combination.
                    Set<Input> singleInputSet = new HashSet<Input>(Arrays.asList(input));
                    if( !inputInfo.containsKey(singleInputSet)) {
                        inputInfo.put(singleInputSet, new InputUsageInfo(GestureTier.TIER_2));
                    } else if( inputInfo.get(singleInputSet).maxTier.ordinal() < GestureTier.TIER_2.ordinal()) {
                        // at this point we know the tier needs increased to a minimum of TIER_2
                        inputInfo.get(singleInputSet).maxTier = GestureTier.TIER_2;
                    }
                }
            }
        }

        return inputInfo;
    }

    /**
     * Returns null when no state has the name. Callers pass the result to getTransition, which
     * rejects null.
     */
    static private State getState(List<State> states, String stateName) {
        for(State state: states) {
            if(state.name.equals(stateName)) {
                return state;
            }
        }
        return null;
    }

    /**
     * Duplicate input names collapse into one element, so a gesture listing the same input twice
     * is treated as a single-input gesture.
     */
    static private Set<Input> inputsToSet(String[] inputNames, DeviceDefinitions definitions) {
        Set<Input> inputSet = new HashSet<Input>();

        for(String inputName: inputNames) {
            inputSet.add(definitions.getInput(inputName));
        }

        return inputSet;
    }

    /**
     * The state name follows the order of the two arguments, so every caller must pass them in the
     * same order for lookups to match.
     */
    private static String dualButtonDownStateName(String button1, String button2) {
        return "BTNS_" + button1 + "_" + button2 + "_DOWN";
    }

    private static String doubleClickPendingStateName(String button) {
        return "BTN_" + button + "_DOUBLE_CLICK_PENDING";
    }

    private static String buttonDownStateName(String button) {
        return "BTN_" + button + "_DOWN";
    }

}
