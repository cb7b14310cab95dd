/*
 * Manifest item that points at one system log file.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class SystemLog extends Item {
	public File file;
}
