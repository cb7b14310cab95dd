/*
 * Request naming an image id and a useDefault flag. Being primitives, they start at 0 and false.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class UpgradeRequestAdto {
	public long imageId;
	public boolean useDefault;
}
