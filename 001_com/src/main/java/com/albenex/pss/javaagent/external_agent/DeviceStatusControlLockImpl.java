/*
 * Implements a device status control lock as a small state machine driven by granted, abandoned,
 * requestRelease and release. Each transition is reported to a listener on the listener's own
 * executor rather than on the calling thread. State changes happen under the object's monitor,
 * while callbacks run outside it in a single draining task, so transitions made in quick
 * succession can arrive as one jump. Subclasses supply notifyLockRelease, which release invokes
 * after the state change.
 */
package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.util.Log;

public abstract class DeviceStatusControlLockImpl implements DeviceStatusControlLock {

    private static final Log LOG = Log.makeLog();

    private enum State {
        REQUESTED,
        GRANTED,
        ABANDONED,
        GRANTED_RELEASE_REQUESTED,
        RELEASED
    }

    private String description;
    private boolean log;

    /**
     * state is the current state; reportedState is the last state delivered to the listener, and a
     * difference between them means a callback is due.
     */
    private State state;
    private State reportedState;
    /**
     * True while a drain task is queued or running, so at most one exists at a time.
     */
    private boolean scheduledListener;
    private DeviceStatusControlLockListener listener;

    public DeviceStatusControlLockImpl(String description, boolean log) {
        this.description = description;
        this.log = log;
        state = State.REQUESTED;
        reportedState = State.REQUESTED;
    }

    @Override
    public void setListener(DeviceStatusControlLockListener listener) {
        synchronized (this) {
            // Only one listener may be set; setting it also reports any state reached before it
            // was attached.
            assert this.listener == null;
            this.listener = listener;
            invokeListenerAsync();
        }
    }

    private void invokeListenerAsync() {
        // Every caller holds the monitor, so this check and the flag update cannot interleave with
        // a transition.
        if (!scheduledListener && listener != null && state != reportedState) {
            scheduledListener = true;
            listener.execute(new Runnable() {
                public void run() {
                    State fromState, toState;
                    DeviceStatusControlLockListener lockListener;
                    while (true) {
                        // Each pass snapshots the state and marks it reported under the monitor,
                        // then calls the listener without it, so a callback can call back into
                        // this lock; changes made meanwhile are picked up by the next pass.
                        synchronized (DeviceStatusControlLockImpl.this) {
                            if (state == reportedState) {
                                scheduledListener = false;
                                return;
                            }
                            fromState = reportedState;
                            toState = state;
                            lockListener = listener;
                            reportedState = state;
                        }
                        if (fromState == State.REQUESTED && (toState == State.GRANTED_RELEASE_REQUESTED || toState == State.GRANTED)) {
                            // A collapsed jump is replayed in steps: REQUESTED to
                            // GRANTED_RELEASE_REQUESTED fires lockAcquired, then, since fromState
                            // is now GRANTED, lockReleaseRequested.
                            fromState = State.GRANTED;
                            try {
                                lockListener.lockAcquired(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock granted");
                            }
                        }
                        if (fromState == State.GRANTED && toState == State.GRANTED_RELEASE_REQUESTED) {
                            try {
                                lockListener.lockReleaseRequested(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release request");
                            }
                        }
                        if (fromState == State.REQUESTED && toState == State.ABANDONED) {
                            try {
                                lockListener.lockFailed(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock abandoned");
                            }
                        }
                        // A jump straight from REQUESTED to RELEASED matches no branch, so no
                        // callback fires for it.
                        if ((fromState == State.GRANTED_RELEASE_REQUESTED || fromState == State.GRANTED) && toState == State.RELEASED) {
                            try {
                                lockListener.lockReleased(DeviceStatusControlLockImpl.this);
                            } catch (Throwable t) {
                                LOG.error(t, "Error notifying of lock release");
                            }
                        }
                    }
                 }
            });
        }
    }

    @Override
    public void release() {
        if (log) {
            LOG.info("lock %s release()", description);
        }
        synchronized (this) {
            // Release is accepted from any state, unlike the other transitions, and
            // notifyLockRelease runs after the monitor is left.
            state = State.RELEASED;
            invokeListenerAsync();
        }
        notifyLockRelease();
    }
    
    protected abstract void notifyLockRelease();

    public void abandoned() {
        if (log) {
            LOG.info("lock %s abandoned()", description);
        }
        synchronized (this) {
            // Only a waiting lock can be abandoned; in other states the call only re-checks for
            // pending callbacks.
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
            case REQUESTED: return DeviceStatusControlLockState.WAITING;
            case GRANTED: return DeviceStatusControlLockState.GRANTED;
            case GRANTED_RELEASE_REQUESTED: return DeviceStatusControlLockState.RELEASE_REQUESTED;
            // ABANDONED and RELEASED both map to RELEASED.
            default: return DeviceStatusControlLockState.RELEASED;
            }
        }
    }

    @Override
    public boolean isGranted() {
        synchronized (this) {
            return state == State.GRANTED || state == State.GRANTED_RELEASE_REQUESTED;
        }
    }

}
