package com.albenex.pss.manager.logic.grid.dto;

/**
 * Distributed Message, sent from Core to Worker, telling the worker
 * to convert to a Core.
 */
public class ConvertToCoreMsg {

	/**
	 * Fields for the conversion; primary tells the worker whether it becomes a primary core.
	 */
	public long coreId;
	public String configPath;
	public boolean primary;
}
