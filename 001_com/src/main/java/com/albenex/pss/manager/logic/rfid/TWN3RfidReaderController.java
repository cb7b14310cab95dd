/*
 * Runs a TWN3 reader session as a single-threaded state machine. The constructor starts a daemon
 * thread and queues a ready event. After that, every reader reply passed to messageReceived and
 * every controller request (success, failure, awaitTag, shortSuccess) becomes an RfidEvent on one
 * queue, which the thread takes and handles in order. The reader answers each written command, and
 * most states advance only when that answer is "S", so LED and beep sequences move one command per
 * reply. A Timer resets the machine to init_1 when a state lasts 40 seconds, and shutdown stops
 * the loop with a flag plus a SHUTDOWN event.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.rfid.RfidEvent;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Drives a TWN3 RFID reader through a state machine running on its own thread.
 */
public class TWN3RfidReaderController extends AbstractRfidReaderController implements Runnable {

    private static final Log LOG = Log.makeLog();
    private static final int BEEP_DELAY_MS = 200;
    /**
     * Idle time after which the scheduled task resets the machine; transition uses this fixed
     * value whenever its ms argument is zero or more.
     */
    private static final int STATE_TIMEOUT_MS = 40000;
    
    /**
     * Firmware version strings, as returned by the "v" command, that are accepted.
     */
    private static final Set<String> supportedVersions = new HashSet<>();
    static {
        supportedVersions.add("Mifare 1.11");
        supportedVersions.add("MifareNFC 1.06");
        supportedVersions.add("MifareNFC 1.07");
        supportedVersions.add("MultiISO 1.20");
    }

    /**
     * Written by the reader thread, and also by reset when the timeout task fires on the Timer's
     * thread.
     */
    private State state = State.init_1;
    /**
     * Tag id kept from read_1 so that the read_2 step can report it after the fall-through.
     */
    private String lastInput;
    /**
     * Extra low beeps still to come in the failure sequence; set to 2 in fail_2 and counted down
     * in fail_3.
     */
    private int beepCount = 0;
    /**
     * Pause in ms taken from a CONTROLLER_EVENT_FAIL value in read_3, slept once the failure beeps
     * end and then cleared to 0.
     */
    private long delay = 0;
    /**
     * Created at the start of run, before the loop handles any event that could schedule a
     * timeout.
     */
    private Timer timer;
    /**
     * The single pending timeout; each transition cancels it before scheduling a new one.
     */
    private TimerTask timerTask;

    private Thread thread;
    private long threadId;
    /**
     * Set by shutdown; runEventLoop checks it before each take, and run uses it to keep an
     * interrupt during shutdown out of the error log.
     */
    private AtomicBoolean shutdown = new AtomicBoolean();
    /**
     * Unbounded, so put in queueEvent does not wait for room; the reader thread is its only
     * consumer.
     */
    private BlockingQueue<RfidEvent> eventQueue = new LinkedBlockingQueue<>();

    /**
     * Argument codes for the ":b" beep command built by beep.
     */
    public enum BeepFunction {
        LOW("00"),
        HIGH("01"),
        SUCCESS("02"),
        FAIL("03"),
        NO_BEEP("04"),
        LOW_LONG("05"),
        HIGH_LONG("06")
        ;
        
        private final String id;

        BeepFunction(final String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }
    }

    /**
     * LED selector codes, the first part of the ":l" command argument built in setLed.
     */
    public enum Led {
        GREEN("01"),
        RED("02");

        private final String id;

        Led(final String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }
    }
    /**
     * LED action codes, the second part of the ":l" command argument.
     */
    public enum LedFunction {
        OFF("00"),
        ON("01"),
        BLINK("02"),
        TOGGLE("03"),
        BLINKFAST("04");

        private final String id;

        LedFunction(final String id) {
            this.id = id;
        }

        public String getValue() {
            return id;
        }
    }

    /**
     * The _ready variants of the success states record that awaitTag arrived before the success
     * LED sequence finished, so the sequence ends by going straight back to ready_1 instead of
     * waiting in success_4.
     */
    private enum State {
        init_1,
        init_2,
        init_3,
        ready_1,
        ready_2,
        read_1
        , read_2, read_3
        , success_1, success_2, success_3, success_4
        , success_1_ready, success_2_ready, success_3_ready
        , fail_1, fail_2, fail_3
        , beep_1
    }

    /**
     * Starts the reader thread at once and queues the first READER_EVENT_STATE_READY, which the
     * loop handles in init_1 by asking the reader for its version with "v".
     */
    public TWN3RfidReaderController(final RfidLogic logic, Channel channel) {
        super(logic, channel);
        thread = new Thread(this);
        thread.setDaemon(true);
        threadId = thread.getId();
        thread.setName("rfid-reader-" + threadId);
        thread.start();
        queueEvent(new RfidEvent(RfidEvent.EventType.READER_EVENT_STATE_READY, null));
    }

        @Override
    public void run() {
        // The timeout Timer runs on its own thread named after this one, e.g.
        // rfid-reader-42-timer.
        timer = new Timer(Thread.currentThread().getName()+"-timer");
        // Sent before the loop starts, just as reset sends it when it restarts the machine.
        write(".");
        try {
            runEventLoop();
        } catch (InterruptedException e) {
            if (!shutdown.get()) {
                LOG.error(e, e.getMessage());
            }
        } finally {
            // Runs however the loop ends, so the base class learns of the disconnect after a
            // shutdown as well as after an interrupt.
            super.deviceDisconnected();
        }
    }

    /**
     * Also cancels the Timer itself, which then accepts no further tasks; only close calls this,
     * during shutdown.
     */
    private void cancelTimers() {
        if (timerTask != null) {
            timerTask.cancel();
        }
        timer.cancel();
    }

    /**
     * Called on a mismatch from expect and, through scheduleTimeout, on the Timer's thread. It
     * restarts the handshake by going to init_1 and queueing a fresh ready event, which the loop
     * then handles like the one from the constructor.
     */
    private void reset(final String msg) {
        LOG.info("resetting: %s", msg);
        transition(State.init_1);
        write(".");
        queueEvent(new RfidEvent(RfidEvent.EventType.READER_EVENT_STATE_READY, null));
    }

    /**
     * The task calls reset when it fires; the next transition cancels it, so it fires only if no
     * transition happens for ms milliseconds.
     */
    private void scheduleTimeout(final long ms) {
        timerTask = new TimerTask() {
            public void run() {
                reset("state timeout");
            }
        };
        timer.schedule(timerTask, ms);
    }

    private void cancelTimeout() {
        if (timerTask != null) {
            timerTask.cancel();
        }
    }

    private void transition(final State to) {
        transition(to, 0);
    }

    /**
     * Every state change goes through here. The old timeout is always cancelled, and a new one of
     * STATE_TIMEOUT_MS is scheduled only when ms is zero or more. The reading states pass -1 so
     * that waiting for a tag has no time limit, while fail_3 passes its delay, whose value only
     * keeps the timeout on.
     */
    private void transition(final State to, final long ms) {
        cancelTimeout();
        if (ms >= 0) {
            scheduleTimeout(STATE_TIMEOUT_MS);
        }
        state = to;
    }

    /**
     * Used only in init_3. A mismatch here resets the whole machine, whereas the plain
     * StringUtil.areEqual checks in later states ignore other replies and stay put.
     */
    private boolean expect(final String got, final String expected) {
        final boolean validInput = StringUtil.areEqual(got, expected);
        if (!validInput) {
            reset("unexpected input " + got);
        }
        return validInput;
    }

    /**
     * Like the other controller callbacks it only queues an event, so the reader thread acts on it
     * later; only read_3 and success_4 react to it.
     */
    @Override
    public void success() {
        queueEvent(new RfidEvent(RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS, null));
    }

    @Override
    public void failure() {
        // The 5000 becomes delay in read_3, the pause after the failure beeps.
        queueEvent(new RfidEvent(RfidEvent.EventType.CONTROLLER_EVENT_FAIL, 5000L));
    }

    @Override
    public void awaitTag() {
        // The 2000 is read as a Long only in success_4, where it is the pause before returning to
        // ready_1; in read_3 this event just restarts reading.
        queueEvent(new RfidEvent(RfidEvent.EventType.CONTROLLER_EVENT_READY, 2000L));
    }

    @Override
    public void shortSuccess() {
        // Handled only in read_3, where it gives one long low beep and, after its reply, restarts
        // reading.
        queueEvent(new RfidEvent(RfidEvent.EventType.CONTROLLER_EVENT_BEEP, null));
    }

    /**
     * Runs only on the reader thread, one event at a time. A SHUTDOWN event is handled in any
     * state; any other event the current state does not expect is dropped without a state change.
     */
    private void handle(final RfidEvent evt) throws InterruptedException {
        LOG.trace("state: ( %s ), event: ( %s ), input: ( %s )", state, evt.type(), evt.value());
        if (evt.type() == RfidEvent.EventType.SHUTDOWN) {
            LOG.info("Shutdown called due to SHUTDOWN_EVENT. ");
            shutdown();
            return;
        }

        // A typical tag read: ready_2 writes "c" and waits in read_1 with no timeout. The tag id
        // arrives as input, read_2 reports it through tagDiscovered, and read_3 waits for success,
        // failure, awaitTag or shortSuccess.
        switch (state) {
            case init_1:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_STATE_READY) {
                    transition(State.init_2);
                    write("v");
                }
                break;
            case init_2:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    // Drops every character outside printable ASCII (space to tilde), so trailing
                    // control characters from the reader do not break the set lookup. An
                    // unsupported version is only logged and the state stays init_2 until the
                    // timeout resets it.
                    final String version = ((String) evt.value()).replaceAll("[^ -~]", "");
                    if (supportedVersions.contains(version)) {
                        transition(State.init_3);
                        write(":v04");
                    } else {
                        LOG.warn("Unsupported RFID device: %s", version);
                    }
                }
                break;
            case init_3:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    // Only the "S" reply lets init_3 continue; anything else restarts from init_1.
                    if (expect((String) evt.value(), "S")) {
                        transition(State.ready_1);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                }
                break;
            case ready_1:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    // Here and in the states below, the "S" reply to the previous command triggers
                    // the next command, and other replies are ignored.
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        transition(State.ready_2);
                        setLed(Led.GREEN, LedFunction.ON);
                    }
                }
                break;
            case ready_2:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        // Reading waits for a tag with no time limit.
                        transition(State.read_1, -1);
                        write("c");
                    }
                }
                break;

            case read_1:
                if (evt.type() != RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    break;
                } else {
                    assert evt.value().getClass() == String.class;
                    String tagNuid = (String)evt.value();
                    // Compared raw, without the stripping done in init_2.
                    if (supportedVersions.contains(tagNuid)){ 
                        // a firmware version string is not a tag id; ignore it
                        return;
                    }
                    transition(State.read_2);
                    lastInput = (String) evt.value();
                    // Sent after a tag id arrives, before the fall-through reports the tag.
                    write(".");
                }
                // falls through
            case read_2:
                // Reached only by falling through from read_1 with a new tag id; read_3 then waits
                // for the controller's verdict under the normal 40 second timeout.
                transition(State.read_3);
                tagDiscovered(lastInput);
                break;
            case read_3:
                //see "success()" method for sent events
                if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_READY) {
                    transition(State.read_1, -1);
                    write("c");
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS) {
                    transition(State.success_1);
                    this.beep(BeepFunction.SUCCESS);
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_FAIL) {
                    assert evt.value().getClass() == Long.class;
                    transition(State.fail_1);
                    // Kept for fail_3, which sleeps this long before going back to ready_1.
                    delay = (Long) evt.value();
                    this.setLed(Led.RED, LedFunction.BLINKFAST);
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_BEEP) {
                    transition(State.beep_1);
                    this.beep(BeepFunction.LOW_LONG);
                }
                break;

            // The success sequence is beep, red off, green blink, with each step waiting for the
            // "S" reply. An awaitTag event arriving during it moves to the matching _ready state;
            // e.g. READY in success_2 gives success_2_ready, whose "S" then leads to
            // success_3_ready.
            case success_1:
            case success_1_ready:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        transition(state == State.success_1 ? State.success_2 : State.success_2_ready);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_READY) {
                    transition(State.success_1_ready);
                }
                break;

            case success_2:
            case success_2_ready:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        transition(state == State.success_2 ? State.success_3 : State.success_3_ready);
                        setLed(Led.GREEN, LedFunction.BLINK);
                    }
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_READY) {
                    transition(State.success_2_ready);
                }
                break;
            case success_3:
            case success_3_ready:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        // Without an earlier awaitTag the machine parks in success_4. With one, it
                        // waits a fixed 2000 ms and then turns red off, and that command's "S"
                        // reply drives ready_1 on to ready_2 and back to reading.
                        if (state == State.success_3) {
                            transition(State.success_4);
                        } else {
                            transition(State.ready_1);
                            // Blocks the reader thread, so events queued meanwhile are handled
                            // afterwards.
                            Thread.sleep(2000);
                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_READY) {
                   transition(State.success_3_ready);
                }
                break;

            case success_4:
                if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_READY) {
                    assert evt.value().getClass() == Long.class;
                    transition(State.ready_1);
                    // Sleeps for the Long carried by the awaitTag event, which is 2000 ms when it
                    // comes from awaitTag.
                    Thread.sleep((Long) evt.value());
                    setLed(Led.RED, LedFunction.OFF);
                } else if (evt.type() == RfidEvent.EventType.CONTROLLER_EVENT_SUCCESS) {
                   // A repeated success only restarts the 40 second timeout.
                   transition(State.success_4);
                }
                break;

            // Failure sequence: red fast blink, green off, three low beeps 200 ms apart, then the
            // stored delay before returning to ready_1.
            case fail_1:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        transition(State.fail_2);
                        setLed(Led.GREEN, LedFunction.OFF);
                    }
                }
                break;

            case fail_2:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        transition(State.fail_3);
                        beep(BeepFunction.LOW);
                        Thread.sleep(BEEP_DELAY_MS);
                        // Two more beeps follow in fail_3, one for each further "S" reply.
                        beepCount = 2;
                    }
                }
                break;

            case fail_3:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        // Trace with beepCount 2: the first "S" here beeps and leaves 1, the
                        // second beeps and leaves 0, and the third goes to ready_1. That makes
                        // three low beeps in all, counting the one from fail_2.
                        if (beepCount > 0) {
                            transition(State.fail_3);
                            beepCount--;
                            beep(BeepFunction.LOW);
                            Thread.sleep(BEEP_DELAY_MS);
                        } else {
                            transition(State.ready_1, delay);
                            // Sleeps the delay from failure (5000 ms) before red off restarts the
                            // ready sequence; delay is then cleared, so a later failure must set
                            // it again.
                            Thread.sleep(delay);
                            delay = 0;
                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                }
                break;

            case beep_1:
                if (evt.type() == RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED) {
                    assert evt.value().getClass() == String.class;
                    if (StringUtil.areEqual((String) evt.value(), "S")) {
                        // Waits 2000 ms after the long beep's reply, then starts reading again
                        // with no timeout.
                        Thread.sleep(2000);
                        transition(State.read_1, -1);
                        write("c");
                    }
                }
                break;

        }

    }

    /**
     * Checks the flag before each take; after shutdown sets it, the queued SHUTDOWN event wakes
     * take so that the loop can exit.
     */
    private void runEventLoop() throws InterruptedException {
        while (!shutdown.get()) {
            final RfidEvent evt = eventQueue.take();
            handle(evt);
        }
    }

    /**
     * Called from the constructor, the controller callbacks, messageReceived and the timeout task.
     * An interrupt while putting drops the event after logging it.
     */
    public void queueEvent(final RfidEvent evt) {
        try {
            eventQueue.put(evt);
        } catch (InterruptedException e) {
            LOG.error(e, e.getMessage());
        }
    }

    /**
     * Null or empty replies are not queued, so no state ever sees them.
     */
    public void messageReceived(String resp) {
        if (!StringUtil.isEmpty(resp)) {
            queueEvent(new RfidEvent(RfidEvent.EventType.READER_EVENT_INPUT_RECEIVED, resp));
        }
    }

    /**
     * One-character commands such as "v", "c" and "." are sent bare, and longer ones get a
     * carriage return; e.g. ":b02" goes out as ":b02\r".
     */
    public void write(final String cmd) {
        if (cmd.length() == 1) {
            channel.writeAndFlush(cmd);
        } else {
            channel.writeAndFlush(cmd + "\r");
        }
    }

    private void close() {
        cancelTimers();
    }

    @Override
    public void shutdown() {
        synchronized (this) {
            close();
            shutdown.set(true);
            queueEvent(new RfidEvent(RfidEvent.EventType.SHUTDOWN, null));
        }
        try {
            if (thread != Thread.currentThread()) {
                thread.join();
            }
        } catch (InterruptedException ie) {
            LOG.error(ie, "unable to cleanly shutdown rfid reader session");
        }
    }

    /**
     * Example: setLed(Led.GREEN, LedFunction.ON) writes ":l0101" followed by a carriage return.
     */
    public void setLed(final Led led, final LedFunction func) {
        write(":l" + led.getValue() + func.getValue());
    }

    public void beep(final BeepFunction func) {
        write(":b" + func.getValue());
    }

    /**
     * Only queues the stop; the loop then calls shutdown on its own thread, and run's finally
     * tells the base class.
     */
    public void deviceDisconnected() {
        queueEvent(new RfidEvent(RfidEvent.EventType.SHUTDOWN, null));
    }

}
