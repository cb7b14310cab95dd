/*
 * Chooses the name and extensions generators for each kind of key to be issued and wraps them in a
 * GenerateKeySpecProvider. Each create method first touches the issuer certificate cache. It then
 * builds the name parts from the issuer's X.500 name and the public web URI, or null when none is
 * set. Site keys take the basestation UUID and site name, and device keys take a did and serial.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.logic.certificates.LiveCertificateCache;
import com.albenex.pss.manager.logic.certificates.X500NamePartProvider;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.Logic;

public class GenerateKeySpecProviderFactory {

	private final Logic logic;
	private final LiveCertificateCache issuerCertificate;

	public GenerateKeySpecProviderFactory(Logic logic, LiveCertificateCache issuerCertificate) {
		this.logic = logic;
		this.issuerCertificate = issuerCertificate;
	}

	/**
	 * Makes a site intermediate CA key: site name parts plus basic constraints with the CA flag
	 * set.
	 */
	public GenerateKeySpecProvider createForFootageSigningIntermediate(VdsSiteController site) {
		prepareForIssuing();
		return new GenerateKeySpecProvider(
				new SiteX500NameGenerator(
						new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUri().orElse(null)), 
						site.getBasestation().getUuid(), site.getName()),
				new SiteCaKeyExtensionsGenerator());
	}

	/**
	 * Makes a site signing key: the same name parts, but non-CA constraints and digital-signature
	 * key usage.
	 */
	public GenerateKeySpecProvider createForVmaSigningSite(VdsSiteController site) {
		prepareForIssuing();
		return new GenerateKeySpecProvider(
				new SiteX500NameGenerator(
						new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUri().orElse(null)), 
						site.getBasestation().getUuid(), site.getName()),
				new SiteSigningKeyExtensionsGenerator());
	}

	public GenerateKeySpecProvider createForDevice(String did, String serial) {
		prepareForIssuing();
		return new GenerateKeySpecProvider(new DeviceX500NameGenerator(new X500NamePartProvider(issuerCertificate.getX500Name(), logic.getSettings().getPublicWebUriOrNull()), did, serial),
				new DeviceKeyExtensionsGenerator());
	}

	/**
	 * Runs before the issuer's X.500 name is read in every create method.
	 */
	private void prepareForIssuing() {
		// Load the issuer certificate up front; the result itself is not needed here
		issuerCertificate.get();
	}

}
