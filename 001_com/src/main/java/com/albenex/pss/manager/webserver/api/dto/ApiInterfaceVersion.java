/*
 * Declares the API feature names this server supports as a fixed list.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.Arrays;

public class ApiInterfaceVersion {
	public String[] features = {
			"clock_sync",
			"timezone",
			"unconfigured_state",
			"error_state",
			"wss_pss2",
			"multi_file_asset",
			"rta",
			"firmware_resume"
	};
	
	/**
	 * Produces, for example, "ApiInterfaceVersion features=[clock_sync, timezone, ...]".
	 */
	@Override
	public String toString() {
		return String.format("%s features=%s", this.getClass().getSimpleName(), Arrays.toString(features));
	}
}
