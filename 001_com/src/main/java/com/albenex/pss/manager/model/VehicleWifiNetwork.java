/*
 * An embeddable Wi-Fi network entry that takes its fields from WifiNetworkBase and adds equality
 * by content, so entries in a profile's network list compare by value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.json.WifiKeyType;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A Wi-Fi network that a vehicle's cameras join (table vehicle_network_profile_wifi_network).
 */
@Embeddable
@Access(AccessType.PROPERTY)
public class VehicleWifiNetwork extends WifiNetworkBase implements Serializable {

	private static final long serialVersionUID = 1L;

	public VehicleWifiNetwork() {
		// New networks start with key type none instead of null.
		keyType = WifiKeyType.none;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		VehicleWifiNetwork other = (VehicleWifiNetwork) o;
		// ssid is an array, so Arrays.equals compares its contents; == would compare only
		// references.
		return hidden == other.hidden && keyType == other.keyType && Arrays.equals(ssid, other.ssid)
				&& Objects.equals(keyText, other.keyText);
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(ssid) + Objects.hash(keyType, keyText, hidden);
	}
}
