/*
 * Selects MAC range handling: MacAddressRange offsets only BLUETOOTH ranges by four.
 */
package com.albenex.pss.manager.logic.device;

public enum MacAddressRangeType {
	BLUETOOTH, BLE
}
