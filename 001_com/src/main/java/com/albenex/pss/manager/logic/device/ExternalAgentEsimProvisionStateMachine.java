/*
 * After eSIM provisioning stops, this class shows a temporary success or failure status based on
 * the controller's eSIM info. It then queues a return-to-base step on the device state machine.
 * All state changes go through stateMachine.execute, and the log level reflects whether the
 * reported error string is a known provisioning error.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.util.Log;

import java.time.Duration;

public class ExternalAgentEsimProvisionStateMachine {

	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceController controller;

	/**
	 * The settings give these durations in seconds, and setTempStatus takes milliseconds; for
	 * example, 5 becomes 5000.
	 */
	private final Duration provisionSuccessStatusDuration;
	private final Duration provisionFailureStatusDuration;

	public ExternalAgentEsimProvisionStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;

		this.provisionSuccessStatusDuration = Duration.ofSeconds(logic.getInitSettings().getEsimProvisionSuccessStatusDuration());
		this.provisionFailureStatusDuration = Duration.ofSeconds(logic.getInitSettings().getEsimProvisionFailureStatusDuration());
	}

	public void updateStatusOnProvisioningStopped() {
		EsimInfoAdto esimInfo = controller.getEsimInfo();
		// With no info or no state, no status is shown, but the return to base below still runs.
		if (esimInfo != null && esimInfo.state != null) {
			if (esimInfo.state == EsimInfoAdto.EsimState.provisioned) {
				LOG.info("DEV %s eSIM provisioning complete", controller.getDid());
				stateMachine.execute("eSIM set success status", () -> stateMachine.setTempStatus(DeviceStatus.Session.EsimProvisioningSuccess, provisionSuccessStatusDuration.toMillis()));
			} else {
				if (esimInfo.error != null) {
					try {
						// valueOf only sorts the error string into known or unexpected for
						// logging; the failure status shown is the same either way.
						EsimInfoAdto.EsimProvisionError error = EsimInfoAdto.EsimProvisionError.valueOf(esimInfo.error);
						LOG.warn("DEV %s eSIM provisioning failure: state=%s, error=%s", controller.getDid(), esimInfo.state, error);
					} catch (IllegalArgumentException e) {
						LOG.error("DEV %s eSIM provisioning failure with unexpected error: state=%s, error=%s", controller.getDid(), esimInfo.state, esimInfo.error);
					}
				} else {
					LOG.error("DEV %s eSIM provisioning failure with no error: state=%s", controller.getDid(), esimInfo.state);
				}
				stateMachine.execute("eSIM set fail status", () -> stateMachine.setTempStatus(DeviceStatus.Session.EsimProvisioningFailure, provisionFailureStatusDuration.toMillis()));
			}
		}

		// This step is queued on every call, whatever the provisioning outcome.
		stateMachine.execute("eSIM provision done", () -> {
			stateMachine.configuration.triggerReturnToBase(false, true, false);
			stateMachine.kick("return to base after eSIM provisioning");
		});
	}

}
