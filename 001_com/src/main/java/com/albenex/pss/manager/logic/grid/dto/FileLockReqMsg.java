/*
 * Lock request for one file space object; the inherited id pairs it with its FileLockRespMsg.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.FileSpaceObjectType;

public class FileLockReqMsg extends GridMsgWithId {
	public Long lockId; // for response and release
	public FileSpaceObjectType objType;
	public Long objId;
	public FileStorageLogic.LockMode lockMode;
}
