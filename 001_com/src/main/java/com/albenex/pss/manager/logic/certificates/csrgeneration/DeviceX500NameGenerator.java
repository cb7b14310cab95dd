/*
 * Produces the subject name parts for a device key as attribute-to-value pairs: the shared O and
 * OU parts from the base class, then CN set to the did and UID set to the serial number.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;

import java.util.HashMap;
import java.util.Map;

public class DeviceX500NameGenerator extends X500NameGenerator {

	private final String did;
	private final String serialNumber;

	public DeviceX500NameGenerator(X500NamePartProvider x500NamePartProvider, String did, String serialNumber) {
		super(x500NamePartProvider);
		this.did = did;
		this.serialNumber = serialNumber;
	}

	@Override
	public Map<String, String> generate() {
		var x500Name = new HashMap<String, String>();
		addCommonComponents(x500Name);
		// These two values are put in as given, with no emptiness check.
		x500Name.put("CN", did);
		x500Name.put("UID", serialNumber);
		return x500Name;
	}

}
