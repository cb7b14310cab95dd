/*
 * An origin record: the site, the dock controller and that controller's name.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class Origin {
	public String site;
	public String dockController;
	public String dockControllerName;
}
