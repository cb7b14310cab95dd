/*
 * Drives one connected dock agent: each public request builds an ExternalAgentCommand, queues it
 * with the inherited sendCommand, and maps the command's Result in its finished callback to a
 * listener call, a CompletableFuture or a log line. Most senders read the session field once into
 * a local, return or report early when it is null, and send only if the matching capability is
 * registered. The controller also holds the image file offered for a pending firmware upgrade
 * until that command finishes or the session is set or cleared. It records the security and
 * certificate state the agent reports, with a hook to kick the dock state machine.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.logic.device.ExternalAgentCommand;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandListener;
import com.albenex.pss.manager.logic.device.ExternalAgentCommandProcessor;
import com.albenex.pss.manager.logic.device.ExternalAgentController;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityExemptionChecker;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.DockTestConnectionException;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VmaSecurityConfig;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.CertificatesAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentSecurityAdto;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.concurrent.CompletableFuture;

public class DockControllerExternalAgentController extends ExternalAgentCommandProcessor implements ExternalAgentController {
	private static final Log LOG = Log.makeLog();

	/**
	 * Receives null on success and otherwise a short message saying why the configuration was not
	 * applied.
	 */
	public interface DockControllerConfigListener {
		void configComplete(String message);
	}

	private final String did;
	private final String serial;
	private final ExternalAgentDockStateMachine stateMachine;
	/**
	 * Swapped or nulled by setAgentSession and clearAgentSession; senders copy it into a local
	 * first so the null check, the capability check and the send all use the same session.
	 */
	private ExternalAgentSession session;

	/**
	 * Image served to the agent during a firmware upgrade; getUpgradeImage hands it out only for a
	 * matching id, and releaseUpgradeImage drops it.
	 */
	private DeviceImageFile upgradeImage;

	/**
	 * The supplier lambda returns the field's current value whenever it is invoked, so the
	 * evaluator is not tied to the session given to the constructor.
	 */
	private final ExternalAgentSecurityEvaluator securityEvaluator = new ExternalAgentSecurityEvaluator(
			() -> this.session, new ExternalAgentSecurityExemptionChecker(false, false));

	private CertificatesAdto certificates;

	public DockControllerExternalAgentController(Logic logic, String did, String serial,
			ExternalAgentSession session, TracingExecutorWithContext executor) {
		super("DockController", did, LOG, executor);
		this.did = did;
		this.serial = serial;
		this.session = session;
		stateMachine = new ExternalAgentDockStateMachine(logic, this);
	}

	@Override
	public String getDid() {
		return did;
	}

	@Override
	public String getSerialNumber() {
		return serial;
	}

	@Override
	public CertificatesAdto getCertificates() {
		return certificates;
	}

	@Override
	public ClientCertificateValidateResult getClientCertificateValidateResult() {
		// Always null: this controller does not keep a client certificate validation result.
		return null;
	}

	@Override
	public boolean isCapableOfGeneratingClientCertificate() {
		// True only when all three capabilities are registered; going through isCapabilityAllowed,
		// it depends on a non-null session in the same way.
		return isCapabilityAllowed(ExternalAgentCapability.generate_certificate)
				&& isCapabilityAllowed(ExternalAgentCapability.client_certificate)
				&& isCapabilityAllowed(ExternalAgentCapability.vma_enroll);
	}

	@Override
	public boolean isCapabilityAllowed(ExternalAgentCapability capability) {
		// Throws if no session is set.
		return session.isCapabilityRegistered(capability);
	}

	@Override
	public ExternalAgentSession getAgentSession() {
		return session;
	}

	@Override
	public boolean isDocked() {
		// A dock controller counts as docked unconditionally.
		return true;
	}

	/**
	 * Releases any upgrade image on every call, even when the same session is set again, so a
	 * re-set stops serving the current image.
	 */
	public void setAgentSession(ExternalAgentSession session) {
		if (this.session != session)
			this.session = session;
		releaseUpgradeImage("session-set");
	}

	/**
	 * Tears the old session down before dropping it. Afterwards the senders that check the session
	 * return early, while requestFirmwareUpdate, restart and uploadLogs do no session check of
	 * their own and go straight to sendCommand.
	 */
	public void clearAgentSession() {
		if (session != null)
			session.tearDown();
		setAgentSession(null);
		releaseUpgradeImage("session-clear");
	}

	@Override
	public VmaSecurityConfig.VmaSecurityMode getSecurityMode() {
		return securityEvaluator.getSecurityMode();
	}

	/**
	 * Queues the upgrade without a session or capability check, then stores the image so
	 * getUpgradeImage can serve it. The listener gets null on SUCCESS and an error kind on FAILED,
	 * but is not called on ABANDONED.
	 */
	public void requestFirmwareUpdate(String did, DeviceImageFile image,
			DockControllerUpgradeCompletionListener onComplete) {
		String imageId = image.getId();
		sendCommand(new ExternalAgentCommand(this,
				ExternalAgentCommandAdto.UpgradeFirmware(did, imageId)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					LOG.info("Agent upgrade command SUCCESS: did=%s imageId=%s", did, imageId);
					onComplete.dockControllerUpgradeComplete(did, null);
					break;
				case ABANDONED:
					LOG.info("Agent upgrade command ABANDONED (expected): did=%s imageId=%s", did,
							imageId);
					break;
				case FAILED:
					handleFailedUpgrade(response.error);
					break;
				default:
					break;
				}
				// Runs for every result, including ABANDONED and unlisted ones, so the image is
				// dropped once the command has finished.
				releaseUpgradeImage("cmd-complete");
			}

			private void handleFailedUpgrade(ErrorAdto error) {
				LOG.info("Agent upgrade command FAILED: did=%s imageId=%s%s", did, imageId,
						error == null ? "" : errorString(error));
				// Only the errorKey firmwareUpgradeFailedAlreadyInProgress maps to
				// AnotherUpgradeInProgress; any other key, or a null error, maps to DeviceIOError.
				boolean isAlreadyInProgress = error != null
						&& "firmwareUpgradeFailedAlreadyInProgress".equals(error.errorKey);
				onComplete.dockControllerUpgradeComplete(did, isAlreadyInProgress
						? DockControllerUpgradeError.AnotherUpgradeInProgress
						: DockControllerUpgradeError.DeviceIOError);
			}

			private String errorString(ErrorAdto error) {
				// Starts with a separator so it can be appended to the log line; for example code
				// 7 with args [a, b] gives "; error code [7], args [a,b]", and null args give
				// "N/A".
				return String.format("; error code [%s], args [%s]", error.errorCode,
						error.errorArgs != null ? String.join(",", error.errorArgs) : "N/A");
			}
		});
		setUpgradeImage(image);
	}

	public void requestConfiguration(String did, DockControllerConfiguration config,
			DockControllerConfigListener onComplete) {
		// One read of the field, so a session cleared concurrently cannot make the capability
		// check dereference null.
		final ExternalAgentSession localSession = session;
		if (localSession == null) {
			onComplete.configComplete("DockController disconnected");
			return;
		}
		// A connected DC lacking configure_dc gets no command; the listener is told an upgrade is
		// required.
		if (!localSession.isCapabilityRegistered(ExternalAgentCapability.configure_dc)) {
			onComplete.configComplete("DockController upgrade required");
			return;
		}
		sendCommand(new ExternalAgentCommand(this,
				ExternalAgentCommandAdto.ConfigureDockController(did, config)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					LOG.info("Configure DC command SUCCESS: did=%s", did);
					onComplete.configComplete(null);
					break;
				case ABANDONED:
					LOG.info("Configure DC command ABANDONED: did=%s", did);
					onComplete.configComplete("Connection lost to dock controller");
					break;
				case FAILED:
					LOG.info("Configure DC command FAILED: did=%s", did);
					onComplete.configComplete("DockController failed to apply configuration");
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Same flow as requestConfiguration, gated on the bas_dc capability and sending the RTA
	 * bootstrap settings.
	 */
	public void sendBasBootstrapConfig(String did, DockControllerBasConfiguration config,
			DockControllerConfigListener onComplete) {
		final ExternalAgentSession localSession = session;
		if (localSession == null) {
			onComplete.configComplete("DockController disconnected");
			return;
		}
		if (!localSession.isCapabilityRegistered(ExternalAgentCapability.bas_dc)) {
			onComplete.configComplete("DockController upgrade required");
			return;
		}
		sendCommand(new ExternalAgentCommand(this,
				ExternalAgentCommandAdto.ConfigureDockControllerBasConfig(did, config)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					LOG.info("Configure RTA DC command SUCCESS: did=%s", did);
					onComplete.configComplete(null);
					break;
				case ABANDONED:
					LOG.info("Configure RTA DC command ABANDONED: did=%s", did);
					onComplete.configComplete("Connection lost to dock controller");
					break;
				case FAILED:
					LOG.info("Configure RTA DC command FAILED: did=%s", did);
					onComplete.configComplete("DockController failed to apply RTA configuration");
					break;
				default:
					break;
				}
			}

		});
	}

	public void setRateLimit(int rateLimit) {

		// If the dock is not connected, exit early. If the DC is connected, but does not support
		// rate limits, exit early.
		final ExternalAgentSession localSession = session;
		if (localSession == null)
			return;

		if (localSession.isCapabilityRegistered(ExternalAgentCapability.rate_limit)) {
			sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.RateLimit(
					rateLimit == Integer.MAX_VALUE ? null : Long.valueOf(rateLimit))) {
				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					if (result == Result.FAILED) {
						LOG.info("Set %s rate limit to %s failed", did,
								rateLimit == Integer.MAX_VALUE ? "unlimited" : rateLimit);
					}
				}
			});

		} else if (rateLimit != Integer.MAX_VALUE) {
			LOG.warn("Cannot set %s rate limit to %s: DC does not support rate limiting; upgrade required",
					did, rateLimit);
		}
	}

	public void setRfidConfig(RfidReaderConfigAdto rfidConfig) {

		// If the dock is not connected, exit early. If the DC is connected, but does not support
		// changing RFID configs, exit early.
		final ExternalAgentSession localSession = session;
		if (localSession == null)
			return;

		if (localSession.isCapabilityRegistered(ExternalAgentCapability.set_rfid_config)) {
			sendCommand(new ExternalAgentCommand(this,
					ExternalAgentCommandAdto.SetRfidConfig(rfidConfig)) {
				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					if (result == Result.FAILED) {
						LOG.info("Set %s rfid config failed", did);
					}
				}
			});

		} else if (rfidConfig.mode != 0) {
			LOG.warn("Cannot set %s rfid mode: DC does not support alternate RFID modes", did);
		}
	}

	/**
	 * Unlike setRateLimit, a connected DC without bas_dc always gets a warning logged.
	 */
	public void disableBas() {

		// If the dock is not connected, exit early. If the DC is connected, but does not support
		// RTA, exit early.
		final ExternalAgentSession localSession = session;
		if (localSession == null)
			return;

		if (localSession.isCapabilityRegistered(ExternalAgentCapability.bas_dc)) {
			sendCommand(new ExternalAgentCommand(this,
					ExternalAgentCommandAdto.DockControllerDisableBas(did)) {
				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					if (result == Result.FAILED) {
						LOG.info("%s RTA disable failed", did);
					}
				}
			});

		} else {
			LOG.warn("DC %s does not support RTA", did);
		}
	}

	/**
	 * Releases the previous image, logging its id, before storing the new one.
	 */
	private void setUpgradeImage(DeviceImageFile image) {
		releaseUpgradeImage("set-image");
		upgradeImage = image;
	}

	/**
	 * Returns the file slice only when an image is held and its id equals imageId; a mismatch or
	 * no image gives null. imageId must be non-null.
	 */
	public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId) {
		return upgradeImage != null && imageId.equals(upgradeImage.getId())
				? upgradeImage.getFile()
				: null;
	}

	public boolean hasUpgradeImage() {
		return upgradeImage != null;
	}

	/**
	 * Synchronized and idempotent: the null check turns repeated releases, such as from
	 * setAgentSession and the command callback, into no-ops after the first.
	 */
	private synchronized void releaseUpgradeImage(String when) {
		if (upgradeImage == null)
			return;
		final String imageId = upgradeImage.getId();
		LOG.info("Releasing upgrade image: did=%s, id=%s, when=%s", did, imageId, when);
		upgradeImage = null;
	}

	/**
	 * Like uploadLogs, sends without checking session or capability; the listener gets null on
	 * SUCCESS and a message on ABANDONED or FAILED.
	 */
	public void restart(final String did, final ExternalAgentCommandListener listener) {
		sendCommand(new ExternalAgentCommand(this, ExternalAgentCommandAdto.Restart(did)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					listener.complete(did, null);
					break;
				case ABANDONED:
					listener.complete(did, "sending restart command abandoned");
					break;
				case FAILED:
					listener.complete(did, "restart command failed");
					break;
				default:
					break;
				}
			}
		});
	}

	public void uploadLogs(final String did, final String url, final ExternalAgentCommandListener listener) {
		sendCommand(new ExternalAgentCommand(this,
				ExternalAgentCommandAdto.UploadLogs(did, url)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					listener.complete(did, null);
					break;
				case ABANDONED:
					listener.complete(did, "sending upload logs command abandoned");
					break;
				case FAILED:
					listener.complete(did, "upload logs command failed");
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Sent only when dc_settings is registered; otherwise a warning is logged, and with no session
	 * nothing happens.
	 */
	public void sendDockControllerSettings(DockControllerSettingsAdto settings) {
		final ExternalAgentSession localSession = session;
		if (localSession == null)
			return;
		if (localSession.isCapabilityRegistered(ExternalAgentCapability.dc_settings)) {
			sendCommand(new ExternalAgentCommand(this,
					ExternalAgentCommandAdto.ConfigureDockControllerSettings(did, settings)) {
				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					if (result == Result.FAILED)
						LOG.info("%s settings configure failed", did);
				}
			});

		} else {
			LOG.warn("DC %s does not support settings update", did);
		}

	}

	// returns true if the stored security info was different from the provided security data
	boolean updateSecurityState(ExternalAgentSecurityAdto security) {
		// Delegates both the comparison and the storage to the security evaluator.
		return securityEvaluator.updateClientToServer(security);
	}

	// returns true if the stored certificates info was different from the provided certificates (or certificates missing)
	boolean updateCertificatesState(CertificatesAdto certificates) {
		// Compared before overwriting. A null argument always counts as changed, so reporting no
		// certificates twice returns true both times, while the same certificates twice return
		// true and then false.
		final boolean changed = !ObjectUtil.areEqual(certificates, this.certificates);
		this.certificates = certificates;
		return changed || certificates == null;
	}

	void kickStateMachine() {
		stateMachine.kick("updated security or certificates");
	}

	/**
	 * Early failures return a future that is already completed exceptionally. Otherwise the future
	 * completes when the command finishes: normally with the test outcome, or exceptionally with a
	 * DockTestConnectionException describing what went wrong.
	 */
	public CompletableFuture<Boolean> sendTestConnection(final String apiHost, final int apiPort,
			final boolean apiSsl) {
		final CompletableFuture<Boolean> future = new CompletableFuture<>();

		final ExternalAgentSession localSession = session;
		if (localSession == null) {
			future.completeExceptionally(new DockTestConnectionException("Dock disconnected"));
			return future;
		}
		if (!localSession.isCapabilityRegistered(ExternalAgentCapability.test_connection)) {
			future.completeExceptionally(
					new DockTestConnectionException("Dock is not capable of testing connection"));
			return future;
		}
		sendCommand(new ExternalAgentCommand(this,
				ExternalAgentCommandAdto.TestConnection(did, apiHost, apiPort, apiSsl)) {
			@Override
			public void finished(Result result, ExternalAgentCommandResponseAdto response) {
				switch (result) {
				case SUCCESS:
					if (!response.success) {
						future.completeExceptionally(
								new DockTestConnectionException("Dock failed to test connection"));
					} else if (response.testConnectionResult == null) {
						future.completeExceptionally(new DockTestConnectionException(
								"Dock did not include test connection results"));
					} else if (!response.testConnectionResult.success && response.error != null) {
						future.completeExceptionally(new DockTestConnectionException("Connection test failed: "+response.error.getDetailMessage()));
					} else {
						future.complete(response.testConnectionResult.success);
					}
					break;
				case ABANDONED:
					future.completeExceptionally(
							new DockTestConnectionException("Dock disconnected while testing connection"));
					break;
				// FAILED and any other result end here.
				default:
					future.completeExceptionally(new DockTestConnectionException(
							"Error while requesting test connection to dock"));
					break;
				}
			}
		});

		return future;
	}

	/**
	 * Sends ConnectionInfoUpdate only when vma_enroll is registered; a missing session or
	 * capability is ignored without logging.
	 */
	public void clearConnectionInfo() {
		final ExternalAgentSession localSession = session;
		if (localSession == null)
			return;
		if (localSession.isCapabilityRegistered(ExternalAgentCapability.vma_enroll)) {
			sendCommand(new ExternalAgentCommand(this,
					ExternalAgentCommandAdto.ConnectionInfoUpdate(did)) {
				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					if (result == Result.FAILED)
						LOG.info("%s connection info reload failed", did);
				}
			});
		}
	}
}
