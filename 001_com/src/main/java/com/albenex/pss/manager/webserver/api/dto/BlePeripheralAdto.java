/*
 * Describes one BLE peripheral by address, type and serial, with optional firmware and pairing and
 * connection times.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.time.Instant;

public class BlePeripheralAdto {

	public String address;
	public String type;
	public String serial;

	public String firmware;
	public Instant pairingTimestamp;
	public Instant connectionTimestamp;

	/**
	 * Short form for when only identity is known: firmware and both timestamps stay null.
	 */
	public BlePeripheralAdto(String address, String type, String serial) {
		this(address, type, serial, null, null, null);
	}

	public BlePeripheralAdto(
			String address,
			String type,
			String serial,
			String firmware,
			Instant pairingTimestamp,
			Instant connectionTimestamp
	) {
		this.address = address;
		this.type = type;
		this.serial = serial;
		this.firmware = firmware;
		this.pairingTimestamp = pairingTimestamp;
		this.connectionTimestamp = connectionTimestamp;
	}

}
