/*
 * Describes a device's UI hardware: named inputs (buttons, level inputs and switches with
 * per-position polarity), outputs (LEDs, audio, vibrator), UI modes with an output layer, and
 * named LED groups that list output names. A definition is built in one of two ways. The package
 * constructor builds it in code, sending each DeviceUiLayout to its own setup method. Otherwise
 * fromFile parses a JSON object keyed by layout name, and fromMap picks one entry and rebuilds it
 * with the caller's schema version. Callers then resolve inputs by name through getInput.
 */
package com.albenex.pss.uifsm;

import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.uifsm.definitions.UiSchemaVersion;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceDefinitions {
    /**
     * One input; position values repeat across types (A and USB_BUTTON are both 0 in the built-in
     * layouts), so name, not position, identifies an input, which is what getInput relies on.
     */
    public static class Input {
        public enum InputType { BUTTON, BUTTON_EXT, LEVEL, SWITCH }
        public enum SwitchPosition { OPENED, CLOSED }

        public String name;
        public InputType type;
        public Integer position;
        /**
         * Set only by the switch constructor; maps a switch position name to whether that position
         * reads as OPENED or CLOSED, e.g. SLIDE_DOWN to OPENED for the VB400 slide. It stays null
         * for other input types.
         */
        public Map<String, SwitchPosition> polarity;

        public Input() {}
        public Input(String name, InputType type, Integer position) {
            this.name = name;
            this.type = type;
            this.position = position;
        }
        /**
         * Always produces a SWITCH input; the polarity map is stored by reference, not copied.
         */
        public Input(String name, Integer position, Map<String, SwitchPosition> switchPolarity) {
            this.name = name;
            this.type = InputType.SWITCH;
            this.position = position;
            this.polarity = switchPolarity;
        }

        /**
         * BUTTON_EXT also counts as a button, so anything gated on isButton covers USB_BUTTON as
         * well.
         */
        public boolean isButton() {
            return type == InputType.BUTTON || type == InputType.BUTTON_EXT;
        }

        public boolean isSwitch() {
            return type == InputType.SWITCH;
        }

        public boolean isLevel() {
            return type == InputType.LEVEL;
        }

        @Override
        public int hashCode() {
            int result = (name != null ? name.hashCode() : 0);
            result = 31 * result + (type != null ? type.ordinal() : 0);
            result = 31 * result + (position != null ? position.hashCode() : 0);
            return result;
        }
    }
    public static class Output {
        public enum OutputType { LED, AUDIO, VIBRATOR }

        public String name;
        public OutputType type;
        public Integer position;

        public Output() {}
        public Output(String name, OutputType type, Integer position) {
            this.name = name;
            this.type = type;
            this.position = position;
        }
    }
    public static class Mode {
        public String name;
        /**
         * Layer index the mode drives outputs on; the built-in layouts give NORMAL 0 and
         * OUTPUT_DISABLED 1.
         */
        public Integer outputLayer;

        public Mode() {}

        public Mode(String name, Integer outputLayer) {
            this.name = name;
            this.outputLayer = outputLayer;
        }
    }
    public static class LedGroup {
        public String name;
        /**
         * Output names, not positions; each should match an Output.name in the same definition,
         * e.g. TOP_LEDS_RGB lists RED1, GREEN1 and BLUE1.
         */
        public List<String> leds;

        public LedGroup() {}

        public LedGroup(String name, List<String> leds) {
            this.name = name;
            this.leds = leds;
        }
    }

    public UiSchemaVersion schemaVersion;
    /**
     * Set to 32 by every setup method and by the list constructor; the V200/V500 branch and the
     * no-arg constructor leave it at 0.
     */
    public int maxExternalEvents;

    public List<Input> inputs;
    public List<Output> outputs;
    public List<Mode> modes;
    public List<LedGroup> ledGroups;

    /**
     * Leaves every field at its default so it can be filled field by field, as Gson does for the
     * entries read in fromFile.
     */
    protected DeviceDefinitions() {}

    DeviceDefinitions(DeviceUiSchemaVersion version, DeviceUiLayout layout) {
        // V200 and V500 get empty input, output and mode lists and no LED groups; a layout with no
        // case here leaves every field null, including schemaVersion.
        switch (layout) {
            case V200:
            case V500:
                this.schemaVersion = version.version;
                this.inputs = new ArrayList<>();
                this.outputs = new ArrayList<>();
                this.modes = new ArrayList<>();
                this.ledGroups = null;
                break;
            case VB300:
                setupVB300Definitions(version);
                break;
            case VB400:
                setupVB400Definitions(version);
                break;
            case XX00:
                setupXX00Definitions(version);
                break;
            default:
                break;
        }
    }

    DeviceDefinitions(UiSchemaVersion version, List<Input> inputs, List<Output> outputs, List<Mode> modes, List<LedGroup> ledGroups) {
        this.schemaVersion = version;
        // Fixed at 32, so a definition rebuilt by fromMap drops any maxExternalEvents value its
        // JSON entry carried.
        this.maxExternalEvents = 32;
        this.inputs = inputs;
        this.outputs = outputs;
        this.modes = modes;
        this.ledGroups = ledGroups;
    }

    /**
     * Linear scan returning the first input whose name equals the argument exactly. A miss throws
     * Error rather than an Exception, so catch (Exception) blocks do not intercept it.
     */
    Input getInput(String inputName) {
        for (Input input : this.inputs) {
            if (input.name.equals(inputName)) {
                return input;
            }
        }
        throw new Error("No input with name: " + inputName);
    }

    /**
     * VB300: four buttons plus the external USB button, seven LEDs at positions 0 to 6, two modes,
     * and ledGroups left null.
     */
    private void setupVB300Definitions(DeviceUiSchemaVersion version) {
        this.schemaVersion = version.version;
        this.maxExternalEvents = 32;
        
        this.inputs = new ArrayList<>();
        this.inputs.add(new Input("A", Input.InputType.BUTTON, 0));
        this.inputs.add(new Input("B", Input.InputType.BUTTON, 1));
        this.inputs.add(new Input("C", Input.InputType.BUTTON, 2));
        this.inputs.add(new Input("FRONT", Input.InputType.BUTTON, 3));
        this.inputs.add(new Input("USB_BUTTON", Input.InputType.BUTTON_EXT, 0));

        this.outputs = new ArrayList<>();
        this.outputs.add(new Output("NETWORK", Output.OutputType.LED, 0));
        this.outputs.add(new Output("RECORD", Output.OutputType.LED, 1));
        this.outputs.add(new Output("READY", Output.OutputType.LED, 2));
        this.outputs.add(new Output("ATTENTION", Output.OutputType.LED, 3));
        this.outputs.add(new Output("DOCKED_ATTENTION", Output.OutputType.LED, 4));
        this.outputs.add(new Output("CHARGE", Output.OutputType.LED, 5));
        this.outputs.add(new Output("FRONT_RIGHT", Output.OutputType.LED, 6));

        this.modes = new ArrayList<>();
        this.modes.add(new Mode("NORMAL", 0));
        this.modes.add(new Mode("OUTPUT_DISABLED", 1));
    }

    private void setupVB400Definitions(DeviceUiSchemaVersion version) {
        this.schemaVersion = version.version;
        this.maxExternalEvents = 32;

        // Slide polarity: SLIDE_DOWN reads OPENED and SLIDE_UP reads CLOSED; this same map
        // instance becomes the SLIDE input's polarity.
        Map<String,Input.SwitchPosition> switchPolarity = new HashMap<>();
        switchPolarity.put("SLIDE_DOWN", Input.SwitchPosition.OPENED);
        switchPolarity.put("SLIDE_UP", Input.SwitchPosition.CLOSED);
        
        this.inputs = new ArrayList<>();
        // Buttons and the slide switch
        this.inputs.add(new Input("A", Input.InputType.BUTTON, 0));
        this.inputs.add(new Input("B", Input.InputType.BUTTON, 1));
        this.inputs.add(new Input("C", Input.InputType.BUTTON, 2));
        this.inputs.add(new Input("FRONT", Input.InputType.BUTTON, 3));
        this.inputs.add(new Input("USB_BUTTON", Input.InputType.BUTTON_EXT, 0));
        this.inputs.add(new Input("SLIDE", 0, switchPolarity));


        this.outputs = new ArrayList<>();
        this.outputs.add(new Output("RED1", Output.OutputType.LED, 0));
        this.outputs.add(new Output("GREEN1", Output.OutputType.LED, 1));
        this.outputs.add(new Output("BLUE1", Output.OutputType.LED, 2));
        this.outputs.add(new Output("RED2", Output.OutputType.LED, 3));
        this.outputs.add(new Output("GREEN2", Output.OutputType.LED, 4));
        this.outputs.add(new Output("BLUE2", Output.OutputType.LED, 5));
        this.outputs.add(new Output("RED3", Output.OutputType.LED, 6));
        this.outputs.add(new Output("GREEN3", Output.OutputType.LED, 7));
        this.outputs.add(new Output("BLUE3", Output.OutputType.LED, 8));

        // Each group names one red, one green and one blue output, so the three groups together
        // cover all nine LEDs.
        this.ledGroups = new ArrayList<>();
        this.ledGroups.add(new LedGroup("TOP_LEDS_RGB", Arrays.asList("RED1", "GREEN1", "BLUE1")));
        this.ledGroups.add(new LedGroup("MIDDLE_LEDS_RGB", Arrays.asList("RED2", "GREEN2", "BLUE2")));
        this.ledGroups.add(new LedGroup("BOTTOM_LEDS_RGB", Arrays.asList("RED3", "GREEN3", "BLUE3")));

        this.modes = new ArrayList<>();
        this.modes.add(new Mode("NORMAL", 0));
        this.modes.add(new Mode("OUTPUT_DISABLED", 1));
    }

    /**
     * XX00 has no inputs, a single STATUS LED, and an ALL group containing just that LED.
     */
    private void setupXX00Definitions(DeviceUiSchemaVersion version) {
        this.schemaVersion = version.version;
        this.maxExternalEvents = 32;

        this.inputs = new ArrayList<>();

        this.outputs = new ArrayList<>();
        this.outputs.add(new Output("STATUS", Output.OutputType.LED, 0));

        this.ledGroups = new ArrayList<>();
        this.ledGroups.add(new LedGroup("ALL", Arrays.asList("STATUS")));

        this.modes = new ArrayList<>();
        this.modes.add(new Mode("NORMAL", 0));
        this.modes.add(new Mode("OUTPUT_DISABLED", 1));
    }

    static DeviceDefinitions fromFile(DeviceUiSchemaVersion schemaVersion, DeviceUiLayout layout, File file) {
        return fromMap(schemaVersion, layout, fromFile(file));
    }

    /**
     * The entry is found by the enum constant's name, e.g. layout VB400 needs the key "VB400"; a
     * missing key or an entry with null modes throws. The result takes its schema version from the
     * argument rather than the file, and it shares the entry's lists instead of copying them.
     */
    static DeviceDefinitions fromMap(DeviceUiSchemaVersion schemaVersion, DeviceUiLayout layout, Map<String, DeviceDefinitions> definitions) {
        DeviceDefinitions definition = definitions.get(layout.name());
        if (definition == null) {
            throw new RuntimeException("No definitions defined for layout: " + layout.name());
        }

        if (definition.modes == null) {
            throw new RuntimeException("definitions.modes empty");
        }

        return new DeviceDefinitions(schemaVersion.version, definition.inputs, definition.outputs, definition.modes, definition.ledGroups);
    }

    static Map<String, DeviceDefinitions> fromFile(File file) {
        // Pretty printing only shapes serialized output, so it has no effect on this parse.
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The TypeToken carries the full generic type so Gson builds DeviceDefinitions values
        // instead of plain nested maps.
        Type mapType = new TypeToken<Map<String, DeviceDefinitions>>(){}.getType();
        BufferedReader reader;
        try {
            reader = new BufferedReader(new FileReader(file));
        } catch (FileNotFoundException e) {
            // Only the message is passed on; the FileNotFoundException itself is not attached as a
            // cause.
            throw new RuntimeException(e.getMessage());
        }

        return gson.fromJson(reader, mapType);
    }
}
