/*
 * Base for subject-name generators: it holds the part provider and gives subclasses a helper that
 * adds the organisation parts they share.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.util.StringUtil;

import java.util.Map;

public abstract class X500NameGenerator {

	private final X500NamePartProvider x500NamePartProvider;

	protected X500NameGenerator(X500NamePartProvider x500NamePartProvider) {
		this.x500NamePartProvider = x500NamePartProvider;
	}

	public abstract Map<String, String> generate();

	/**
	 * O and OU are written only when the provider returns a non-empty value; otherwise the name
	 * holds just the parts the subclass adds.
	 */
	protected void addCommonComponents(Map<String, String> x500Name) {
		var organisation = x500NamePartProvider.getX500Organisation();
		if (StringUtil.isNotEmpty(organisation)) {
			x500Name.put("O", organisation);
		}
		var organisationalUnit = x500NamePartProvider.getX500OrganisationalUnit();
		if (StringUtil.isNotEmpty(organisationalUnit)) {
			x500Name.put("OU", organisationalUnit);
		}
	}

}
