/*
 * Names a Bluetooth device by the adapter address it is reached through plus the device's own
 * address; two ids match only when both addresses match.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class BtDeviceId implements Serializable {

	private static final long serialVersionUID = -1212924172347002960L;

	protected String adapterAddress;
	protected String deviceAddress;
	
	protected BtDeviceId() {		
	}

	public BtDeviceId(String adapterAddress, String deviceAddress) {
		this.adapterAddress = adapterAddress;
		this.deviceAddress = deviceAddress;
	}
	
	@Override
	public boolean equals(Object obj) {
		return this == obj  ||  
				obj instanceof BtDeviceId  &&  
						adapterAddress.equals(((BtDeviceId) obj).getAdapterAddress())  &&  
						deviceAddress.equals(((BtDeviceId) obj).getDeviceAddress());
	}

	@Override
	public int hashCode() {
		// Adds the two address hashes, so ids that are equal under equals hash alike.
		return adapterAddress.hashCode() + deviceAddress.hashCode();
	}
	
	@Override
	public String toString() {
		// Prints as adapter/device; e.g. adapter A and device D give "A/D".
		return adapterAddress + "/" + deviceAddress;
	}
	
	public String getAdapterAddress() {
		return adapterAddress;
	}
	
	public String getDeviceAddress() {
		return deviceAddress;
	}
}
