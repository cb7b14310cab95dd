/*
 * Gathers what a new transfer agent needs into one TransferAgentConfiguration: the agency id, the
 * Ecms URL from the USB transfer settings, this server's public web URI, a CSR template and a
 * fresh registration code. build checks each part in turn and stops at the first missing or
 * unparsable value. It throws a TransferAgentConfigGenerationException naming that reason, so only
 * one reason is reported even when several parts are missing. The registration code is generated
 * last, and only after all the other parts have passed.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.logic.usbtransfer.config.UsbTransferConfig;
import com.albenex.pss.manager.logic.usbtransfer.transferagent.TransferAgentConfigGenerationException.TransferAgentConfigGenerationExceptionReason;
import com.albenex.pss.manager.model.SettingsController;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

public class TransferAgentConfigBuilder {

	private final SettingsController settingsController;
	private final Supplier<Map<String, String>> csrTemplateProvider;
	private final TransferAgentRegistrationCodeGenerator registrationCodeGenerator;

	public TransferAgentConfigBuilder(final SettingsController settingsController, final Supplier<Map<String, String>> csrTemplateProvider,
			final TransferAgentRegistrationCodeGenerator registrationCodeGenerator) {
		super();
		this.settingsController = settingsController;
		this.csrTemplateProvider = csrTemplateProvider;
		this.registrationCodeGenerator = registrationCodeGenerator;
	}

	public TransferAgentConfiguration build() throws TransferAgentConfigGenerationException {
		// The agency id is taken as it is, with no null check.
		UUID agencyId = this.getAgencyId();

		URI ecmsUrl;
		try {
			ecmsUrl = this.getEcmsUrl();
		} catch (URISyntaxException e) {
			// The URISyntaxException itself is dropped; only the reason code reaches the caller.
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.MALFORMED_ECMS_URL);
		}
		if (ecmsUrl == null) {
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_ECMS_URL);
		}

		URI baseUri;
		try {
			baseUri = this.getBaseUri();
		} catch (URISyntaxException e) {
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.MALFORMED_BASE_URI);
		}
		if (baseUri == null) {
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_BASE_URI);
		}

		Map<String, String> csrTemplate = this.getCsrTemplate();
		if (csrTemplate == null) {
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_CSR_TEMPLATE);
		}

		String registrationCode = this.getRegistrationCode();
		if (registrationCode == null) {
			throw new TransferAgentConfigGenerationException(TransferAgentConfigGenerationExceptionReason.NO_REGISTRATION_CODE);
		}

		return new TransferAgentConfiguration(agencyId, ecmsUrl, baseUri, csrTemplate, registrationCode);
	}

	private UUID getAgencyId() {
		return this.settingsController.getAgencyId();
	}

	private URI getEcmsUrl() throws URISyntaxException {
		UsbTransferConfig config = this.settingsController.getUsbTransferConfig();
		// A missing USB transfer config and a missing ecmsUrl both give null, which is reported as
		// NO_ECMS_URL. A value that cannot be parsed, such as one containing a space, throws and
		// becomes MALFORMED_ECMS_URL.
		String value = config != null ? config.ecmsUrl : null;
		return value != null ? new URI(value) : null;
	}

	private URI getBaseUri() throws URISyntaxException {
		Optional<String> publicUri = this.settingsController.get().getWebServerConfig().getWebPublicUri();
		// An empty Optional yields null, which is reported as NO_BASE_URI.
		return publicUri.isEmpty() ? null : new URI(publicUri.get());
	}

	private Map<String, String> getCsrTemplate() {
		return this.csrTemplateProvider.get();
	}

	private String getRegistrationCode() {
		// build calls the generator exactly once, and only when every earlier check has passed.
		return this.registrationCodeGenerator.generate();
	}

}
