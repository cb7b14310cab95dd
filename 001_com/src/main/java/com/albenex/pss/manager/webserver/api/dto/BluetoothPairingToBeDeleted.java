/*
 * Holds a single count, toDeleteCount, in one public field.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class BluetoothPairingToBeDeleted {
	
	public int toDeleteCount;

}
