/*
 * Request carrying only a numeric id, used to pair it with its response.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class IndexedRequestMsg {
	public long id;
}
