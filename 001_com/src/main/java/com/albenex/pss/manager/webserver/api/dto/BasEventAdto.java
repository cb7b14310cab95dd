/*
 * Public-field holder for one event: timestamp, numeric type, text, did and username.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class BasEventAdto {
	
	public long timestamp;
	public int type;
	public String text;
	public String did;
	public String username;
	
}
