/*
 * Returns a worker configure command and whether the core needs a restart.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GridNewWorkerAdto {
	public String configureCommand;
	public boolean coreRequiresRestart;
}
