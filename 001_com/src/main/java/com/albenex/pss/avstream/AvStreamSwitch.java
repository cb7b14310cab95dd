/*
 * Forwards a set of stream receivers to whichever AvStream is currently the source, keeping them
 * attached across source changes. setSource detaches every receiver from the old source, sends
 * stops for the wrappers that say one is due now, then attaches all receivers to the new source.
 * Switches can be chained: target listeners are handed down through nested switch sources, so each
 * is told of the innermost stream that is not a switch. switchMutex serialises whole switches,
 * mutex guards the receivers and the source, and targetListeners is its own lock, taken in that
 * order.
 */
package com.albenex.pss.avstream;

import com.albenex.pss.util.Log;

import java.util.ArrayList;

public class AvStreamSwitch implements AvStream {
    private static final Log LOG = Log.makeLog();

    private final Object switchMutex = new Object();
    private final Object mutex = new Object();
    private final String name;
    /**
     * Kept even while there is no source, so that every setSource re-attaches them.
     */
    private final ArrayList<AvStreamReceiverWrapper> receivers = new ArrayList<>();
    private final ArrayList<AvStreamSwitchListener> targetListeners = new ArrayList<>();

    private AvStream source;

    public AvStreamSwitch(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void addStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        synchronized (mutex) {
            receivers.add(listenerWrapper);

            LOG.info("addStreamReceiver - attaching receiver to %s", source);

            if (source != null) {
                source.addStreamReceiver(listenerWrapper);
            }
        }
    }

    @Override
    public void removeStreamReceiver(AvStreamReceiverWrapper listenerWrapper) {
        synchronized (mutex) {
            if (receivers.remove(listenerWrapper)) {
                LOG.info("removeStreamReceiver - removing receiver from %s", source);

                if (source != null) {
                    source.removeStreamReceiver(listenerWrapper);
                }
            }
        }
    }

    /**
     * The new listener learns the current target at once. With a switch as source, the innermost
     * switch reports it; with no source, it receives null.
     */
    public void addTargetListener(AvStreamSwitchListener targetListener) {
        synchronized (targetListeners) {
            targetListeners.add(targetListener);
            setNewSourceForTarget(targetListener);
        }
    }

    /**
     * Only unregisters the listener from nested switches; the listener itself gets no callback.
     */
    public void removeTargetListener(AvStreamSwitchListener targetListener) {
        synchronized (targetListeners) {
            if (targetListeners.remove(targetListener)) {
                removeSourceForTarget(targetListener);
            }
        }
    }

    public boolean hasSource() {
        return source != null;
    }

    public void setSource(AvStream source) {
        synchronized (switchMutex) {
            ArrayList<AvStreamReceiverWrapper> stopStreamWrappers = null;

            synchronized (mutex) {
                // Setting the same source again returns early, so receivers see no stop.
                if (this.source == source) {
                    return;
                }

                LOG.info("Switch %s to %s (%s listeners)", name, source, receivers.size());

                if (this.source != null) {
                    for (AvStreamReceiverWrapper wrapper : receivers) {
                        this.source.removeStreamReceiver(wrapper);

                        // beforeSendStop runs under mutex, but the stops it asks for are collected
                        // and sent after the lock is released.
                        if (wrapper.beforeSendStop("switched")) {
                            if (stopStreamWrappers == null) {
                                stopStreamWrappers = new ArrayList<>();
                            }
                            stopStreamWrappers.add(wrapper);
                        }
                    }
                }

                synchronized (targetListeners) {
                    targetListeners.forEach(this::removeSourceForTarget);
                    // The source stays null while the stops are sent, so hasSource reports false
                    // between the two phases.
                    this.source = null;
                }
            }

            if (stopStreamWrappers != null) {
                for (AvStreamReceiverWrapper wrapper : stopStreamWrappers) {
                    wrapper.sendStop();
                }
            }

            synchronized (mutex) {
                synchronized (targetListeners) {
                    this.source = source;

                    if (source != null) {
                        // Receivers are attached to the new source before target listeners are
                        // notified.
                        for (AvStreamReceiverWrapper wrapper : receivers) {
                            source.addStreamReceiver(wrapper);
                        }
                    }

                    targetListeners.forEach(this::setNewSourceForTarget);
                }
            }
        }
    }

    protected AvStream getSource() {
        return source;
    }

    protected AvStream getTarget() {
        // Follows nested switches down to the first source that is not a switch; the result is
        // null if any switch on the way has no source.
        if (source instanceof AvStreamSwitch) {
            return ((AvStreamSwitch)source).getTarget();
        } else {
            return source;
        }
    }

    private void setNewSourceForTarget(AvStreamSwitchListener targetListener) {
        if (source instanceof AvStreamSwitch) {
            ((AvStreamSwitch)source).addTargetListener(targetListener);
        } else {
            targetListener.targetStreamChanged(source);
        }
    }

    private void removeSourceForTarget(AvStreamSwitchListener targetListener) {
        if (source instanceof AvStreamSwitch) {
            ((AvStreamSwitch)source).removeTargetListener(targetListener);
        }
    }
}
