package com.albenex.pss.manager.webserver.api.dto;

/**
 * Plain data holder with no logic.
 */
public class AboutAdto {

	public String productName;
	public String productVersion;
	public String softwareLicense;
	public String copyrightNotice;
	
}
