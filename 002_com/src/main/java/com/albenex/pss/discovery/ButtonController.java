/*
 * Finds a supported button input device under /sys/class/input when constructed. Then, in run, it
 * reads raw key events from the matching /dev/input node and passes presses and releases to the
 * listeners. If nothing matches, sysRoot stays null, isAvailable reports false and run returns at
 * once. Each event is decoded by KeyboardEvent and turned into a Button by the detected
 * KeyboardType, because the two supported devices report different key codes. Listeners are called
 * on the thread running run, in the order they were added.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.util.FileInputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Used for reading the state of buttons connected to the device.
 * <br></br>
 * Looks through /sys/class/input for an event device whose driver name matches
 * one of the supported keyboard types, then repeatedly reads raw input events
 * from the matching /dev/input/eventN device and notifies the registered listeners
 * of button presses and releases.
 */
public class ButtonController implements Runnable {

    private static final Logger LOG =  Log.makeLog();

    private static final int KEY_ENTER = 28;

    private static final int BTN_1 = 0x101;
    private static final int BTN_2 = 0x102;

    private File sysRoot;
    private KeyboardType keyboardType;
    
    /**
     * Each constant pairs the driver name read from device/name with its own mapping from key code
     * to Button; any code it does not list maps to UNKNOWN.
     */
    private enum KeyboardType {

        DC_200("gpio-keys-polled") {
            @Override
            public Button buttonForCode(int code) {
                switch(code) {
                    case BTN_1:
                        return Button.FUNCTION;
                        
                    case BTN_2:
                        return Button.RESET;
                    
                    default:
                        return Button.UNKNOWN;
                }
            }
        },
        
        DC_100("1c22800.lradc") {
            @Override
            public Button buttonForCode(int code) {
                switch(code) {
                    case KEY_ENTER:
                        return Button.RESET;
                    
                    default:
                        return Button.UNKNOWN;
                }
            }
        };
        
        
        public final String driver;
        
        KeyboardType(String driver) {
            this.driver = driver;
        }
        
        public abstract Button buttonForCode(int code);
    }

    public enum Button {
        FUNCTION,
        RESET,
        UNKNOWN
    }

    public interface ButtonListener {
        public void buttonPressed(Button button);
        public void buttonReleased(Button button);
    }

    private List<ButtonListener> listeners = new ArrayList<ButtonController.ButtonListener>();

    public ButtonController() {
        detectSupportedKeyboard();
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Goes though /sys/class/input devices looking for event devices whose 
     * driver names match one of the KeyboardType drivers. Sets up internal field 
     * keyboardType if a acceptable device is found, otherwise posts an error
     * and continues with quiet oblivion
     */
    private void detectSupportedKeyboard() {
        
        File sysClassInput = new File("/sys/class/input");
        if (!sysClassInput.exists() || !sysClassInput.isDirectory()) {
            LOG.error("Could not find input devices directory("+sysClassInput+")");
            return;
        }
        
        // Entries are checked in the order listFiles returns them, and the first event directory
        // with a supported driver wins; keyboardType is overwritten by each entry checked, so it
        // ends null when none matched.
        for (File sysClassInputEntry : sysClassInput.listFiles()) {
            if (sysClassInputEntry.isDirectory() && sysClassInputEntry.getName().startsWith("event")) {
                keyboardType = checkSupportedInputDriver(sysClassInputEntry);
                if (keyboardType != null) {
                    LOG.info("Detected "+keyboardType+" keyboard at "+sysClassInputEntry+", driver "+keyboardType.driver);
                    sysRoot = sysClassInputEntry;
                    return;
                }
            }
        }
        LOG.error("Failed to locate a supported keyboard device");
    }

    /**
     * Checks @param sysClassInputEvent againt all known drivers for DC devices
     * 
     * @param sysClassInputEvent full path to event (e.g. /sys/class/input/event1)
     * @return KeyboardType of the @param supplied event, otherwise null
     */
    private KeyboardType checkSupportedInputDriver(File sysClassInputEvent) {
        // Types are tried in declaration order, DC_200 before DC_100, and the name file is read
        // again for each one.
        for (KeyboardType type : KeyboardType.values()) {
            if (isKeyboardDriver(sysClassInputEvent, type.driver)) {
                return type;
            }
        }
        return null;
    }
    
    private boolean isKeyboardDriver(File sysClassInputEvent, String name) {
        // For /sys/class/input/event1 this reads /sys/class/input/event1/device/name, whose first
        // line must equal the driver name exactly.
        File nameFile = new File(sysClassInputEvent.getAbsolutePath()+"/device/name");

        if (!nameFile.exists()) {
            LOG.error("Cannot find name file for device ("+nameFile.getAbsolutePath()+")");
            return false;
        }
        
        try (BufferedReader reader = new BufferedReader(new FileReader(nameFile))) {
            
            // A reader that reports it is not ready is handled like a read failure, and the driver
            // does not match.
            if (!reader.ready()) {
                throw new IOException();
            }

            return name.equals(reader.readLine());
            
        } catch (IOException e) {
            LOG.error("Failed to read input device driver name ("+sysClassInputEvent.getName()+")");
            return false;
        }
    }
    
    private void buttonPressed(Button button) {
        for (ButtonListener listener : listeners) {
            listener.buttonPressed(button);
        }
    }

    private void buttonReleased(Button button) {
        for (ButtonListener listener : listeners) {
            listener.buttonReleased(button);
        }
    }

    @Override
    public void run() {
        if (!isAvailable()) {
            return;
        }

        // The device node has the same name as the sysfs entry, so event1 under /sys/class/input
        // is read as /dev/input/event1.
        File device = new File("/dev/input",sysRoot.getName());
        LOG.info("Using path: "+device);

        while(true) {
            // Each pass opens the device again and reads one record of RAW_EVENT_LEN bytes; each
            // of the three caught failures is logged and the loop, which has no exit, goes on to
            // the next pass.
            try (FileInputStream in = new FileInputStream(device);) {
                
                byte[] eventBytes = new byte[KeyboardEvent.RAW_EVENT_LEN];
                in.read(eventBytes, 0, KeyboardEvent.RAW_EVENT_LEN);

                KeyboardEvent event = new KeyboardEvent(eventBytes);

                LOG.debug(event);
                
                // The code is mapped before the event type is checked, and REPEATED falls to the
                // no-op default, so repeats reach no listener.
                Button button = keyboardType.buttonForCode(event.code);
                switch (event.eventType) {
                    case PRESSED:
                        buttonPressed(button);
                        break;
                    case RELEASED:
                        buttonReleased(button);
                        break;
                    default:
                        // no-op
                }
                
            } catch (IllegalArgumentException e) {
                // Records whose type is not EV_KEY end up here and are skipped.
                LOG.warn("Failed to parse input event", e);
            } catch (FileNotFoundException e) {
                LOG.error("Failed to open keyboard input file ("+device+")", e);
            } catch (IOException e) {
                LOG.warn("IO error attempting to read input event", e);
            }
        }
    }

    /**
     * Parses a raw little-endian input event record read from an event device:
     * a timeval, followed by the event type, key code and value.
     */
    protected static class KeyboardEvent {
        
        /**
         * Maps the event's 32-bit value to a key state; get returns RELEASED for any value not
         * listed, such as 3.
         */
        protected enum KeyEventType {
            RELEASED(0),
            PRESSED(1),
            REPEATED(2);
            
            private int value;
            
            private KeyEventType(int value) {
                this.value = value;
            }
            
            public static KeyEventType get(int value) {
                for (KeyEventType ket : KeyEventType.values()) {
                    if (ket.value == value) {
                        return ket;
                    }
                }
                return RELEASED;
            }
        }

        /**
         * 16 bytes are the 8-byte timeval plus a 2-byte type, a 2-byte code and a 4-byte value.
         */
        private static final int RAW_EVENT_LEN = 16;
        private static final int STRUCT_TIMEVAL_LEN = 8;
        private static final int TYPE_EV_KEY = 0x1;

        public int code;
        public KeyEventType eventType;

        public KeyboardEvent(byte[] bytes) throws IOException {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            dis.skip(STRUCT_TIMEVAL_LEN);
            // DataInputStream reads big-endian, so the little-endian fields are byte-swapped: type
            // bytes 01 00 read as 0x0100 and reverse to 1, which is TYPE_EV_KEY.
            int type = Short.reverseBytes((short)dis.readUnsignedShort());
            if (type != TYPE_EV_KEY) {
                throw new IllegalArgumentException("Invalid keyboard event type (read "+type+")");
            }
            // Code bytes 1C 00 give 0x1C00, reversed to 28, which DC_100 maps to RESET; bytes 01
            // 01 give 0x101, BTN_1, which DC_200 maps to FUNCTION.
            code = Short.reverseBytes((short)dis.readUnsignedShort());
            // Value bytes 01 00 00 00 read as 0x01000000 and reverse to 1, which is PRESSED.
            int eventTypeCode = Integer.reverseBytes(dis.readInt());
            eventType = KeyEventType.get(eventTypeCode);
        }

        @Override
        public String toString() {
            return "Keyboard Event: "+eventType+" code "+code;
        }
    }

    /**
     * Is a supported/compatible keyboard device available
     * 
     * @return true if compatible keyboard is available
     */
    public boolean isAvailable() {
        // Depends only on detection in the constructor; the device is not checked again.
        return sysRoot != null;
    }
}
