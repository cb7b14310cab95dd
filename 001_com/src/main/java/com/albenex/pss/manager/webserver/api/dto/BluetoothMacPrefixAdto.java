/*
 * Carries a single MAC prefix string in one public field.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class BluetoothMacPrefixAdto {

	public String macPrefix;

}
