/*
 * Pairs a vehicle network profile's id and name for option lists and defaults; fromProfile maps a
 * null or transient profile to null instead of building an object from it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.VehicleNetworkProfile;

import io.swagger.v3.oas.annotations.media.Schema;

public class VehicleNetworkProfileNameAdto
{
	@Schema(description = "Unique identification")
	public long id;

	@Schema(description = "Name")
	public String name;

	public VehicleNetworkProfileNameAdto(VehicleNetworkProfile profile)
	{
		this.id = profile.getId();
		this.name = profile.getName();
	}

	public static VehicleNetworkProfileNameAdto fromProfile(VehicleNetworkProfile profile)
	{
		return profile == null || profile.isTransient() ? null : new VehicleNetworkProfileNameAdto(profile);
	}
}
