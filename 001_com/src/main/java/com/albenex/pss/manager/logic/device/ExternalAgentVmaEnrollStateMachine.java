/*
 * Decides whether the connected agent device needs a VMA enrollment or a security-mode change, and
 * sends the matching command through the shared ExternalAgentStateMachine. The device's reported
 * VMA root certificate thumbprint selects the path. With no thumbprint, only enrollment is
 * considered. With a thumbprint present, only a security-mode update is considered.
 * systemConfigChanged kicks the state machine, and the state machine in turn calls
 * updateEnrollmentAndSecurityModeIfRequired to act. Enrollment is always checked before the
 * security mode, so at most one command is requested per call.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.device.ExternalAgentStateMachine.CommandResponseHandler;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmaSecurityConfig.VmaSecurityMode;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class ExternalAgentVmaEnrollStateMachine {

	private static final Log LOG = Log.makeLog();

	private final Logic logic;
	private final ExternalAgentStateMachine stateMachine;
	private final ExternalAgentController controller;
	private final ConfigChangeExternalAgentCommandResponseHandler vmaEnrollCmdRespHandler;

	public ExternalAgentVmaEnrollStateMachine(
		Logic logic,
		ExternalAgentStateMachine stateMachine,
		ExternalAgentController controller,
		ConfigChangeExternalAgentCommandResponseHandler vmaEnrollCmdRespHandler
	) {
		this.logic = logic;
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.vmaEnrollCmdRespHandler = vmaEnrollCmdRespHandler;
	}

	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		if (changed.vmaConfigChanged && isSecurityUpdateRequired(getTargetMode())) {
			this.stateMachine.kick("VMA configuration changed");
		}
	}

	/**
	 * Returns true once an action has been chosen, even if the request step then finds no agent
	 * session or root PEM and sends nothing. With includeSecurityModeUpdate false, only enrollment
	 * is checked.
	 */
	public boolean updateEnrollmentAndSecurityModeIfRequired(boolean includeSecurityModeUpdate) {
		if (!this.controller.isCapabilityAllowed(ExternalAgentCapability.vma_enroll)) {
			return false;
		}

		if (updateEnrollmentIfRequired()) {
			return true;
		} else if (includeSecurityModeUpdate) {
			return updateSecurityModeIfRequired();
		} else {
			return false;
		}
	}

	/**
	 * A non-empty thumbprint means the device already holds a VMA root, so enrollment is skipped.
	 * Otherwise the certificate logic and the VMA configuration must both permit enrolling.
	 */
	private boolean updateEnrollmentIfRequired() {
		if (StringUtil.isNotEmpty(getVmaRootCertificateThumbprint())) {
			return false;
		}
		if (!this.logic.certificateLogic().vmaCertLogic().canEnrollDevice()) {
			return false;
		}
		if (!this.logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices()) {
			return false;
		}
		requestDeviceEnroll();
		return true;
	}

	private boolean updateSecurityModeIfRequired() {
		VmaSecurityMode targetMode = getTargetMode();
		if (!isSecurityUpdateRequired(targetMode)) {
			return false;
		}
		requestDeviceSecurityModeUpdate(targetMode);
		return true;
	}

	/**
	 * This check mirrors the enrollment test in reverse: without a thumbprint the device is not
	 * enrolled, and no mode change is sent. Switching to OPEN is always allowed. TRIAL, NORMAL and
	 * STRICT also require the configuration to enroll devices.
	 */
	private boolean isSecurityUpdateRequired(VmaSecurityMode requiredMode) {
		VmaSecurityMode currentMode = this.controller.getSecurityMode();
		if (StringUtil.isEmpty(getVmaRootCertificateThumbprint())) {
			return false;
		} else if (currentMode == requiredMode) {
			return false;
		} else {
			return switch (requiredMode) {
			case OPEN -> true;
			case TRIAL, NORMAL, STRICT -> this.logic.vmaLogic().getConfigurationAdaptor().shouldEnrollDevices();
			};
		}
	}

	/**
	 * A configured STRICT is downgraded to NORMAL unless the init settings enable the strict-mode
	 * preview. For example, STRICT with the preview off yields NORMAL, which
	 * isSecurityUpdateRequired then compares with the device's current mode.
	 */
	private VmaSecurityMode getTargetMode() {
		VmaSecurityMode configuredMode = this.logic.getSettings().getVmaSecurityConfig().clientStrictness;
		if (configuredMode == VmaSecurityMode.STRICT) {
			if (this.logic.getInitSettings().isVmaDeviceStrictModePreview()) {
				return VmaSecurityMode.STRICT;
			}
			return VmaSecurityMode.NORMAL;
		}
		return configuredMode;
	}

	private void requestDeviceSecurityModeUpdate(VmaSecurityMode targetMode) {
		ExternalAgentSession agentSession = this.controller.getAgentSession();
		if (agentSession == null) {
			return;
		}

		ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaSetSecurityMode(
			this.controller.getDid(), targetMode
		);

		// The response is only logged on failure (a null response). No state is updated here.
		this.stateMachine.sendCommand(cmd, false, new CommandResponseHandler() {
			@Override
			public void handleResponse(ExternalAgentCommandResponseAdto response) {
				if (response == null) {
					LOG.error("Failed to set security mode to %s", targetMode);
				}
			}
		});
	}

	private void requestDeviceEnroll() {
		ExternalAgentSession agentSession = this.controller.getAgentSession();
		if (agentSession == null) {
			return;
		}

		String pemData = this.logic.certificateLogic().vmaCertLogic().getVmaRootPem();
		if (pemData == null) {
			return;
		}
		String did = this.controller.getDid();
		ExternalAgentCommandAdto cmd = ExternalAgentCommandAdto.VmaEnroll(did, pemData);

		// The enroll response is handed to the injected config-change handler rather than handled
		// locally.
		this.stateMachine.sendCommand(cmd, false, new CommandResponseHandler() {
			@Override
			public void handleResponse(ExternalAgentCommandResponseAdto response) {
				vmaEnrollCmdRespHandler.handleResponse(response);
			}
		});
	}

	/**
	 * Returns null when the device has reported no certificates or no vmaRoot entry. Both callers
	 * treat null as "not enrolled".
	 */
	private String getVmaRootCertificateThumbprint() {
		CertificatesAdto certificates = this.controller.getCertificates();
		if (certificates != null && certificates.vmaRoot != null) {
			return certificates.vmaRoot.thumbprint;
		}
		return null;
	}
}
