package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.external_agent.rfid.RfidEvent.EventType;
import com.albenex.pss.discovery.util.StringUtil;

import io.netty.channel.Channel;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * Supports the older RFID reader TWN3
 *
 *         Implementation detail: this runs on a dedicated thread.
 *
 */
public class TWN3RfidReaderController extends RfidReaderController implements Runnable
{
    private static final Logger LOG = Log.makeLog();
    private static final int BEEP_DELAY_MS = 200;

    /**
     * Any state entered with a non-negative timeout that does not advance within 40 s restarts
     * initialisation from init_1.
     */
    private static final int STATE_TIMEOUT_MS = 40000;

    /**
     * Exact firmware version strings accepted during init_2, after non-printable characters have
     * been stripped from the reply. Any other version leaves the reader stuck in init_2 until the
     * state timeout restarts initialisation.
     */
    private static final Set<String> supportedVersions = new HashSet<>();
    static
    {
        supportedVersions.add("Mifare 1.11");
        supportedVersions.add("MifareNFC 1.06");
        supportedVersions.add("MifareNFC 1.07");
        supportedVersions.add("MultiISO 1.20");
    }

    // device management
    private Thread thread;                                      // device thread

    private BlockingQueue<RfidEvent> eventQueue
        = new LinkedBlockingQueue<>();
    /**
     * Only read and written on the device thread, apart from the timeout task, which runs on the
     * timer thread.
     */
    private State state = State.init_1;                         // current state
    private AtomicBoolean shutdown = new AtomicBoolean();       // shutdown flag
    private String lastInput;                                   // last read input
    private int beepCount = 0;                                  // remaining beeps
    private long delay = 0;                                     // ms delay

    private Timer timer;                                        // delayed event scheduler
    private TimerTask timerTask;                                // delayed event handle
    private long threadId;                                      // used in the thread name

    private boolean enabled;

    public TWN3RfidReaderController(RfidReaderControllerListener listener, Channel channel)
    {
        super(channel, listener);

        // The thread is started before the READY event is queued. The queue buffers the event, so
        // the order between them does not matter.
        this.thread = new Thread(this);
        this.thread.setDaemon(true);
        this.threadId = thread.getId();
        this.thread.setName("rfid-reader-" + threadId);
        this.thread.start();

        // This event drives init_1 to send the version request "v".
        this.queueEvent(new RfidEvent(EventType.READER_EVENT_STATE_READY, null));
        listener.rfidDeviceConnected(this);
    }

    /**
     * Play the success tone and blink the green led.
     */
    @Override
    public void success()
    {
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_SUCCESS, null));
    }

    /**
     *
     * Blink red led and play low tone 3 times
     */
    @Override
    public void failure()
    {
        // The value is the pause in milliseconds after the last failure beep before the reader
        // returns to ready_1 and is re-armed.
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_FAIL, FAILURE_LOCK_OUT_MS));
    }

    /**
     * Run a search
     */
    @Override
    public void awaitTag()
    {
        // The 2000 ms value is only read in success_4, where it is the pause before the red led is
        // switched off and scanning resumes.
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_READY, 2000l));
    }

    /**
     * Play a low long tone
     */
    @Override
    public void shortSuccess()
    {
        queueEvent(new RfidEvent(EventType.CONTROLLER_EVENT_BEEP, null));
    }

    /**
     * Enable or disable the device.
     */
    @Override
    public void enableDevice(boolean flag)
    {
        queueEvent(new RfidEvent(flag ? EventType.ENABLE : EventType.DISABLE, null));
    }

    /**
     * Called with text received from the rfid reader
     */
    @Override
    public void messageReceived(String message)
    {
        if (!StringUtil.isEmpty(message))
        {
            queueEvent(new RfidEvent(EventType.READER_EVENT_INPUT_RECEIVED, message));
        }
    }

    /**
     * Called when the device is shutdown
     */
    @Override
    public void deviceDisconnected()
    {
        queueEvent(new RfidEvent(EventType.SHUTDOWN, null));
    }

    /**
     * Internal states
     */
    private enum State
    {
        init_1,     // start: send version request

        init_2,     // receive: supported version
        init_3,     // wait:    wait for response: disable or ack

        ready_1,    // receive: red led off ack

        ready_2,    // receive: green led on ack, then read a tag

        read_1,     // receive: tag
        read_2,     // tag read, report it
        read_3,     // receive: success -> beep(success) or fail -> beep(fail)

        success_1,  // receive: success beep ack
        success_2,  // receive: red led off ack
        success_3,  // receive: green blink ack
        success_4,  // receive: scan complete

        // same as success 1 to 3, but awaitTag() was already called
        success_1_ready,
        success_2_ready,
        success_3_ready,

        fail_1,     // receive: query awaiting red led
        fail_2,     // receive: green led off ack
        fail_3,     // receive: beep ack

        beep_1,     // receive: query awaiting beep

        disabled,   // ignore input, blink rfid green and red
    }

    /**
     * LED options
     */
    private enum Led
    {
        GREEN("01"),
        RED("02");

        private final String id;
        Led(String id) { this.id = id; }
        public String getValue() { return id; }
    }

    /**
     * LED action
     */
    private static enum LedFunction
    {
        OFF("00"),
        ON("01"),
        BLINK("02"),
        TOGGLE("03"),
        BLINKFAST("04");

        private final String id;
        LedFunction(String id) { this.id = id; }
        public String getValue() { return id; }
    }

    /**
     * Sounds
     */
    private enum BeepFunction
    {
        LOW("00"),
        HIGH("01"),
        SUCCESS("02"),
        FAIL("03"),
        NO_BEEP("04"),
        LOW_LONG("05"),
        HIGH_LONG("06");

        private final String id;
        BeepFunction(String id) { this.id = id; }
        public String getValue() { return id; }
    }

    /**
     * this is the thread startup function, runs runEventLoop()
     */
    @Override
    public void run()
    {
        // The timer is created on the device thread, so it only exists after run() has started.
        timer = new Timer(Thread.currentThread().getName() + "-timer");

        // A "." is written before the event loop starts. The timeout handler and doDisable also
        // write "." before re-initialising or idling.
        write(".");

        try
        {
            runEventLoop();
        }
        catch (InterruptedException ex)
        {
            // expect interrupted exceptions caused by a device shutdown,
            // don't worry about those, but log everything else
            if (!shutdown.get())
                LOG.error(ex.getMessage(), ex);
            return;
        }
        finally
        {
            // The listener is told of the disconnect whichever way the event loop ends.
            super.deviceDisconnected();
        }
    }

    private void cancelTimers()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
        }
        timer.cancel();
    }

    /**
     * Restarts the reader initialisation if a state does not progress in time
     */
    private void scheduleTimeout(long timeout)
    {
        timerTask = new TimerTask()
        {
            @Override
            public void run()
            {
                LOG.info("state timeout in state: " + state);
                transition(State.init_1);
                write(".");
                queueEvent(new RfidEvent(EventType.READER_EVENT_STATE_READY, null));
            }
        };

        timer.schedule(timerTask, timeout);
    }

    /**
     * Cancels the current thread timeout.
     */
    private void cancelTimeout()
    {
        if (timerTask != null)
        {
            timerTask.cancel();
        }
    }

    /**
     * State transitions with internally managed state timer.
     */
    private void transition(State state)
    {
        transition(state, 0);
    }

    /**
     * Any timeout >= 0 arms the fixed STATE_TIMEOUT_MS, and the argument value itself is ignored.
     * Use -1 for states that wait indefinitely, such as disabled or read_1 waiting for a tag.
     */
    private void transition(State state, long timeout)
    {
        LOG.trace("transition: ( " + this.state + " ) -> ( " + state + " )");

        // The previous state's timeout must be cancelled first, or it could fire and reset a state
        // that has already moved on.
        this.cancelTimeout();
        if (timeout >= 0)
            this.scheduleTimeout(STATE_TIMEOUT_MS);

        this.state = state;
    }

    /**
     * Disables the rfid reader.
     */
    private void doDisable()
    {
        LOG.info("Disabling rfid reader");

        transition(State.disabled, -1);

        setLed(Led.GREEN, LedFunction.BLINK);
        setLed(Led.RED, LedFunction.BLINK);

        write(".");
    }

    /**
     * This is one big state machine (in a huge switch statement) that converts
     * read events and external device client calls into device reads, writes,
     * state transitions, and device client callbacks (i.e. tagDiscovered).
     *
     * This method will be called from the device thread only.
     */
    private void handle(RfidEvent event) throws InterruptedException
    {
        LOG.trace("state: ( " + state + " ), event: ( " + event.type + " ), input: ( " + event.value + " )");

        if (event.type == EventType.SHUTDOWN)
        {
            LOG.info("Shutdown called due to SHUTDOWN_EVENT. ");
            shutdown(); return;
        }

        // The enabled flag is updated before the switch, so a DISABLE that arrives during init_2
        // still makes init_2 call doDisable.
        if (event.type == EventType.DISABLE)
        {
            enabled = false;
        }
        else if (event.type == EventType.ENABLE)
        {
            enabled = true;
        }

        switch(state)
        {
            case disabled:
                // ignore everything until enabled
                if (event.type == EventType.ENABLE)
                {
                    transition(State.ready_1);
                    setLed(Led.RED, LedFunction.OFF);
                }
                break;

            case init_1:

                // reader is ready: request its version
                if (event.type == EventType.READER_EVENT_STATE_READY)
                {
                    transition(State.init_2);
                    write("v");
                }
                break;

            // Replies look for the "S" acknowledgement. Any other reply is ignored, and the state
            // timeout then restarts initialisation.
            case init_2:

                // version string received from the rfid reader
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);

                    // strips any non-printable chars
                    String version = ((String) event.value).replaceAll("[^ -~]", "");
                    if (supportedVersions.contains(version))
                    {
                        if (enabled)
                            transition(State.init_3);
                        else
                            this.doDisable();

                        // ":v04" is sent in both branches. In disabled, the "S" reply is ignored
                        // because that state only reacts to ENABLE.
                        write(":v04");
                    }
                    else
                    {
                        LOG.warn("Unsupported RFID device: " + version);
                    }
                }
                break;

            case init_3:
                // read event after ":v04" is acknowledged by the rfid reader
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value, "S"))
                    {
                        transition(State.ready_1);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case ready_1:
                // read event after the red led was switched off
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value, "S"))
                    {
                        transition(State.ready_2);
                        setLed(Led.GREEN, LedFunction.ON);
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case ready_2:
                // read event after the green led was switched on
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value, "S"))
                    {
                        transition(State.read_1, -1);
                        write("c");
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case read_1:
                // read event after a "c" is sent to the rfid reader.
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);

                    String input = (String) event.value;
                    // While a card search is running, a reply that matches a version string is
                    // skipped and the reader keeps waiting for a tag.
                    if (supportedVersions.contains(input))
                    {
                        // ignore a version response
                        return;
                    }

                    transition(State.read_2);
                    lastInput = (String) event.value;
                    write(".");
                }
                else
                {
                    if (event.type == EventType.DISABLE)
                    {
                        doDisable();
                    }
                    break;
                }

                // fall through
            case read_2:
                // report the last read tag unless the reader is being disabled
                if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                else
                {
                    transition(State.read_3);
                    tagDiscovered(lastInput);
                }
                break;

            case read_3:

                // action was someone calling awaitTag()
                if (event.type == EventType.CONTROLLER_EVENT_READY)
                {
                    transition(State.read_1, -1);
                    write("c");
                }

                // action was someone calling success()
                else if (event.type == EventType.CONTROLLER_EVENT_SUCCESS)
                {
                    transition(State.success_1);
                    beep(BeepFunction.SUCCESS);
                }

                // action was someone calling failure()
                else if (event.type == EventType.CONTROLLER_EVENT_FAIL)
                {
                    assert (event.value.getClass() == Long.class);
                    transition(State.fail_1);
                    delay = (long) event.value;
                    setLed(Led.RED, LedFunction.BLINKFAST);
                }

                else if (event.type == EventType.CONTROLLER_EVENT_BEEP)
                {
                    transition(State.beep_1);
                    beep(BeepFunction.LOW_LONG);
                }

                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }

                break;

            case success_1:
                // read event after the success beep is acknowledged by the rfid reader.
            case success_1_ready:
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);

                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        // The _ready variants record that awaitTag() arrived while the success
                        // sequence was still running. This lets the sequence rejoin ready_1
                        // without waiting for another READY event.
                        transition(state == State.success_1 ? State.success_2 : State.success_2_ready);
                        setLed(Led.RED, LedFunction.OFF);
                    }
                }
                else if (event.type == EventType.CONTROLLER_EVENT_READY)
                {
                    transition(State.success_1_ready);
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case success_2:
            case success_2_ready:
                // read event after the red led was switched off
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        transition(state == State.success_2 ? State.success_3 : State.success_3_ready);
                        setLed(Led.GREEN, LedFunction.BLINK);
                    }
                }
                else if (event.type == EventType.CONTROLLER_EVENT_READY)
                {
                    transition(State.success_2_ready);
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case success_3:
            case success_3_ready:
                // read event after the green led blink is acknowledged
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        if (state == State.success_3)
                        {
                            transition(State.success_4);
                        }
                        else
                        {
                            transition(State.ready_1);
                            // This blocks the device thread for 2 s, so queued events wait. The
                            // delay keeps the green blink visible before the reader is re-armed.
                            Thread.sleep(2000);

                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                }
                else if (event.type == EventType.CONTROLLER_EVENT_READY)
                {
                    transition(State.success_3_ready);
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case success_4:
                if (event.type == EventType.CONTROLLER_EVENT_READY)
                {
                    assert (event.value.getClass() == Long.class);
                    transition(State.ready_1);
                    // The sleep uses the awaitTag() value, 2000 ms, and stalls event handling for
                    // that long.
                    Thread.sleep((long) event.value);
                    setLed(Led.RED, LedFunction.OFF);
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                else if (event.type == EventType.CONTROLLER_EVENT_SUCCESS)
                {
                    // A repeated success() leaves the state unchanged and only re-arms the state
                    // timeout.
                    transition(State.success_4);
                }
                break;

            case fail_1:
                // read event after Flash Red is received from the rfid reader
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        transition(State.fail_2);
                        setLed(Led.GREEN, LedFunction.OFF);
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case fail_2:
                // read event after the green led was switched off
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        transition(State.fail_3);
                        beep(BeepFunction.LOW);
                        Thread.sleep(BEEP_DELAY_MS);
                        // One beep has been sent, and two more follow on the next
                        // acknowledgements, giving 3 low beeps in total.
                        beepCount = 2;
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case fail_3:
                // read event after Sound is received from the rfid reader
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String)event.value, "S"))
                    {
                        if (beepCount > 0)
                        {
                            transition(State.fail_3);
                            beepCount--;
                            beep(BeepFunction.LOW);
                            Thread.sleep(BEEP_DELAY_MS);
                        }
                        else
                        {
                            // delay is non-negative here, so the 40 s timeout is armed. delay is
                            // reset afterwards so a later failure starts from 0.
                            transition(State.ready_1, delay);
                            Thread.sleep(delay);
                            delay = 0;

                            setLed(Led.RED, LedFunction.OFF);
                        }
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;

            case beep_1:
                // read event after Sound is received from the rfid reader.
                if (event.type == EventType.READER_EVENT_INPUT_RECEIVED)
                {
                    assert (event.value.getClass() == String.class);
                    if (StringUtil.areEqual((String) event.value, "S"))
                    {
                        transition(State.read_1, -1);
                        write("c");
                    }
                }
                else if (event.type == EventType.DISABLE)
                {
                    doDisable();
                }
                break;
        }
    }

    /**
     * runs the handle event loop until it receives a shutdown event.
     *
     * An InterruptedException ends the loop and is caught in the
     * run method.
     */
    private void runEventLoop() throws InterruptedException
    {
        while (!shutdown.get())
        {
            // take() blocks until an event arrives. An interrupt exits through
            // InterruptedException into run().
            RfidEvent event = eventQueue.take();
            handle(event);
        }
    }

    /**
     * queues an event to be read on by the handle event loop can be called from
     * any thread.
     *
     * The eventQueue blocking queue is thread safe.
     */
    public void queueEvent(RfidEvent event)
    {
        try
        {
            eventQueue.put(event);
        }
        catch (InterruptedException ex)
        {
            // prints the queueEvent stack trace and whatever threw the interrupt
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * send a command to the rfid reader.
     *
     * Single character commands are sent as they are, longer commands
     * are terminated with "\r".
     */
    public void write(String command)
    {
        // Single-character commands are raw. Colon commands need a CR terminator.
        if (command.length() == 1)
        {
            channel.writeAndFlush(command);
        }
        else
        {
            channel.writeAndFlush(command + "\r");
        }
    }

    /**
     * handles cancelling pending timers, doesn't stop the thread.
     */
    private void close()
    {
        cancelTimers();
    }

    /**
     * shuts down the thread and waits for it to finish, unless called
     * from the device thread itself.
     */
    @Override
    public synchronized void shutdown()
    {
        close();

        shutdown.set(true);

        try
        {
            // join() is skipped on the device thread itself, because a thread that waited for its
            // own end would deadlock.
            if (thread != Thread.currentThread())
            {
                thread.interrupt();
                thread.join();
            }
        }
        catch (InterruptedException ex)
        {
            LOG.error("unable to cleanly shutdown rfid reader session", ex);
        }
    }

    /**
     * Set the state of one of the reader's LEDs
     */
    public void setLed(Led led, LedFunction ledFunction)
    {
        // Example: Led.RED with LedFunction.OFF sends ":l0200\r".
        write(":l" + led.getValue() + ledFunction.getValue());
    }

    /**
     * beep('high') -> ":b01
     * beep('failure') -> ":b03
     */
    public void beep(BeepFunction beepFunction)
    {
        write(":b" + beepFunction.getValue());
    }
}
