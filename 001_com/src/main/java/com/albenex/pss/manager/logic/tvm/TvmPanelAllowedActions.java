/*
 * Derives which actions the user may take on a TV-wall panel from its device's permissions, and
 * encodes them as a short flag string.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;

public class TvmPanelAllowedActions {
    private final TvmPanel panel;
    private final DeviceAllowedActions deviceAllowedActions;

    public TvmPanelAllowedActions(TvmPanel panel, UserPermissionProvider visit) {
        this.panel = panel;
        // A panel with no device gets no delegate, so every device-based check below answers
        // false.
        this.deviceAllowedActions = panel.getDevice() == null ? null : new DeviceAllowedActions(panel.getDevice(), visit);
    }

    public boolean canRemoteControlRecording() {
        return deviceAllowedActions != null && deviceAllowedActions.canRemoteControlRecording();
    }

    public String asString() {
        // Yields "x" when allowed and recording, "X" when allowed and not recording, and an empty
        // string otherwise.
        StringBuilder sb = new StringBuilder(1);
        if (canRemoteControlRecording())
            sb.append(panel.getDevice().isRecording() ? "x" : "X");
        return sb.toString();
    }

}
