package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.webserver.api.dto.FileSpaceAdto;

import java.util.List;

/**
 * Distributed Message sent from Worker in response to CheckFileSpacesReqMsg
 */
public class CheckFileSpacesRespMsg {
	/** same as id in CheckFileSpacesReqMsg */
	public int id;

	/** results sent back */
	public List<FileSpaceAdto> results;
}
