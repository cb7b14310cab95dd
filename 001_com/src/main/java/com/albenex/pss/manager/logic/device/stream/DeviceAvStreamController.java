/*
 * Keeps one switchable output stream per device and points it either at an Albenex initiating
 * stream, when the device reports websocket availability, or at a blue screen otherwise. Changes
 * in the device, its operator, its silo, or the camera and mic selection lead to updateStream.
 * That method rebuilds the initiating stream only when the selected sources differ from the ones
 * it was built with. It then tells the operator controller when streaming starts and pushes the
 * device's streaming flag from the current receiver count. A reentrant read/write lock guards the
 * current stream and the source selection. Back-channel availability is fanned out to registered
 * listeners.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.BaseSourceAvStream;
import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamBackChannelSettings;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamInitiatingAvStream;
import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DeviceAvStreamController implements BaseSourceAvStream.AvStreamReceiversListener {

    private final SecurableAvStreamSwitch switchStream;  // One stream for each device
    /**
     * Null whenever the device is not in websocket mode; replaced, never mutated in place, when
     * the camera or mic selection changes.
     */
    private AlbenexStreamInitiatingAvStream albenexStream;
    private final LiveStreamManager streamManager;
    private final DeviceController dc;
    /**
     * Can be set while operatorController is null, when the manager has no controller yet for that
     * operator.
     */
    private Long operatorId;
    private OperatorAvStreamController operatorController;
    private Silo deviceSilo;

    /**
     * Last availability reported by the current stream, null until the first report; written while
     * holding the listener list's monitor.
     */
    private AvStreamConsumerAvailability backChannelAvailability;
    private final List<AvStreamConsumerListener> backChannelAvailabilityListeners = new ArrayList<>();

    /**
     * Reentrant, so a write-lock holder may also take the read lock, as
     * needToCreateNewStreamForUpdatedMicOrCamera and the selection getters do from inside
     * updateStream.
     */
    private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    // Tracks the connected cameras/mics and which of them are selected for streaming
    private final DeviceAvControllerStreamSource streamSource;

    public DeviceAvStreamController(LiveStreamManager streamManager, DeviceController dc) {
        this.streamManager = streamManager;
        this.dc = dc;
        this.deviceSilo = dc.getSilo();

        this.switchStream = new SecurableAvStreamSwitch(streamManager,
                "device " + dc.getDid(), dc, null);

        List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();
        List<ExternalAgentDeviceCameraAdto> cams = dc.getConnectedCameras();
        // The callback reruns updateStream with streamStateChanged true, so stream-control
        // listeners are told.
        this.streamSource = new DeviceAvControllerStreamSource(() -> updateStream(true), cams, mics);

        // Sets the first source without firing a controls-changed event.
        updateStream(false);
    }

    public void shutdown() {
        closeAlbenexStreamIfAny();
    }

    public void deviceUpdated() {
        updateSilo();
        updateOperator();
        // The source check runs under the write lock and its result becomes streamStateChanged, so
        // controls-changed fires only when the sources were invalidated; the lock is released and
        // retaken by updateStream.
        updateStream(writeLockedOp(() -> {
            List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();
            List<ExternalAgentDeviceCameraAdto> cams = dc.getConnectedCameras();
            return streamSource.checkSourcesAndReturnIfInvalidated(cams, mics);
        }));
    }

    public SecurableAvStreamSwitch getStream() {
        return switchStream;
    }

    public boolean isStreamAvailable() {
        return albenexStream != null;
    }

    /**
     * Runs under the write lock, so it never runs alongside another update, a reader, or a camera
     * or mic selection change.
     */
    private void updateStream(boolean streamStateChanged) {
        writeLockedOp(() -> {
            boolean hadInitialStream = isStreamAvailable();
            switch (dc.getStreamAvailability()) {
                case WS:
                    setWebsocketStream();
                    break;
                default:
                    this.switchStream.setSource(blueScreen());
                    this.closeAlbenexStreamIfAny();
                    break;
            }

            // True only on the transition from no Albenex stream to one, e.g. blue screen to
            // websocket, not on a rebuild of an existing stream.
            boolean hasStartedStreaming = (!hadInitialStream && isStreamAvailable());

            if (operatorController != null) {
                if (hasStartedStreaming) {
                    operatorController.deviceStartedStreaming(this);
                }
            }
            if (streamStateChanged) {
                streamManager.fireStreamControlsChanged(this);
            }

            // Refreshes the device's streaming flag, which goes false after the stream is closed.
            hasStreamReceiversUpdated();
        });
    }

    private void setWebsocketStream() {
        AlbenexStreamInitiatingAvStream streamToSet;
        boolean needNewStream = (albenexStream == null || needToCreateNewStreamForUpdatedMicOrCamera());

        if (needNewStream) {
            streamToSet = createStreamForSelectedSources(this);
        } else {
            streamToSet = albenexStream;
        }

        // Reapplied even when the existing stream is reused, so a changed initiator takes effect
        // without a rebuild.
        streamToSet.setInitiator(dc.getAlbenexStreamInitiator());

        // The new stream is put into the switch before the old one is closed, so the switch is
        // never left on a closed stream.
        switchStream.setSource(streamToSet);

        if (albenexStream != null && needNewStream) {
            albenexStream.close();
            // Detached after closing so late reports from the replaced stream cannot overwrite
            // backChannelAvailability.
            albenexStream.setStreamConsumerAvailabilityListener(null);
        }

        albenexStream = streamToSet;

        albenexStream.setStreamConsumerAvailabilityListener(availability -> {
            List<AvStreamConsumerListener> activeListeners;
            synchronized (backChannelAvailabilityListeners) {
                backChannelAvailability = availability;
                // Listeners are copied under the monitor and called outside it, so a listener
                // added during a callback neither blocks nor disturbs the iteration.
                activeListeners = new ArrayList<>(backChannelAvailabilityListeners);
            }
            activeListeners.forEach(l -> l.consumerAvailabilityChanged(availability));
        });
    }

    public void addBackChannelAvailabilityListener(AvStreamConsumerListener listener) {
        synchronized (backChannelAvailabilityListeners) {
            backChannelAvailabilityListeners.add(listener);
        }
        // Replays the last known availability straight away, which is null if no stream has
        // reported yet.
        listener.consumerAvailabilityChanged(backChannelAvailability);
    }

    /**
     * Compares the camera and mic the current stream was built with against the current selection;
     * any difference means a new stream is needed, e.g. switching from front to rear camera.
     */
    private boolean needToCreateNewStreamForUpdatedMicOrCamera() {
        return readLockedOp(() ->
                albenexStream != null && (
                   !albenexStream.getCameraStreamSource().equals(streamSource.getSelectedCameraName()) ||
                    !albenexStream.getMicStreamSource().equals(streamSource.getSelectedMicName())));
    }

    private AlbenexStreamInitiatingAvStream createStreamForSelectedSources(
            DeviceAvStreamController streamController) {
        AlbenexStreamBackChannelSettings backChannelSettings = dc.getLogic().getInitSettings().getStreamBackChannelSettings();
        AlbenexStreamInitiatingAvStream newStream = new AlbenexStreamInitiatingAvStream(
                streamManager.getExecutor(), 
                streamManager.getCodecManager(), dc.getDid() + "-es", streamManager, backChannelSettings,
                getSelectedMicName(), getSelectedCameraName(), getOperationsToExecuteWhenStreamUnwatched()
        );
        // Lets the new stream call hasStreamReceiversUpdated when its receivers change.
        newStream.addAvStreamReceiverListener(streamController);
        return newStream;
    }

    private AlbenexStreamInitiatingAvStream.ExecuteOnTimeout[] getOperationsToExecuteWhenStreamUnwatched() {
        // Acts only if the timed-out stream is still current or none exists, so a timeout from a
        // stream already replaced cannot reset the present selection.
        Consumer<AlbenexStreamInitiatingAvStream> resetChannels = (timedOutStream) -> writeLockedOp(() -> {
            if (albenexStream == null || timedOutStream == albenexStream) {
                List<ExternalAgentDeviceCameraAdto> cams = dc.getConnectedCameras();
                List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();
                this.streamSource.clearSelectedCameraAndMicName(cams, mics);
            }
        });
        // Read once per stream creation, so a settings change applies to the next stream built.
        final int afterSeconds = dc.getLogic().getInitSettings().getTimeoutForResettingLiveStreamAVSource();
        return new AlbenexStreamInitiatingAvStream.ExecuteOnTimeout[] {new AlbenexStreamInitiatingAvStream.ExecuteOnTimeout(resetChannels, afterSeconds)};
    }


    private AvStream blueScreen() {
        UiBundle.Key blueScreenType = (dc.getAssignedOperator() != null) ? UiBundle.Key.StreamDeviceNotStreaming :
                UiBundle.Key.StreamDeviceNotAssigned;

        return streamManager.getBlueScreen(blueScreenType);
    }

    private void updateOperator() {
        PssUserOrGroup deviceOperator = dc.getAssignedOperator();
        // Compared by id, so a reassignment to the same operator does nothing.
        Long newOperatorId = (deviceOperator == null) ? null : deviceOperator.getId();
        if (!ObjectUtil.areEqual(newOperatorId, operatorId)) {
            if (operatorController != null) {
                operatorController.removeDevice(this);
                operatorController = null;
            }
            operatorId = newOperatorId;
            if (newOperatorId != null) {
                // May return null; the device then stays detached until setInitialOperator
                // attaches it.
                operatorController = streamManager.getOperatorStreamControllerIfExists(newOperatorId);
                if (operatorController != null) {
                    operatorController.addDevice(this);
                }
            }
        }
    }

    private void updateSilo() {
        Silo newDeviceSilo = dc.getSilo();
        if (!ObjectUtil.areEqual(newDeviceSilo, deviceSilo)) {
            deviceSilo = newDeviceSilo;
            // The manager is told only when the silo actually differs.
            streamManager.deviceSiloUpdated();
        }
    }

    /**
     * The argument must be non-null since its id is read; any earlier controller is detached first
     * so the device belongs to one operator controller.
     */
    public void setInitialOperator(OperatorAvStreamController operatorController) {
        if (this.operatorController != null) {
            this.operatorController.removeDevice(this);
        }
        this.operatorController = operatorController;
        this.operatorId = operatorController.getOperatorId();
        operatorController.addDevice(this);
    }

    @Override
    public String toString() {
        return dc.getDid();
    }

    @Override
    public void hasStreamReceiversUpdated() {
        // Read into a local so the null check and the call use the same stream even if another
        // thread swaps the field.
        var c = this.albenexStream;
        boolean streaming = (c != null && c.hasStreamReceivers());
        dc.setStreaming(streaming);
    }

    private void closeAlbenexStreamIfAny() {
        if (albenexStream != null) {
            albenexStream.close();
            albenexStream = null;
        }
    }

    public DeviceController getController() {
        return dc;
    }

    enum CameraSource {
        front_camera("Front camera", "wireless 1", "wireless 2", "cabin", "wired 1", "wired 2"),
        rear_camera("Rear camera", "wireless 1", "wireless 2", "cabin", "wired 1", "wired 2"),
        cabin_camera("Cabin camera", "cabin", "wired 1", "wired 2"),
        right_camera("Right camera", "cabin", "wired 1", "wired 2"),
        left_camera("Left camera", "cabin", "wired 1", "wired 2");

        final String name;
        /**
         * Maps each default mic name to its position in the constructor list, starting at 1.
         */
        private final Map<String, Integer> priorityOrderForDefaultMicSelection;

        CameraSource(String name, String ... defaultMics) {
            this.name = name;
            this.priorityOrderForDefaultMicSelection = new HashMap<>();
            if (defaultMics.length > 0) {
                // A mutable counter is needed because lambda captures must be effectively final.
                AtomicInteger priority = new AtomicInteger(1);
                Arrays.stream(defaultMics).forEach(micName ->
                        priorityOrderForDefaultMicSelection.put(micName, priority.getAndIncrement()));
            }
        }

        /**
         * Keeps only connected mics whose names appear in the map and returns the one with the
         * lowest priority; for front_camera with "cabin" (3) and "wired 1" (4) connected it
         * returns "cabin", and it is empty when none match.
         */
        Optional<String> defaultMic(List<ExternalAgentDeviceMicrophoneAdto> mics) {
            return mics.stream()
                    .filter(mic -> priorityOrderForDefaultMicSelection.containsKey(mic.name))
                    .map(mic -> mic.name)
                    .min(Comparator.comparing(priorityOrderForDefaultMicSelection::get));
        }

        /**
         * Matches the display name ignoring case, so "FRONT camera" gives front_camera; a null or
         * unknown name gives empty.
         */
        static Optional<CameraSource> forCamera(String cameraName) {
            return Arrays.stream(CameraSource.values())
                    .filter(c -> c.name.equalsIgnoreCase(cameraName))
                    .findFirst();
        }
    }

    public Optional<String> getSelectedCameraName() {
        return readLockedOp(streamSource::getSelectedCameraName);
    }

    public void setSelectedCameraName(String name) {
        // Reads the device's current camera and mic lists under the same lock as the selection
        // change.
        writeLockedOp(() -> {
            List<ExternalAgentDeviceCameraAdto> cams = dc.getConnectedCameras();
            List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();
            streamSource.setSelectedCameraName(name, cams, mics);
        });
    }

    public Optional<String> getSelectedMicName() {
        return readLockedOp(streamSource::getSelectedMicName);
    }

    public void setSelectedMicName(String name) {
        writeLockedOp(() -> {
            List<ExternalAgentDeviceMicrophoneAdto> mics = dc.getConnectedMics();
            streamSource.setSelectedMicName(name, mics);
        });
    }

    private void readLockedOp(Runnable op) { lockedOp(op, readLock); }
    private <T> T readLockedOp(Supplier<T> op) { return lockedOp(op, readLock); }
    private void writeLockedOp(Runnable r) { lockedOp(r, writeLock); }
    private <T> T writeLockedOp(Supplier<T> op) { return lockedOp(op, writeLock); }

    /**
     * Unlocks in finally so an exception from the operation cannot leave the lock held.
     */
    private void lockedOp(Runnable r, Lock l) {
        l.lock();
        try {
            r.run();
        } finally {
            l.unlock();
        }
    }

    private <T> T lockedOp(Supplier<T> op, Lock l) {
        l.lock();
        try {
            return op.get();
        } finally {
            l.unlock();
        }
    }

    public AlbenexStreamPassiveAvStream.AlbenexStreamBackStreamToken setAudioBackStream(AvStream stream) {
        // Returns null when there is no Albenex stream; the read lock keeps the stream from being
        // swapped or closed during the call.
        return readLockedOp(() -> albenexStream == null ? null : albenexStream.setBackStream(stream));
    }
}
