/*
 * Maps a certificate's organisation value to a locator for that client type, building a new
 * locator on each call from the shared logic.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.model.Logic;

public class ClientLocatorFactory {

	private final Logic logic;

	public ClientLocatorFactory(Logic logic) {
		this.logic = logic;
	}

	public ClientLocator create(String clientType) {
		// A certificate without an organisation has no known client type
		if (clientType == null) {
			return null;
		}
		ClientLocator locator;
		// Unrecognised types fall through to default and yield null, which the validator reports
		// as an invalid client type.
		switch (clientType) {
		case "camera_vb400":
			locator = new DeviceLocator(logic.deviceLogic());
			break;

		case "site":
			locator = new SiteLocator(logic.vdsLogic().getSiteManager());
			break;

		default:
			locator = null;
			break;
		}
		return locator;
	}
}
