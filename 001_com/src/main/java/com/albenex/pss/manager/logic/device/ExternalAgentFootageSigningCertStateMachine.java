/*
 * Requests a footage-signing key from a docked external-agent device when it has no signing
 * certificate and certificates can be signed. updateFootageSigningKeyIfRequired returns true when
 * it has taken that path. systemConfigChanged kicks the device state machine when the VMCA changes
 * so a later pass can check again. Replies are passed to the shared config-change response
 * handler.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateCertificatePurpose;
import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

public class ExternalAgentFootageSigningCertStateMachine {

	private final Logic logic;
	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;
	private final ConfigChangeExternalAgentCommandResponseHandler responseHandler;

	public ExternalAgentFootageSigningCertStateMachine(Logic logic,
			ExternalAgentDeviceStateMachine externalAgentDeviceStateMachine,
			ExternalAgentDeviceController controller,
			ConfigChangeExternalAgentCommandResponseHandler responseHandler) {
		this.logic=logic;
		this.stateMachine=externalAgentDeviceStateMachine;
		this.controller=controller;
		this.responseHandler=responseHandler;
	}


	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		// Undocked devices ignore configuration changes.
		if(!controller.isDocked()){
			return;
		}
		if(changed.vmCaChanged){
			// if ca changed, only generate if no thumbprint currently known
			if(controller.getSigningCertificateThumbprint()==null) {
				stateMachine.kick("VMCA changed");
			}
		}
	}

	public boolean updateFootageSigningKeyIfRequired() {
		// Short-circuits in order: docked, generate_certificate allowed, then the signing check,
		// which also needs file_signing.
		return controller.isDocked() && controller.isCapabilityAllowed(ExternalAgentCapability.generate_certificate) && updateSigningKeyIfRequired();
	}

	private boolean updateSigningKeyIfRequired(){
		if(controller.isCapabilityAllowed(ExternalAgentCapability.file_signing)){
			String signingThumbprint = controller.getSigningCertificateThumbprint();
			// A null thumbprint means no signing certificate is known. The request is also held
			// back while signing is unavailable, and a later pass retries.
			if(
					signingThumbprint==null
					&&
					logic.certificateLogic().footageSigningCertLogic().canSignCertificatesRightNow()
			) { // only request a key while certificates can be signed
				requestGenerateSigningKey();
				return true;
			}
		}
		return false;
	}

	private void requestGenerateSigningKey() {
		ExternalAgentSession agentSession = controller.getAgentSession();
		// Without an agent session nothing is sent, although updateSigningKeyIfRequired has
		// already returned true.
		if(agentSession!=null) {
			DeviceController deviceController=controller.getController();
			GenerateKeySpecAdto keySpec=logic.certificateLogic().footageSigningCertLogic().createDeviceCertCreationSpec(deviceController.getDid(), deviceController.getSerialNumber());
			String did=controller.getDid();
			// The expected key spec is stored under the did and the signing purpose before the
			// command is sent.
			controller.getAgentSession().setExpectedKeySpec(did,  GenerateCertificatePurpose.signing, keySpec);
			ExternalAgentCommandAdto cmd= ExternalAgentCommandAdto.GenerateCertificate(did,  GenerateCertificatePurpose.signing, keySpec);
			stateMachine.sendCommand(cmd, false, new ExternalAgentStateMachine.CommandResponseHandler(){
				@Override
				public void handleResponse(ExternalAgentCommandResponseAdto response){
					responseHandler.handleResponse(response);
				}
			});
		}
	}


}
