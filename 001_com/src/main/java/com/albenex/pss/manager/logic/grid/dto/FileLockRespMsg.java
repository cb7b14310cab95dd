/*
 * Lock reply: error text, or the file space id and path.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class FileLockRespMsg extends GridMsgWithId {
	public String error;
	public Long fsid;
	public String path;
}
