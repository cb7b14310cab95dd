/*
 * Builds the API view of a TVM video wall: the wall's identifier, one TvmPanelAdto per panel, and
 * the wall's allowed actions as a string. The constructor receives the wall's allowed actions
 * directly. It also receives a function that yields allowed actions for a panel, and calls it once
 * for each panel while mapping. Walls and panels compare by value, and each hashes on a single key
 * field that its equals also checks.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.tvm.TvmPanel;
import com.albenex.pss.manager.logic.tvm.TvmPanelAllowedActions;
import com.albenex.pss.manager.logic.tvm.TvmWall;
import com.albenex.pss.manager.logic.tvm.TvmWallAllowedActions;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.function.Function;

/**
 * ADTO for a video wall to be displayed in the TVM.
 */
public class TvmWallAdto {

    @Schema(description = "Unique identifier for the wall.")
    public String identifier;

    @Schema(description = "List of panels attached to the wall.")
    public TvmPanelAdto[] panels;

    @Hidden
    public String allowedActions;

    public TvmWallAdto(TvmWall wall, TvmWallAllowedActions allowedActions, Function<TvmPanel, TvmPanelAllowedActions> panelAllowedActionsProvider) {
        this.identifier = wall.getIdentifier();
        // Keeps the order returned by getPanels and calls the provider once per panel. For
        // example, a wall with three panels yields a three-entry array after three provider calls.
        // An empty panel list yields an empty array, not null.
        this.panels = wall.getPanels().stream().map(p -> new TvmPanelAdto(p, panelAllowedActionsProvider.apply(p))).toArray(TvmPanelAdto[]::new);
        this.allowedActions = allowedActions.asString();
    }

    @Override
    public int hashCode() {
        // Hashes only identifier, which equals also compares, so equal walls always hash alike.
        return ObjectUtil.hashCode(this.identifier);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof TvmWallAdto)) {
            return false;
        }

        TvmWallAdto other = (TvmWallAdto) o;
        // Identifier, allowed actions and the panel array all take part in wall equality.
        return ObjectUtil.areEqual(identifier, other.identifier)
                && ObjectUtil.areEqual(allowedActions, other.allowedActions)
                && ObjectUtil.areEqual(panels, other.panels);
    }

    /**
     * Models a panel within a TVM video wall to display a video feed.
     */
    public static class TvmPanelAdto {
        @Schema(description = "Index of the panel on the wall.")
        public int index;

        @Schema(description = "Type of panel.")
        public TvmPanel.TvmPanelType type;

        @Schema(description = "Device ID linked with the panel.")
        public String deviceId;

        @Schema(description = "Name of the device linked with the panel.")
        public String deviceName;

        @Schema(description = "List of cameras available.")
        public List<ExternalAgentDeviceCameraAdto> cameras;

        @Schema(description = "List of microphones available.")
        public List<ExternalAgentDeviceMicrophoneAdto> microphones;

        @Schema(description = "Details of the live view shown in the panel.")
        public TvmLiveViewAdto liveView;

        @Schema(description = "Name of the operator of the device.")
        public UserNameAdto operator;

        @Schema(description = "Name and state of the gpio.")
        public List<DeviceGpioAdto> gpioStates;

        @Schema(description = "Recording status of the device.")
        public DeviceRecordingStatusAdto recordingStatus;

        @Schema(description = "Escalation status of the device.")
        public boolean escalated;

        @Hidden
        public String allowedActions;

        /**
         * Copies the panel's state. Cameras, microphones, GPIO states and the live view are
         * assigned as the panel returns them, not rebuilt.
         */
        public TvmPanelAdto(TvmPanel panel, TvmPanelAllowedActions allowedActions) {
            this.index = panel.index;
            this.type = panel.getType();
            this.deviceId = panel.getDeviceId();
            this.deviceName = panel.getDeviceName();
            this.cameras = panel.getCameras();
            this.microphones = panel.getMicrophones();
            this.liveView = panel.getLiveViewConfig();
            // getOperator is checked first, so a panel with no operator gives a null operator
            // rather than a UserNameAdto built from null.
            this.operator = panel.getOperator() == null ? null : new UserNameAdto(panel.getOperator());
            this.gpioStates = panel.getGpioStates();
            this.recordingStatus = panel.getRecordingStatus();
            this.escalated = panel.isEscalated();
            this.allowedActions = allowedActions.asString();
        }

        @Override
        public int hashCode() {
            // Hashes only deviceId, which equals also compares, so equal panels always hash alike.
            return ObjectUtil.hashCode(this.deviceId);
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof TvmPanelAdto)) {
                return false;
            }

            TvmPanelAdto other = (TvmPanelAdto) o;
            // index and escalated are not part of this comparison, so two panels that differ only
            // in those fields compare equal.
            return ObjectUtil.areEqual(type, other.type)
                    && ObjectUtil.areEqual(deviceId, other.deviceId)
                    && ObjectUtil.areEqual(deviceName, other.deviceName)
                    && ObjectUtil.areEqual(liveView, other.liveView)
                    && ObjectUtil.areEqual(operator, other.operator)
                    && ObjectUtil.areEqual(cameras, other.cameras)
                    && ObjectUtil.areEqual(microphones, other.microphones)
                    && ObjectUtil.areEqual(gpioStates, other.gpioStates)
                    && ObjectUtil.areEqual(recordingStatus, other.recordingStatus)
                    && ObjectUtil.areEqual(allowedActions, other.allowedActions);
        }
    }
}
