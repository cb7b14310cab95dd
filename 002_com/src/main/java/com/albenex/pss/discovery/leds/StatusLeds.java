/*
 * Drives the device's status LEDs by choosing, at construction, the first hardware set whose LEDs
 * are all present, falling back to logging dummy LEDs, and then writing each LED's on/off state on
 * every tick. Each LED owns an LedAnimation built from a pattern; tick() advances it one step and
 * writes the result to a sysfs file or to the log. Callers change patterns by LED type through
 * setPattern() and must call tick() regularly to make anything visible. Write failures are counted
 * rather than logged one by one, and a scheduled task reports the count every
 * LOG_FAILURE_RATE_MINS minutes.
 */
package com.albenex.pss.discovery.leds;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.leds.LedAnimation.LedPattern;
import com.albenex.pss.discovery.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class StatusLeds {

    private static Logger LOG = Log.makeLog();

    private static final long LOG_FAILURE_RATE_MINS = 15;

    protected enum LedType { solo, power, system, comms }

    /**
     * solo and power LEDs start lit and system and comms LEDs start dark, so a single-LED board
     * shows steady on until a pattern is set.
     */
    private static LedPattern defaultForType(LedType type) {
        switch (type) {
            case solo:
            case power:
                return LedPattern.on;
            default:
                return LedPattern.off;
        }
    }

    private static abstract class AbstractLed {

        abstract public boolean isPresent();
        abstract public void doSet(boolean on) throws IOException;

        private LedType type;
        private LedAnimation animation;

        /**
         * The starting animation comes from the type, so every LED has a pattern before the first
         * tick.
         */
        public AbstractLed(LedType type) {
            this.type = type;
            this.animation = new LedAnimation(defaultForType(type));
        }

        @SuppressWarnings("unused")
		public void initialise() throws IOException { }
        @SuppressWarnings("unused")
		public void cleanup() throws IOException {}

        public LedType getType() {
            return type;
        }

        /**
         * The animation is rebuilt only when the pattern actually changes, so calling this
         * repeatedly with the same pattern keeps the existing animation object instead of
         * replacing it on every call.
         */
        public void setPattern(LedPattern pattern) {
            if (pattern != animation.getPattern()) {
                this.animation = new LedAnimation(pattern);
            }
        }

        /**
         * Each call takes one step of the animation and writes it, so the blink rate depends
         * entirely on how often the owner calls tick().
         */
        public void tick() throws IOException {
            doSet(animation.next());
        }
    }

    private static class Led extends AbstractLed {

        private File brightness;

        public Led(String name, LedType type) {
            super(type);
            // Writing "1" or "0" to the kernel LED class brightness file switches the LED on or
            // off.
            this.brightness = new File("/sys/class/leds/" + name + "/brightness");
        }

        @Override
        public boolean isPresent() {
            return this.brightness.exists();
        }

        @Override
        public void doSet(boolean on) throws IOException {
            FileUtil.writeFile(brightness, on ? "1" : "0");
        }

        @Override
        public String toString() {
            return brightness.toString();
        }
    }

    private static class GpioLed extends AbstractLed {

        private static final File EXPORT = new File("/sys/class/gpio/export");
        private static final File UNEXPORT = new File("/sys/class/gpio/unexport");

        private int gpio;

        private File direction;
        private File value;

        private boolean exported;

        public GpioLed(int gpio, String name, LedType type) {
            super(type);
            this.gpio = gpio;
            this.direction = new File("/sys/class/gpio/" + name + "/direction");
            this.value = new File("/sys/class/gpio/" + name + "/value");
        }

        /**
         * Checking presence has a side effect: when the pin turns out to be usable it stays
         * exported, and the exported flag records that for cleanup().
         */
        @Override
        public boolean isPresent() {
            // The value file only appears once the pin is exported, so export it to look.
            if (!this.value.exists() && EXPORT.exists()) {
                try {
                    export();
                } catch (IOException e) {
                    return false;
                }
                // Export reported success but no value file appeared, so the pin is released again
                // before saying it is absent.
                if (!this.value.exists()) {
                    try {
                        cleanup();
                    } catch (IOException e) {
                        LOG.warn("GPIO " + gpio + " unexport failed");
                    }
                    return false;
                }
            }
            return this.value.exists();
        }

        @Override
        public void initialise() throws IOException {
            // Export has to come first because the direction file only exists once the pin is
            // exported, and the pin must be an output before doSet() writes values.
            export();
            FileUtil.writeFile(direction, "out");
        }

        private void export() throws IOException {
            // The flag makes export idempotent, so the call in initialise() after a successful
            // isPresent() does nothing.
            if (exported)
                return;
            try {
                FileUtil.writeFile(EXPORT, gpio + "");
                exported = true;
            } catch (IOException e) {
                // One retry is made after unexporting, which covers a pin left exported earlier;
                // if the retry fails its IOException reaches the caller.
                LOG.warn("Initial GPIO " + gpio + " export failed, attempting to unexport and retry");
                FileUtil.writeFile(UNEXPORT, gpio + "");
                FileUtil.writeFile(EXPORT, gpio + "");
                exported = true;
            }
            LOG.info("GPIO " + gpio + " export succeeded");
        }

        @Override
        public void doSet(boolean on) throws IOException {
            FileUtil.writeFile(value, on ? "1" : "0");
        }

        @Override
        public void cleanup() throws IOException {
            // Only pins this instance exported are unexported.
            if (exported) {
                FileUtil.writeFile(UNEXPORT, gpio + "");
                exported = false;
            }
        }

        @Override
        public String toString() {
            return value.toString();
        }
    }

    private static class DummyLed extends AbstractLed {

        /**
         * Shared counter that numbers dummies in creation order, so the three in DUMMY_LEDS become
         * dummy_1, dummy_2 and dummy_3.
         */
        private static int INSTANCE = 0;
        private int instance;

        private DummyLed(LedType type) {
            super(type);
            this.instance = ++INSTANCE;
        }

        @Override
        public boolean isPresent() {
            return true;
        }

        @Override
        public void doSet(boolean on) throws IOException {
            // Logs the state instead of touching hardware, so every tick produces one log line per
            // dummy LED.
            LOG.info("Dummy LED " + instance + ": " + (on ? "on" : "off"));
        }

        @Override
        public String toString() {
            return "dummy_" + instance;
        }
    }

    private static final Led[] ALBENEX_E048_LEDS = new Led[] {
            new Led("icb:green:led1", LedType.power),
            new Led("icb:green:led2", LedType.system),
            new Led("icb:green:led3", LedType.comms)
    };

    private static final Led[] A20_OLINUXINO_MICRO_LEDS = new Led[] {
            new Led("a20-olinuxino-micro:green:usr", LedType.solo)
    };

    private static final GpioLed[] LEGACY_A20_OLINUXINO_MICRO_LEDS = new GpioLed[] {
            new GpioLed(47, "gpio47_ph2", LedType.solo)
    };

    private static final DummyLed[] DUMMY_LEDS = new DummyLed[] {
            new DummyLed(LedType.power),
            new DummyLed(LedType.system),
            new DummyLed(LedType.comms)
    };

    /**
     * Sets are tried in this order and the first complete one wins; the dummy set reports present
     * unconditionally, so it is the fallback.
     */
    private static final AbstractLed[][] LEDS = { ALBENEX_E048_LEDS,
                                                  A20_OLINUXINO_MICRO_LEDS,
                                                  LEGACY_A20_OLINUXINO_MICRO_LEDS,
                                                  DUMMY_LEDS
                                                };

    private AbstractLed[] leds;

    /**
     * Incremented by tick() and drained by logFailures, so it holds the number of failed writes
     * since the last report.
     */
    private AtomicLong failures = new AtomicLong();

    protected StatusLeds(ScheduledExecutorService executor) {
        // Instance field initializers run before the constructor body, so logFailures is already
        // assigned when it is scheduled here.
        executor.scheduleAtFixedRate(logFailures, 0, LOG_FAILURE_RATE_MINS, TimeUnit.MINUTES);
        try {
            detect();
            initialise();
        } catch (IOException e) {
            LOG.error("Failed to initialise LED");
            // After an initialisation failure the detected LEDs are cleaned up, but the leds field
            // stays set.
            shutDown();
        }
    }

    private Runnable logFailures = new Runnable() {
        @Override
        public void run() {
            // getAndSet reads and resets in one step, so a failure counted by tick() at the same
            // moment is not lost between the read and the reset.
            long f = failures.getAndSet(0);
            if (f > 0)
                LOG.warn("Failed to set LEDs " + f + " times in " + LOG_FAILURE_RATE_MINS + " minutes.");
        }
    };

    private void detect() {
        // The loop variable shadows the field: assigning null to it marks only that set as
        // incomplete, and only a complete set is stored in this.leds.
        for (AbstractLed[] leds : LEDS) {
            for (AbstractLed led : leds) {
                // Checking stops at the first missing LED, so a GPIO set is probed (and exported)
                // only after every earlier set has failed.
                if (!led.isPresent()) {
                    leds = null;
                    break;
                }
            }
            if (leds != null) {
                this.leds = leds;
                break;
            }
        }
        // Here leds is the field again, and it is null only when no set was complete.
        if (leds == null)
            throw new Error("No LED set found - not even the dummy LEDs!");
        LOG.info("Found " + leds.length + " LEDs...");
        for (AbstractLed led : this.leds) {
            LOG.info(led);
        }
    }

    private void initialise() throws IOException {
        for (AbstractLed led : leds) {
            led.initialise();
        }
    }

    protected void shutDown() {
        // Every LED is cleaned up even if an earlier one fails, with each failure logged.
        for (AbstractLed led : leds) {
            try {
                led.cleanup();
            } catch (IOException e) {
                LOG.warn("LEDs cleanup failed");
            }
        }
    }

    protected void tick() {
        for (AbstractLed led : leds) {
            try {
                led.tick();
            } catch (IOException e) {
                failures.incrementAndGet();
            }
        }
    }

    protected void setPattern(LedType type, LedPattern pattern) {
        for (AbstractLed led : leds) {
           // Only LEDs of the requested type change, so on the single solo LED set a request for
           // power, system or comms has no effect.
           if (led.getType() == type) {
               led.setPattern(pattern);
           }
        }
    }
}
