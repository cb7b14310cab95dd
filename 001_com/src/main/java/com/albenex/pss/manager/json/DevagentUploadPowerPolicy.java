/*
 * Carries optional flags for uploading bookmarked and non-bookmarked footage; the fields are
 * boxed, so either may be null.
 */
package com.albenex.pss.manager.json;

public class DevagentUploadPowerPolicy {

	public Boolean bookmarkedFootage;
	public Boolean nonBookmarkedFootage;
	
}
