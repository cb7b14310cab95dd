/*
 * Builds the CSR subject template for a transfer agent as a map from attribute key to value. CN
 * comes from the supplied username, and O and C come from the init settings when they are set.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.model.InitSettings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class TransferAgentCsrTemplateProvider implements Supplier<Map<String, String>> {

	private final InitSettings initSettings;
	private final Supplier<String> usernameProvider;

	public TransferAgentCsrTemplateProvider(final InitSettings initSettings, final Supplier<String> usernameProvider) {
		super();
		this.initSettings = initSettings;
		this.usernameProvider = usernameProvider;
	}

	@Override
	public Map<String, String> get() {
		HashMap<String, String> map = new HashMap<>();
		// CN is always put, even when the username supplier returns null, since HashMap accepts
		// null values; each call returns a new map.
		map.put("CN", this.usernameProvider.get());

		String organisation = this.initSettings.getUsbTransferAgentCsrOrganisation();
		// Unset settings leave their key out of the map entirely rather than mapping it to null.
		if (organisation != null) {
			map.put("O", organisation);
		}
		String country = this.initSettings.getUsbTransferAgentCsrCountry();
		if (country != null) {
			map.put("C", country);
		}

		return map;
	}

}
