/*
 * Identifies a connection by interface type. A bnep handle adds a Bluetooth device id, a wifi
 * handle adds a wifi id, and a vtun handle carries no further data. Each constructor asserts its
 * intended type and fills only the matching field. equals, hashCode and toString all switch on
 * type to pick that field.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

/**
 * Identifies a particular connection.
 */
public class ConnectionHandle implements Serializable {
	private static final long serialVersionUID = 4766260386151617327L;

	private IfType type;
	private BtDeviceId bnep;
	private WifiESSId wifi;
	
	protected ConnectionHandle() {		
	}
	
	public ConnectionHandle(IfType type, String adapterAddress, String deviceAddress) {
		// The assert runs only when assertions are enabled; otherwise the given type is stored
		// alongside the bnep id regardless.
		assert type == IfType.bnep;
		this.type = type;
		bnep = new BtDeviceId(adapterAddress, deviceAddress);
	}
	
	public ConnectionHandle(IfType type, String mac, WifiSSID ssid) {
		assert type == IfType.wifi;
		this.type = type;
		wifi = new WifiESSId(mac, ssid);
	}
	
	public ConnectionHandle(IfType type) {
		assert type == IfType.vtun;
		this.type = type;
	}
	
	@Override
	public boolean equals(Object obj) {
		if( obj == this )
			return true;
		
		if( !(obj instanceof ConnectionHandle) )
			return false;
		
		ConnectionHandle connection = (ConnectionHandle) obj;
		
		if( type != connection.getType() )
			return false;
		
		// The types already match, so only the field for that type is compared; all vtun handles
		// are equal to each other.
		switch( type ) {
			case bnep:
				return bnep.equals(connection.getBnep());
			case wifi:
				return wifi.equals(connection.getWifi());
			case vtun:
				return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		switch( type ) {
			case bnep:
				return bnep.hashCode();
			case wifi:
				return wifi.hashCode();
			case vtun:
				// All vtun handles share one hash, in line with equals treating them as equal.
				return type.hashCode();
		}
		return super.hashCode();
	}
	
	@Override
	public String toString() {
		String str;
		switch( type ) {
			case bnep:
				str = bnep.toString();
				break;
			case wifi:
				str = wifi.toString();
				break;
				
			case vtun:
				// vtun returns without the type prefix. Other types give type/detail; e.g. a bnep
				// handle with adapter A and device D prints "bnep/A/D".
				return "vtun";
			default:
				str = "?";
		}
		return type + "/" + str; 
	}

	public IfType getType() {
		return type;
	}

	public BtDeviceId getBnep() {
		return bnep;
	}

	public WifiESSId getWifi() {
		return wifi;
	}
}
