/*
 * Carries the choices offered when a device is assigned. These are the available network, device
 * and vehicle network profiles with a default for each, the operator to assign, and the allowed
 * assignment modes with a default. Flags say which of these choices the user may change. The class
 * has no logic of its own: callers fill its public fields directly, and the Schema descriptions
 * document each field in the generated API description.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceAssignmentMode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;

public class AssignDeviceOptionsAdto {

    /**
     * The schema text calls these Network profiles, while the element type is WifiProfileNameAdto;
     * wifiProfileEditable further down governs whether the user may change this choice.
     */
    @Schema(description = "List of the names of all available Network profiles.")
    public List<WifiProfileNameAdto> wifiProfiles;

    @Schema(description = "The name of the default Network profile.")
    public WifiProfileNameAdto defaultWifiProfile;

    @Schema(description = "Name of the operator to be assigned.")
    public UserNameAdto operator;

    /**
     * Pairs with operator above: when false, the operator named there is the only one offered.
     */
    @Schema(description = "Flag to indicate if the user can assign another operator.")
    public boolean operatorEditable;

    /**
     * A Set, so each mode appears at most once; assignmentMode below holds the single default.
     */
    @Schema(description = "Available assignment modes for this user and this device.")
    public Set<DeviceAssignmentMode> assignmentModes;

    @Schema(description = "Default assignment mode for the device.")
    public DeviceAssignmentMode assignmentMode;

    @Schema(description = "Flag to indicate if the user can assign another device profile.")
    public boolean profileEditable;

    @Schema(description = "List of compatible device profile names")
    public List<DeviceProfileNameAdto> deviceProfiles;

    @Schema(description = "Name of the default profile for the device.")
    public DeviceProfileNameAdto defaultDeviceProfile;

    @Schema(description = "Flag to indicate if the user can assign another WiFi profile.")
    public boolean wifiProfileEditable;

    @Schema(description = "Flag to indicate if the user can assign another vehicle network profile.")
    public boolean vehicleNetworkProfileEditable;

    @Schema(description = "List of the names of all available vehicle network profiles.")
    public List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles;

    @Schema(description = "The name of the default vehicle network profile.")
    public VehicleNetworkProfileNameAdto defaultVehicleNetworkProfile;
}
