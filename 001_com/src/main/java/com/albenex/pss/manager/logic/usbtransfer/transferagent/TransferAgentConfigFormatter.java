/*
 * Renders a configuration as five Name=value lines in a fixed order, from Tenant ID first to
 * Registration Code last. The CSR template is turned into text by CsrTemplateBuilder, and any null
 * field prints as the text null.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

public class TransferAgentConfigFormatter {

	private final CsrTemplateBuilder csrTemplateBuilder;

	public TransferAgentConfigFormatter(final CsrTemplateBuilder csrTemplateBuilder) {
		super();
		this.csrTemplateBuilder = csrTemplateBuilder;
	}

	public String format(final TransferAgentConfiguration configuration) {
		return "Tenant ID=" + configuration.agencyId() +
				"\nServer URL=" + configuration.ecmsUrl() +
				"\nBase URI=" + configuration.baseUri() +
				"\nCSR Template=" + this.csrTemplateBuilder.build(configuration.csrTemplate()) +
				"\nRegistration Code=" + configuration.registrationCode();
	}

}
