/*
 * Tracks one device status control lock through requested, granted, release-requested, released or
 * abandoned states, and reports each change to a single listener on the listener's own executor.
 * The granted, abandoned, requestRelease and release calls change state under this object's
 * monitor and then schedule delivery. Delivery runs as a loop that compares the current state with
 * the last reported state, so several quick changes collapse into notifications worked out from
 * the net transition. Changes made before setListener are held and reported once a listener is
 * set. Subclasses supply notifyLockRelease, which release calls after leaving the monitor.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.Log;

public abstract class DeviceStatusControlLockImpl implements DeviceStatusControlLock {
    private static final Log LOG = Log.makeLog();
    private String description;
    private State state;
    /**
     * True while a delivery runnable has been handed to the listener's executor and has not yet
     * returned; this keeps at most one such runnable in flight.
     */
    private boolean scheduledListener;
    private DeviceStatusControlLockListener listener;
    /**
     * Last state passed to the listener; it starts equal to state, so nothing is reported until a
     * transition happens.
     */
    private State reportedState;
    private boolean log;

    /**
     * GRANTED_RELEASE_REQUESTED means the lock is still held but the holder has been asked to give
     * it up; ABANDONED can only be entered from REQUESTED.
     */
    private enum State {
        REQUESTED, GRANTED, ABANDONED, GRANTED_RELEASE_REQUESTED, RELEASED;
    }

    public DeviceStatusControlLockImpl(String description, boolean log) {
        this.description = description;
        this.log = log;
        this.state = State.REQUESTED;
        this.reportedState = State.REQUESTED;
    }

    @Override
    public void setListener(DeviceStatusControlLockListener l) {
        synchronized (this) {
            // Only one listener may be set; with assertions disabled, a second call replaces the
            // first.
            assert this.listener == null;
            this.listener = l;
            // Delivers any transition that happened before a listener existed.
            invokeListenerAsync();
        }
    }

    /**
     * Every caller holds this object's monitor when calling, which it needs because it reads and
     * writes the shared state fields.
     */
    private void invokeListenerAsync() {
        if (scheduledListener) {
            return;
        }

        if (listener == null) {
            return;
        }

        if (state == reportedState) {
            return;
        }

        scheduledListener = true;
        listener.execute(new Runnable() {

            @Override
            public void run() {

                // Drains until no unreported change is left; a change made while a callback runs
                // is picked up on the next pass, since scheduledListener is still true and no
                // second runnable is scheduled.
                while (true) {
                    State fromState;
                    State toState;
                    DeviceStatusControlLockListener l;
                    synchronized (DeviceStatusControlLockImpl.this) {
                        if (state == reportedState) {
                            scheduledListener = false;
                            return;
                        }

                        fromState = reportedState;
                        toState = state;
                        l = listener;
                        // update reported state now, because the invoked listener can change state
                        // which generates another runnable
                        reportedState = state;
                    }

                    // The checks below run in sequence so one pass can report a compound jump.
                    if (fromState == State.REQUESTED) {
                        if (toState == State.GRANTED_RELEASE_REQUESTED || toState == State.GRANTED) {
                            // Rewriting fromState lets the later checks treat the lock as already
                            // granted, so REQUESTED to GRANTED_RELEASE_REQUESTED gives
                            // lockAcquired and then lockReleaseRequested in one pass.
                            fromState = State.GRANTED;

                            // Listener exceptions are logged and swallowed, so the loop keeps
                            // running and scheduledListener is still cleared in the end.
                            try {
                                l.lockAcquired(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock granted");
                            }
                        }
                    }

                    if (fromState == State.GRANTED) {
                        if (toState == State.GRANTED_RELEASE_REQUESTED) {
                            try {
                                l.lockReleaseRequested(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release request");
                            }
                        }
                    }

                    if (fromState == State.REQUESTED) {
                        if (toState == State.ABANDONED) {
                            try {
                                l.lockFailed(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock abandoned");
                            }
                        }
                    }

                    // A release is reported whether or not a release had been requested first.
                    if (fromState == State.GRANTED_RELEASE_REQUESTED || fromState == State.GRANTED) {
                        if (toState == State.RELEASED) {
                            try {
                                l.lockReleased(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release");
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void release() {
        if (log) {
            LOG.info("lock %s release()", description);
        }
        synchronized (this) {
            // Set unconditionally, unlike the other transitions, so it applies from any state,
            // including after abandonment.
            state = State.RELEASED;
            invokeListenerAsync();
        }

        // Runs outside the monitor, after RELEASED is recorded and delivery has been scheduled.
        notifyLockRelease();
    }

    protected abstract void notifyLockRelease();

    public void abandoned() {
        if (log) {
            LOG.info("lock %s abandoned()", description);
        }
        synchronized (this) {
            // Ignored unless the lock is still waiting; a granted or released lock does not become
            // abandoned.
            if (state == State.REQUESTED) {
                state = State.ABANDONED;
            }
            invokeListenerAsync();
        }
    }

    public void requestRelease() {
        if (log) {
            LOG.info("lock %s requestRelease()", description);
        }
        synchronized (this) {
            // Only a held lock can be asked to release; in any other state the call changes
            // nothing.
            if (state == State.GRANTED) {
                state = State.GRANTED_RELEASE_REQUESTED;
            }
            invokeListenerAsync();
        }
    }

    public void granted() {
        if (log) {
            LOG.info("lock %s granted()", description);
        }
        synchronized (this) {
            // A grant arriving after release or abandonment is ignored.
            if (state == State.REQUESTED) {
                state = State.GRANTED;
            }
            invokeListenerAsync();
        }
    }

    @Override
    public DeviceStatusControlLockState getState() {
        synchronized (this) {
            switch (state) {
                case REQUESTED:
                    return DeviceStatusControlLockState.WAITING;
                case GRANTED:
                    return DeviceStatusControlLockState.GRANTED;
                case GRANTED_RELEASE_REQUESTED:
                    return DeviceStatusControlLockState.RELEASE_REQUESTED;
                // The default case covers both RELEASED and ABANDONED, so callers see an abandoned
                // lock as released.
                default:
                    return DeviceStatusControlLockState.RELEASED;
            }
        }
    }

    @Override
    public boolean isGranted() {
        synchronized (this) {
            // A lock that has been asked to release still counts as held until release is called.
            return state == State.GRANTED || state == State.GRANTED_RELEASE_REQUESTED;
        }
    }
}
