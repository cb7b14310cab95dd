/*
 * Wraps a single GridNodeType value for a summary response.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.grid.GridNodeType;

public class GridSummaryStatusAdto {
	public GridNodeType nodeType;
}
