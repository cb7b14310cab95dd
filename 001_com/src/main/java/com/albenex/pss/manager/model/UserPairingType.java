/*
 * Pairing kinds; UserPairingProfile has typed JSON accessors only for BLE and BLUETOOTH.
 */
package com.albenex.pss.manager.model;

public enum UserPairingType {
	BLE,
	BLUETOOTH,
	BLE_TX_ONLY,
	BLE_POOL_MASTER
}
