/*
 * Holds the AUROR offsite settings parsed from an export profile's JSON config.
 */
package com.albenex.pss.manager.model;

public class ExportProfileAurorConfig {
	public String tokenHost;
	public String clientId;
	public String clientSecret;
	public String audience;
	public String subscriptionKey;
	public String apiHost;
}
