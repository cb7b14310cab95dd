/*
 * Mutable holder for a dock's RTA settings: the credentials used to download RTA resources, when
 * they expire, and the required RTA and minimum dock firmware versions. Instances come from
 * fromAdto, from the full constructor, or from the empty constructor followed by setters, and
 * toString renders the fields as JSON with the web API Gson.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.metadata.JsonElementUtil;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.webserver.api.dto.DockControllerBasConfigurationAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

public class DockControllerBasConfiguration {

	@Schema(description = "The time when the RTA configuration expires and needs to be renewed")
	private Instant expires;

	@Schema(description = "The API key to be used when downloading RTA resources")
	private String apiKey;

	@Schema(description = "The API secret to be used when downloading RTA resources")
	@JsonRedact
	private String apiSecret;

	@Schema(description = "The version of RTA the dock should be running")
	private String rtaVersion;

	@Schema(description = "The minimum version of the dock firmware that is required to run RTA")
	private String minSupportedDCVersion;

	/**
	 * Leaves every field null; DockControllerConfiguration.fromAdto creates one this way as a
	 * placeholder when enableBas is true.
	 */
	public DockControllerBasConfiguration() {
	}

	public DockControllerBasConfiguration(String apiKey, String apiSecret, Instant expires, String rtaVersion,
			String minSupportedDCVersion) {
		this.apiKey = apiKey;
		this.apiSecret = apiSecret;
		this.expires = expires;
		this.rtaVersion = rtaVersion;
		this.minSupportedDCVersion = minSupportedDCVersion;
	}

	@Override
	public String toString() {
		// Serializes through JsonElementUtil with the Gson built by createWebApiGson(false), so
		// the text reflects that Gson's field handling rather than a hand-written format.
		return JsonElementUtil.toString(MetadataGsonBuilder.createWebApiGson(false), this);
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getApiSecret() {
		return apiSecret;
	}

	public Instant getExpires() {
		return expires;
	}

	/**
	 * Copies each DTO field into the matching constructor argument; a null DTO yields null, not an
	 * empty configuration, so callers must handle null.
	 */
	public static DockControllerBasConfiguration fromAdto(DockControllerBasConfigurationAdto adto) {
		return adto == null ? null : new DockControllerBasConfiguration(adto.apiKey, adto.apiSecret, adto.expires,
				adto.rtaVersion, adto.minSupportedDCVersion);
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setApiSecret(String apiSecret) {
		this.apiSecret = apiSecret;
	}

	public void setExpires(Instant expires) {
		this.expires = expires;
	}

	public void setRtaVersion(String rtaVersion) {
		this.rtaVersion = rtaVersion;
	}

	public void setMinSupportedDCVersion(String minSupportedDCVersion) {
		this.minSupportedDCVersion = minSupportedDCVersion;
	}

	public String getRtaVersion() {
		return rtaVersion;
	}

	public String getMinSupportedDCVersion() {
		return minSupportedDCVersion;
	}

}
