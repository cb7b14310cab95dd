/*
 * Holds five auto-record flags; as primitive booleans, all are false in a new instance.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class AutoRecordAdto {
	public boolean enable;
	public boolean once_on_undock;
	public boolean allow_on_charger;
	public boolean allow_on_usb;
	public boolean stop_on_entering_hush_mode;
}
