/*
 * Models one slot on a wall, which is either empty or showing a device's video. switchToLiveView
 * binds a device and its stream controller and takes a snapshot of the device's data.
 * updateFromDevice later compares that snapshot with the device and reports whether anything
 * changed, so the caller knows whether to notify. updateStreamControls keeps the camera and
 * microphone lists and the selected camera and microphone in liveViewConfig in step with the
 * device and controller. lastSwitchTime marks the latest switch or selection change and decides
 * which panel is reused first.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.DeviceAvStreamController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceRecordingStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.TvmLiveViewAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TvmPanel
{
    public enum TvmPanelType
    {
        EMPTY,
        VIDEO
    }

    /**
     * Position on the wall, fixed at construction.
     */
    public final int index;

    private TvmPanelType type;
    private DeviceController device;
    private DeviceAvStreamController deviceAvStreamController;

    // camera and mic information as reported by the device
    private List<ExternalAgentDeviceCameraAdto> deviceCameras;
    private List<ExternalAgentDeviceMicrophoneAdto> deviceMicrophones;

    private String deviceId;
    private String deviceName;

    /**
     * Copy of the connected cameras last reported by the device.
     *
     * Null if the device reports none.
     */
    private List<ExternalAgentDeviceCameraAdto> cameras;
    /**
     * Null when the device reports no microphones.
     */
    private List<ExternalAgentDeviceMicrophoneAdto> microphones;

    // Associated live view controls and live streams.
    private TvmLiveViewAdto liveViewConfig;
    /**
     * Milliseconds of the last switch, reset or selection change.
     */
    private long lastSwitchTime;
    private PssUserOrGroup operator;
    private List<DeviceGpioAdto> gpioStates;
    /**
     * Starts as a status built with false and is reset to the same in switchToEmpty.
     */
    private DeviceRecordingStatusAdto recordingStatus = new DeviceRecordingStatusAdto(false);
    private boolean isEscalated;
    private boolean isConnected;

    /**
     * A new panel starts empty, stamped with the current time.
     */
    public TvmPanel(int index)
    {
        this.index = index;
        this.type = TvmPanelType.EMPTY;
        updateSwitchTime();
    }

    public TvmPanelType getType()
    {
        return type;
    }

    public DeviceController getDevice()
    {
        return device;
    }

    public String getDeviceId()
    {
        return deviceId;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public TvmLiveViewAdto getLiveViewConfig()
    {
        return liveViewConfig;
    }

    public long getLastSwitchTime()
    {
        return lastSwitchTime;
    }

    public PssUserOrGroup getOperator()
    {
        return operator;
    }

    public List<DeviceGpioAdto> getGpioStates()
    {
        return gpioStates;
    }

    public DeviceRecordingStatusAdto getRecordingStatus()
    {
        return recordingStatus;
    }

    public boolean isEscalated()
    {
        return isEscalated;
    }

    public boolean isEmpty()
    {
        return getType() == TvmPanelType.EMPTY;
    }

    private void updateSwitchTime()
    {
        lastSwitchTime = DateUtil.currentTimeMillis();
    }

    /**
     * The device is set before updateFromDevice because that method reads it. A previous device's
     * liveViewConfig has a different did, which makes updateStreamControls rebuild it.
     */
    public void switchToLiveView(DeviceController device,
        DeviceAvStreamController deviceAvStreamController)
    {
        assert device != null;

        this.type = TvmPanelType.VIDEO;

        this.device = device;
        this.deviceId = device.getDid();
        this.deviceAvStreamController = deviceAvStreamController;
        updateFromDevice();

        updateSwitchTime();
    }

    /**
     * Needs a bound device. Each snapshot field is compared with the device and replaced when it
     * differs, and the operator is compared by reference. The GPIO list is copied, so later
     * changes to the device's list do not alter the snapshot. Returns true if any field changed.
     */
    public boolean updateFromDevice()
    {
        assert device != null;

        boolean updated = false;

        if(!StringUtil.areEqual(deviceName, device.getDisplayId()))
        {
            updated = true;
            deviceName = device.getDisplayId();
        }

        if(operator != device.getAssignedOperator())
        {
            updated = true;
            operator = device.getAssignedOperator();
        }

        List<DeviceGpioAdto> newGpioStates = device.getGpioStates();
        if (!Objects.equals(gpioStates, newGpioStates))
        {
            updated = true;
            gpioStates = newGpioStates == null ? null : new ArrayList<>(newGpioStates);
        }

        // |= does not short-circuit, so the stream check always runs even after another field has
        // changed.
        updated |= updateStreamControls();

        DeviceRecordingStatusAdto recStat = new DeviceRecordingStatusAdto(device);
        if(!recStat.equals(recordingStatus))
        {
            updated = true;
            recordingStatus = recStat;
        }

        if(isEscalated != device.isEscalated())
        {
            updated = true;
            isEscalated = device.isEscalated();
        }

        if(isConnected != device.isConnected())
        {
            updated = true;
            isConnected = device.isConnected();
        }

        return updated;
    }

    /**
     * Pushes the selection to the stream controller if there is one, records it as the panel's
     * config and refreshes the switch time.
     */
    public void switchStreamControl(TvmLiveViewAdto liveView)
    {
        if (deviceAvStreamController != null)
        {
            deviceAvStreamController.setSelectedCameraName(liveView.selectedCamera);
            deviceAvStreamController.setSelectedMicName(liveView.selectedMicrophone);
        }

        liveViewConfig = new TvmLiveViewAdto(deviceId,
            "lva", liveView.selectedCamera, liveView.selectedMicrophone);

        updateSwitchTime();
    }

    /**
     * Returns true when the selection was changed elsewhere or the camera or microphone lists
     * changed.
     */
    public boolean updateStreamControls()
    {
        boolean updated = false;

        List<ExternalAgentDeviceCameraAdto> newCameras = device.getConnectedCameras();
        List<ExternalAgentDeviceMicrophoneAdto> newMicrophones = device.getConnectedMics();

        String newSelectedCamera = null;
        String newSelectedMicrophone = null;

        boolean streamsChanged = false;
        // we can only check if another user has changed the streams if we are connected
        if (deviceAvStreamController != null)
        {
            // A missing selection becomes "" so it compares equal to a stored empty selection. If
            // the config holds camera "front" and the controller now reports "rear",
            // streamsChanged is set and the switch time is refreshed.
            newSelectedCamera = deviceAvStreamController.getSelectedCameraName().orElse("");
            newSelectedMicrophone = deviceAvStreamController.getSelectedMicName().orElse("");
            streamsChanged = liveViewConfig == null
                || !newSelectedCamera.equals(liveViewConfig.selectedCamera)
                || !newSelectedMicrophone.equals((liveViewConfig.selectedMicrophone));
            if (streamsChanged)
            {
                updateSwitchTime();
            }
        }

        // The lists and config are re-examined only when there is no config yet, the selection
        // changed through the controller, or the config belongs to a different device.
        if(liveViewConfig == null || streamsChanged || !deviceId.equals(liveViewConfig.did))
        {
            if(streamsChanged)
            {
                updated = true;
            }

            // Lists are compared with equals against the last raw lists the device reported.
            if(!Objects.equals(newCameras, deviceCameras))
            {
                // Keep track of device cameras to detect changes.
                updated = true;
                deviceCameras = newCameras;

                if (newCameras == null || newCameras.isEmpty())
                {
                    cameras = null;
                }
                else
                {
                    // No camera filter support.
                    cameras = new ArrayList<>(newCameras);

                    // Keep the previous selection if no camera is known.
                    if(liveViewConfig != null && newSelectedCamera == null)
                    {
                        newSelectedCamera = liveViewConfig.selectedCamera;
                    }
                }
            }

            if(!Objects.equals(newMicrophones, deviceMicrophones))
            {
                updated = true;
                deviceMicrophones = newMicrophones;
                if (newMicrophones == null || newMicrophones.isEmpty())
                {
                    microphones = null;
                }
                else
                {
                    // No microphone filter support.
                    microphones = new ArrayList<>(newMicrophones);

                    // Keep the previous selection if no microphone is known.
                    if(liveViewConfig != null && newSelectedMicrophone == null)
                    {
                        newSelectedMicrophone = liveViewConfig.selectedMicrophone;
                    }
                }
            }

            // Fall back to empty selections if none is known yet
            liveViewConfig = new TvmLiveViewAdto(deviceId,
                "lva",
                Objects.requireNonNullElse(newSelectedCamera, ""),
                Objects.requireNonNullElse(newSelectedMicrophone, ""));
        }

        return updated;
    }

    /**
     * Clears the device binding and its snapshot and refreshes the switch time, so the panel ranks
     * as freshly switched.
     */
    public void switchToEmpty()
    {
        this.type = TvmPanelType.EMPTY;
        this.device = null;
        this.deviceId = null;
        this.deviceName = null;
        this.cameras = null;
        this.microphones = null;
        this.deviceCameras = null;
        this.deviceMicrophones = null;
        this.liveViewConfig = null;
        this.operator = null;
        this.gpioStates = null;
        this.recordingStatus = new DeviceRecordingStatusAdto(false);

        updateSwitchTime();
    }

    /**
     * Null when the panel is empty or the device reports no cameras.
     */
    public List<ExternalAgentDeviceCameraAdto> getCameras()
    {
        return cameras;
    }

    public List<ExternalAgentDeviceMicrophoneAdto> getMicrophones()
    {
        return microphones;
    }
}
