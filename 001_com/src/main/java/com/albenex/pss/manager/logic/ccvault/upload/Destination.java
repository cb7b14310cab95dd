/*
 * Upload target: a type string and the chunks to send there.
 */
package com.albenex.pss.manager.logic.ccvault.upload;

import java.util.List;

public class Destination {
	
	public String type;

	public List<Chunk> chunks;

}
