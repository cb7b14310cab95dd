package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.mediaserver.MediaInfoDto;

/**
 * Response from manager to worker with info about media query.
 */
public class MediaQueryRespMsg {

	/**
	 * Echoes the MediaQueryMsg id.
	 */
	public long id;

	public MediaInfoDto info;
}
