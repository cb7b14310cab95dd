/*
 * The three kinds of grid node: core, worker and island.
 */
package com.albenex.pss.manager.logic.grid;

public enum GridNodeType {

	CORE,
	WORKER,
	ISLAND

}
