/*
 * Carries a vehicle's current assignments (name, operator, default owner, device profile id and
 * vehicle network profile id) together with the profiles a client may choose from and whether it
 * may change them. The second constructor reads the assignments from a DeviceController and stores
 * the supplied option lists and defaults as given. The no-argument constructor leaves every field
 * at its default, as needed when the object is filled from a request body.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.VehicleNetworkProfile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public class VehicleConfigurationAdto
{
	@Schema(description = "Name of vehicle for creation.")
	public String vehicleName;

	@Schema(description = "The ID of the device profile this vehicle is assigned to.")
	public Long deviceProfileId;

	@Schema(description = "The ID of the vehicle network profile this vehicle is assigned to.")
	public Long vehicleNetworkProfileId;

	@Schema(description = "The username of the operator this vehicle is assigned to.")
	public UserNameAdto operator;

	@Schema(description = "The username of the user with default ownership of this vehicles footage if there is no operator defined.")
	public UserNameAdto defaultOwner;

	@Schema(description = "Flag to indicate if the user can assign another operator.")
	public boolean operatorEditable;

	@Schema(description = "Flag to indicate if the user can assign another device profile.")
	public boolean deviceProfileEditable;

	@Schema(description = "List of compatible device profile names")
	public List<DeviceProfileNameAdto> deviceProfiles;

	@Schema(description = "Name of the default profile for the device.")
	public DeviceProfileNameAdto defaultDeviceProfile;

	@Schema(description = "Flag to indicate if the user can assign another vehicle network profile.")
	public boolean vehicleNetworkProfileEditable;

	@Schema(description = "List of the names of all available vehicle network profiles.")
	public List<VehicleNetworkProfileNameAdto> vehicleNetworkProfiles;

	@Schema(description = "The name of the default vehicle network profile.")
	public VehicleNetworkProfileNameAdto defaultVehicleNetworkProfile;

	public VehicleConfigurationAdto()
	{
	}

	/**
	 * The vehicle may be null: the vehicle-derived fields then stay null, while the option lists,
	 * defaults and editable flags are still set, so the response still offers the choices.
	 */
	public VehicleConfigurationAdto(DeviceController vehicle, boolean canEdit, List<DeviceProfileNameAdto> availableDeviceProfiles, DeviceProfileNameAdto defaultDeviceProfile, List<VehicleNetworkProfileNameAdto> availableVehicleNetworkProfiles, VehicleNetworkProfileNameAdto defaultVehicleNetworkProfile)
	{

		if (vehicle != null)
		{
			this.vehicleName = vehicle.getShortId();	//TODO: Change to use display name?
			this.operator = UserNameAdto.convert(vehicle.getAssignedOperator());
			this.defaultOwner = UserNameAdto.convert(vehicle.getAssignedDefaultOwner());

			// A vehicle without an assigned device profile yields a null id rather than failing;
			// the network profile below is handled the same way.
			DeviceProfile dp = vehicle.getAssignedDeviceProfile();
			this.deviceProfileId = dp == null ? null : dp.getId();

			VehicleNetworkProfile vnp = vehicle.getAssignedVehicleNetworkProfile();
			this.vehicleNetworkProfileId = vnp == null ? null : vnp.getId();
		}

		// The lists are stored by reference, so later changes to the caller's lists show up in
		// this object.
		this.deviceProfiles = availableDeviceProfiles;
		this.defaultDeviceProfile = defaultDeviceProfile;

		this.vehicleNetworkProfiles = availableVehicleNetworkProfiles;
		this.defaultVehicleNetworkProfile = defaultVehicleNetworkProfile;

		// One canEdit flag drives all three editable flags, so a caller cannot allow editing of
		// the operator alone through this constructor.
		this.vehicleNetworkProfileEditable = canEdit;
		this.deviceProfileEditable = canEdit;
		this.operatorEditable = canEdit;
	}
}
