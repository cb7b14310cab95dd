/*
 * Response carrying the id of the request it answers.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class IndexedResponseMsg {

	public long id;
}
