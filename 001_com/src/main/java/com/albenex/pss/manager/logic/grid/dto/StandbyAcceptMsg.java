package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response back to standby nodes when they join the grid
 */
public class StandbyAcceptMsg {
	/**
	 * Relationship ID of the created/updated relationship record in the DB
	 */
	public long id;

	/**
	 * If set, this core is designated as the primary.
	 */
	public boolean primary;
	/**
	 * If true, then the primary has a valid PSS licence and it is fine for the alternate to pull database images etc.
	 * from it.
	 */
	public boolean licensed;

	/**
	 * The auth header which currently proves its active status
	 */
	public String activeAuthHeader;

	/**
	 * Only id, primary and licensed are printed; activeAuthHeader is left out so log lines never
	 * carry the auth header.
	 */
	@Override
	public String toString() {
		return "[id=" + id + ", primary=" + primary + ", licensed=" + licensed + "]";
	}
}
