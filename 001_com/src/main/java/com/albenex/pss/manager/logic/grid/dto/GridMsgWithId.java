package com.albenex.pss.manager.logic.grid.dto;

/**
 * A generic message type that has message ID. The ID can be used in grid
 * server technology for matching requests to responses.
 */
public class GridMsgWithId {
	/**
	 * Request and response share this id so that replies can be matched.
	 */
	public long id;
}
