/*
 * Holds an apn keyed by mcc and mnc, with its user and password.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ApnAdto {
	public String mcc;
	public String mnc;
	public String apn;
	public String user;
	public String password;
}
