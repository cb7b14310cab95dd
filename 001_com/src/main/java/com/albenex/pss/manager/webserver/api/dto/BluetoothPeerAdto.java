/*
 * Copies a BluetoothPeer into a flat view, or builds a minimal one from address and alias alone.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceBluetoothRadioType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPeer;

import java.time.Instant;

public class BluetoothPeerAdto {

	public BluetoothPeer.BluetoothPeerType type;
	public DeviceBluetoothRadioType radioType;
	public String address;
	public String alias;
	public Instant pairingTimestamp;
	public Instant connectionTimestamp;

	/**
	 * Minimal form: type, radio type and both timestamps stay null.
	 */
	public BluetoothPeerAdto(String address, String alias) {
		this.address = address;
		this.alias = alias;
	}

	/**
	 * Field-for-field copy; the timestamps are shared rather than cloned, which is harmless
	 * because Instant is immutable.
	 */
	public BluetoothPeerAdto(BluetoothPeer bluetoothPeer) {
		this.type = bluetoothPeer.type;
		this.radioType = bluetoothPeer.radioType;
		this.address = bluetoothPeer.address;
		this.alias = bluetoothPeer.alias;
		this.pairingTimestamp = bluetoothPeer.pairingTimestamp;
		this.connectionTimestamp = bluetoothPeer.connectionTimestamp;
	}

}
