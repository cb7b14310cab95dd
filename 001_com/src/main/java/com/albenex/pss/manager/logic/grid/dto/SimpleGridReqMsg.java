package com.albenex.pss.manager.logic.grid.dto;

/**
 * Request the grid to perform whichever work that matches the given ID
 */
public class SimpleGridReqMsg {
	/**
	 * Identifier matched against the grid's work; carries no other parameters.
	 */
	public int id;
}
