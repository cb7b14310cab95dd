/*
 * Builds a fixed peripheral UI description from a copy of the profile forced to the XX00 layout.
 * It holds the device definitions, up to three operational models, the animations the library
 * returns for those models, and the de-duplicated UI events of those models; toneSequences starts
 * empty. The constructor order matters, because animations and events are both derived from the
 * model list built before them.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.Xx00OperationalModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class PeripheralUiModel {

    public DeviceDefinitions definitions;
    public List<UiDefinedEvent> events;
    public List<Animation> animations;
    public List<ToneSequence> toneSequences;
    public List<OperationalModel> operationalModels;

    protected PeripheralUiModel() {
    }

    public PeripheralUiModel(Profile profile) {
        //UVC profile always uses the XX00 layout
        Profile uvcProfile = new Profile(profile);
        // The layout is set on the new copy, so the caller's profile object keeps its own layout
        // field.
        uvcProfile.layout = DeviceUiLayout.XX00;

        // The animation library is built from the XX00 copy, not from the caller's profile.
        AnimationLibrary animationLibrary = new AnimationLibrary(uvcProfile);

        definitions = new DeviceDefinitions(uvcProfile.schemaVersion, uvcProfile.layout);
        toneSequences = new ArrayList<>();
        // Built before animations and events, which both read it.
        operationalModels = getOperationalModels(uvcProfile);
        animations = animationLibrary.getAnimations(null, operationalModels);
        events = getEvents(operationalModels);
    }

    /**
     * Requests INITIAL_SETUP, RECORDING and HUSH_MODE in that order. Any that resolve to null,
     * whether unknown or failed to build, are dropped, so the list holds zero to three models.
     */
    private static List<OperationalModel> getOperationalModels(Profile profile) {
        OperationalModelLibrary library = new OperationalModelLibrary(profile);
        List<OperationalModel> operationalModels = new ArrayList<>();
        operationalModels.add(library.getConfiguredModel(Xx00OperationalModel.INITIAL_SETUP));
        operationalModels.add(library.getConfiguredModel(Xx00OperationalModel.RECORDING));
        operationalModels.add(library.getConfiguredModel(Xx00OperationalModel.HUSH_MODE));
        operationalModels.removeIf(Objects::isNull);
        return operationalModels;
    }
    
    /**
     * Merges each model's events in model order, skipping any already present by equals, so the
     * first occurrence wins. Each model is passed a fresh empty list.
     */
    private static List<UiDefinedEvent> getEvents(List<OperationalModel> opModels) {
        List<UiDefinedEvent> events = new ArrayList<>();
        for (OperationalModel model : opModels) {
            List<UiDefinedEvent> newEvents = model.getUiDefinedEvents(new ArrayList<>());
            for (UiDefinedEvent e : newEvents) {
                if (!events.contains(e)) {
                    events.add(e);
                }
            }
        }
        return events;
    }
}
