/*
 * Describes one manifest file entry by its name, size and hash.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class File {
	public String name;

	public long size;

	public Hash hash;
}
