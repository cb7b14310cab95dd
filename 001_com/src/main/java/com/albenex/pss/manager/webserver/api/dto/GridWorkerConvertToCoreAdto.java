/*
 * Carries the request flags for converting a worker to a core, optionally as primary.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GridWorkerConvertToCoreAdto {
	public boolean convert;
	
	public boolean primary;
}
