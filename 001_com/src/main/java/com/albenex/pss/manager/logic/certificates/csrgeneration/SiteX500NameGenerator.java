/*
 * Produces subject name parts for a site key: the common O and OU, then CN as "Site " followed by
 * the basestation UUID, and L as the site name.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class SiteX500NameGenerator extends X500NameGenerator {

	private final String basestationUuid;
	private final String siteName;

	public SiteX500NameGenerator(X500NamePartProvider x500NamePartProvider, String basestationUuid, String siteName) {
		super(x500NamePartProvider);
		this.basestationUuid = basestationUuid;
		this.siteName = siteName;
	}

	@Override
	public Map<String, String> generate() {
		// Both values are checked each time generate runs rather than in the constructor. A site
		// lacking either one fails with IllegalArgumentException only when a spec is built, not
		// when the generator is created.
		if (StringUtil.isEmpty(basestationUuid)) {
			throw new IllegalArgumentException("basestationUuid missing");
		}
		if (StringUtil.isEmpty(siteName)) {
			throw new IllegalArgumentException("siteName missing");
		}
		var x500Name = new HashMap<String, String>();
		addCommonComponents(x500Name);
		x500Name.put("CN", "Site " + basestationUuid);
		x500Name.put("L", siteName);
		return x500Name;
	}

}
