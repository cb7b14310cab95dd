/*
 * Treats a site client as existing when any known site has a base station whose UUID equals the
 * identifier.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.util.StringUtil;

public class SiteLocator implements ClientLocator {

	// Fields

	private final VdsSiteManager manager;

	// Constructors

	public SiteLocator(VdsSiteManager manager) {
		this.manager = manager;
	}

	// Public methods

	@Override
	public boolean clientExists(String basestationUuid) {
		// Sites without a base station are skipped before their base station entity is read.
		return manager.getSites().stream().anyMatch(
			site -> site.hasBasestation() && StringUtil.areEqual(basestationUuid, site.getBasestationEntity().getUuid())
		);
	}

}
