package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceStreamState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.StringUtil;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Class to hold state about devices connected to Device AV controller.
 */
class DeviceAvControllerStreamSource {

    /**
     * Call this whenever an update to the data has changed.
     */
    private final Runnable uponChangeCall;

    /**
     * The name of the selected camera, if available
     */
    private Optional<String> selectedCameraName;

    /**
     * The name of the selected microphone, if available
     */
    private Optional<String> selectedMicName;

    /**
     * Starts with the first listed camera and the mic that suits it, or empty selections when none
     * are connected.
     */
    DeviceAvControllerStreamSource(Runnable uponChangeCall, List<ExternalAgentDeviceCameraAdto> cams, List<ExternalAgentDeviceMicrophoneAdto> mics) {
        this.uponChangeCall = uponChangeCall;
        selectedMicName = Optional.empty();
        selectedCameraName = getDefaultCameraIfAvailable(cams);
        selectedCameraName.ifPresent(name -> {
            selectedMicName = getDefaultMicFor(name, mics, selectedMicName);
        });
    }

    /**
     * Get the current selected camera name if one is selected.
     */
    Optional<String> getSelectedCameraName() {
        return selectedCameraName;
    }

    /**
     * Get the current selected microphone name if one is selected.
     */
    Optional<String> getSelectedMicName() {
        return selectedMicName;
    }

    /**
     * Sets the currently selected camera name, if it names a valid connected camera.
     */
    void setSelectedCameraName(String name, List<ExternalAgentDeviceCameraAdto> cams, List<ExternalAgentDeviceMicrophoneAdto> mics) {
        Optional<String> newValue = Optional.ofNullable(StringUtil.trimToNull(name));
        // Names are checked untrimmed but stored trimmed; an invalid or unchanged camera is
        // ignored without notifying.
        if (isValidCamera(name, cams) && !newValue.equals(selectedCameraName)) {
            selectedCameraName = newValue;
            // Keeps the current mic when no better default exists, and only replaces it with a
            // present value.
            Optional<String> newName = getDefaultMicFor(selectedCameraName.orElse(""), mics, selectedMicName);
            if (newName.isPresent() && !newName.equals(selectedMicName)) {
                selectedMicName = newName;
            }
            uponChangeCall.run();
        }
    }

    /**
     * Gets the default camera by taking the first one from connected at the moment.
     */
    private Optional<String> getDefaultCameraIfAvailable(List<ExternalAgentDeviceCameraAdto> connected) {
        // The first entry is taken whatever its streaming state, so the default camera may be
        // disabled.
        return connected.stream().map(entry -> entry.name).findFirst();
    }

    /**
     * Returns empty if there are no valid mics, the default mic for the selected camera if one
     * is selected, otherwise the first valid mic.
     */
    private Optional<String> getDefaultMicIfAvailable(List<ExternalAgentDeviceMicrophoneAdto> mics) {
        List<ExternalAgentDeviceMicrophoneAdto> validMics = getValidMics(mics);
        if (validMics.isEmpty()) {
            return Optional.empty();
        }
        if (selectedCameraName.isPresent()) {
            // Delegates so the camera source's preferred mic takes priority over simply the first
            // valid one.
            return getDefaultMicFor(selectedCameraName.get(), mics, selectedMicName);
        } else {
            return Optional.of(validMics.get(0).name);
        }
    }

    /**
     * Returns a suitable microphone for the camera. Prefers the camera source's default mic,
     * then the given fall-through if still valid, and if none, the first available.
     */
    private Optional<String> getDefaultMicFor(String selectedCameraName, List<ExternalAgentDeviceMicrophoneAdto> mics, Optional<String> defaultFallThrough) {
        // A blank camera name always yields empty, even when valid mics exist.
        if (!StringUtils.isBlank(selectedCameraName)) {
            Optional<DeviceAvStreamController.CameraSource> forCamera = DeviceAvStreamController.CameraSource.forCamera(selectedCameraName.trim());
            List<ExternalAgentDeviceMicrophoneAdto> fromValidMics = getValidMics(mics);
            Optional<String> defaulted = forCamera.flatMap(source -> source.defaultMic(fromValidMics));
            if (defaulted.isPresent()) {
                return defaulted;
            }
            // The previous mic is kept only while it is still connected and usable.
            if (defaultFallThrough.isPresent() && isValidMic(defaultFallThrough.get(), mics)) {
                return defaultFallThrough;
            }
            if (!fromValidMics.isEmpty()) {
                return Optional.of(fromValidMics.get(0).name);
            }
        }
        return Optional.empty();
    }

    /**
     * Returns just the valid microphones
     */
    private List<ExternalAgentDeviceMicrophoneAdto> getValidMics(List<ExternalAgentDeviceMicrophoneAdto> connected) {
        // A null list is treated as no mics.
        return connected != null ? connected.stream().filter(this::isValidMic).collect(Collectors.toList()) : Collections.emptyList();
    }

    void clearSelectedCameraAndMicName(List<ExternalAgentDeviceCameraAdto> cams, List<ExternalAgentDeviceMicrophoneAdto> mics) {
        selectedCameraName = getDefaultCameraIfAvailable(cams);
        selectedMicName = Optional.empty();
        // Passing empty as the fallback forces a fresh default instead of keeping the old mic.
        selectedMicName = getDefaultMicFor(selectedCameraName.orElse(""), mics, Optional.empty());
        uponChangeCall.run();
    }

    /**
     * Is the name of a connected stream source (name not null and still responding correctly)
     */
    boolean isValidCamera(String cameraName, List<ExternalAgentDeviceCameraAdto> connected) {
        // Requires an exact name match with a connected entry that is neither disabled nor
        // unavailable.
        return StringUtil.isNotEmpty(cameraName) && connected.stream().anyMatch(c -> c.name.equals(cameraName) && isValidCamera(c));
    }

    /**
     * Is the camera still connected (not disabled or unavailable?).
     * @param mic the adto
     */
    private boolean isValidCamera(ExternalAgentDeviceCameraAdto mic) {
        return !mic.streamingState.equals(DeviceStreamState.disabled) && !mic.streamingState.equals(DeviceStreamState.unavailable);
    }

    void setSelectedMicName(String name, List<ExternalAgentDeviceMicrophoneAdto> mics) {
        Optional<String> newValue = Optional.ofNullable(StringUtil.trimToNull(name));
        if (isValidMic(name, mics) && !newValue.equals(selectedMicName)) {
            selectedMicName = newValue;
            uponChangeCall.run();
        }
    }

    /**
     * Is the name of a connected stream source (name not null and still responding correctly)
     */
    private boolean isValidMic(String micName, List<ExternalAgentDeviceMicrophoneAdto> connected) {
        return StringUtil.isNotEmpty(micName) && connected.stream().anyMatch(c -> c.name.equals(micName) && isValidMic(c));
    }

    /**
     * Is the mic still connected (not disabled or unavailable?).
     */
    private boolean isValidMic(ExternalAgentDeviceMicrophoneAdto mic) {
        return !mic.streamingState.equals(DeviceStreamState.disabled) && !mic.streamingState.equals(DeviceStreamState.unavailable);
    }

    /**
     * Check the cameras and mics to see if we need to reset the state and return true if so.
     */
    boolean checkSourcesAndReturnIfInvalidated(List<ExternalAgentDeviceCameraAdto> cams, List<ExternalAgentDeviceMicrophoneAdto> mics) {
        assert (cams != null && mics != null);
        boolean streamSourceUpdated = false;
        // Resets when nothing is selected but cameras exist, or when the selected camera is no
        // longer valid; the new default may still be empty.
        if (getSelectedCameraName().isEmpty() && !cams.isEmpty() || (getSelectedCameraName().isPresent() && !isValidCamera(getSelectedCameraName().get(), cams))) {
            streamSourceUpdated = true;
            selectedCameraName = getDefaultCameraIfAvailable(cams);
        }
        // The mic is checked independently of the camera change, and its new default follows the
        // camera just chosen.
        if (getSelectedMicName().isEmpty() && !mics.isEmpty() || (getSelectedMicName().isPresent() && !isValidMic(getSelectedMicName().orElse(""), mics))) {
            streamSourceUpdated = true;
            selectedMicName = getDefaultMicIfAvailable(mics);
        }
        return streamSourceUpdated;
    }

}
