/*
 * Identifies one upload file by its id, size and name.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

public class File {
	
	public String id;
	
	public long size;
	
	public String name;
}
