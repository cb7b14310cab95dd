/*
 * Feeds one device's camera and microphone selection to a visitor's live view. An event is raised
 * when the matching stream controller reports a control change, or when the set of connected
 * cameras or microphones changes. Each event re-checks the visitor's live-view permission; without
 * it, the event carries the device id with empty lists and no selections. The constructor takes a
 * snapshot of the connected devices so later updates can be compared against it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

class LiveViewStreamSubscription extends FeedLogicSubscription implements PssServerListener.DevicesStreamingControlsListener, PssServerListener.DeviceListener {

    private final DeviceController deviceController;
    private final DeviceAvStreamController streamController;
    private final PssVisit visit;

    /**
     * Snapshots are compared as sets, so a change in order or in duplicates within the
     * controller's lists does not count as a change. They are replaced only when a difference is
     * found.
     */
    private HashSet<ExternalAgentDeviceCameraAdto> deviceCams;
    private HashSet<ExternalAgentDeviceMicrophoneAdto> deviceMics;

    public LiveViewStreamSubscription(FeedController feed, DeviceController deviceController, DeviceAvStreamController streamController, PssVisit visit) {
        super(feed);
        this.deviceController = deviceController;
        this.streamController = streamController;
        this.visit = visit;
        this.deviceCams = new HashSet<>(deviceController.getConnectedCameras());
        this.deviceMics = new HashSet<>(deviceController.getConnectedMics());
    }

    @Override
    public FeedEventAdto createEvent() {
        // Permission is checked on every event rather than once when subscribing, so a visitor who
        // loses the right gets empty lists on the next event.
        return hasRequiredPermission() ? adto() : emptyAdto();
    }

    private boolean hasRequiredPermission() {
        return new DeviceAllowedActions(deviceController, visit).allowViewLive();
    }

    private FeedEventAdto adto() {
        // The selected names are null when the stream controller has no selection.
        return new FeedEventAdto.DeviceAvStreamSelection(deviceController.getDid(), deviceController.getConnectedCameras(),
                streamController.getSelectedCameraName().orElse(null), deviceController.getConnectedMics(), streamController.getSelectedMicName().orElse(null));
    }

    private FeedEventAdto emptyAdto() {
        return new FeedEventAdto.DeviceAvStreamSelection(deviceController.getDid(), Collections.emptyList(), null, Collections.emptyList(), null);
    }

    @Override
    public void deviceStreamControlsUpdated(DeviceAvStreamController controller) {
        // Compares by identity, so only the stream controller instance given at construction
        // triggers an event.
        if (controller == streamController) {
            triggerEvent();
        }
    }

    @Override
    public void deviceUpdated(DeviceController controller) {
        // Updates for this device that leave its cameras and microphones unchanged are ignored, so
        // subscribers are not sent identical events.
        if (controller == deviceController) {
            List<ExternalAgentDeviceCameraAdto> newCams = controller.getConnectedCameras();
            List<ExternalAgentDeviceMicrophoneAdto> newMics = controller.getConnectedMics();
            if (isDifferent(newCams, newMics)) {
                deviceCams = new HashSet<>(newCams);
                deviceMics = new HashSet<>(newMics);
                triggerEvent();
            }
        }
    }

    private boolean isDifferent(List<ExternalAgentDeviceCameraAdto> newCams, List<ExternalAgentDeviceMicrophoneAdto> newMics) {
        // Example: old cameras {c1, c2} and a new list [c2, c1] are equal as sets, so no event is
        // sent; adding c3 makes them differ. The comparison depends on the DTO classes' equals and
        // hashCode.
        return !new HashSet<>(newCams).equals(deviceCams) || !new HashSet<>(newMics).equals(deviceMics);
    }
}
