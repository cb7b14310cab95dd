/*
 * Runs the dock side of the external-agent protocol by owning two helper state machines built over
 * the same controller: one for VMA enrollment and security mode, and one for the agent client
 * certificate. Each helper is given this machine and a handler that discards responses. kick
 * drives the two helpers in order, and sendCommand forwards commands to the controller.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ExternalAgentCommand;
import com.albenex.pss.manager.logic.device.ExternalAgentStateMachine;
import com.albenex.pss.manager.logic.device.ExternalAgentVmaClientCertStateMachine;
import com.albenex.pss.manager.logic.device.ExternalAgentVmaEnrollStateMachine;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

public class ExternalAgentDockStateMachine implements ExternalAgentStateMachine {
	
	private final DockControllerExternalAgentController controller;
	
	final ExternalAgentVmaEnrollStateMachine vma;
	
    final ExternalAgentVmaClientCertStateMachine vmaClientCert;

	public ExternalAgentDockStateMachine(Logic logic, DockControllerExternalAgentController controller) {
		this.controller = controller;
		this.vma = new ExternalAgentVmaEnrollStateMachine(logic, this, controller, new NoopConfigChangeCommandResponseHandler());
        this.vmaClientCert = new ExternalAgentVmaClientCertStateMachine(logic, this, controller, new NoopConfigChangeCommandResponseHandler());
	}

	/**
	 * The state argument is not consulted. A true return ends this kick, leaving the certificate
	 * step to a later one.
	 */
	@Override
    public void kick(String state) {
		// the client certificate is only checked when no enrollment update was started
		if(this.vma.updateEnrollmentAndSecurityModeIfRequired(false)) return;
		
        this.vmaClientCert.updateAgentClientCertIfRequired();
    }
	
	/**
	 * Wraps cmd in an ExternalAgentCommand whose finished callback passes the response to
	 * responseHandler whatever the Result. expectAbandoned is not used.
	 */
	@Override
	public void sendCommand(ExternalAgentCommandAdto cmd, boolean expectAbandoned, CommandResponseHandler responseHandler) {
		controller.sendCommand(new ExternalAgentCommand(controller, cmd) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				responseHandler.handleResponse(response);
			}
		});
	}


}
