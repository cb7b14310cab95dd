/*
 * Drives one external-agent device through a firmware upgrade. A request is audited and queued
 * with the upgrade manager. initiateFirmwareUpgradeRequest moves the state to DESIRED, and the
 * device state machine's pass through sendFirmwareUpgradeIfRequired then sends the command and
 * publishes session status. processUpgradeStatus turns each newly reported agent UpgradeStatus
 * into a local state and, unless a send is pending, checks it against the manager's upgrade state
 * to complete, retry or fail. complete and failed both audit the outcome and end in done, which
 * reports to the manager and resets the state to NONE.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

public class ExternalAgentFirmwareUpgradeStateMachine {

	private static final Log LOG=Log.makeLog();

	private ExternalAgentDeviceController controller;
	private ExternalAgentDeviceStateMachine stateMachine;
	private Logic logic;
	private ExternalAgentDeviceManager deviceManager;
	private ExternalAgentDeviceUpgradeManager upgradeManager;

	/**
	 * QUEUED waits in the manager's queue, DESIRED means the next pass should send the command,
	 * REQUESTED means the command was sent and the reply is awaited, and IN_PROGRESS, AWAIT_REBOOT
	 * and IDLE_RECOVERY mirror what the agent reports.
	 */
	private enum FirmwareUpgradeState{NONE, QUEUED, DESIRED, REQUESTED, IN_PROGRESS, AWAIT_REBOOT, IDLE_RECOVERY}
	private FirmwareUpgradeState firmwareUpgradeState=FirmwareUpgradeState.NONE;

	/**
	 * Compared by reference in processUpgradeStatus, so a report is handled only when the
	 * controller returns a different object; IN_PROGRESS also republishes its state and percent on
	 * every pass.
	 */
	private UpgradeStatus lastStatus;

	ExternalAgentFirmwareUpgradeStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic){
		this.stateMachine=stateMachine;
		this.controller=controller;
		this.logic=logic;
		deviceManager=logic.deviceLogic().getExternalAgentDeviceManager();
		upgradeManager=deviceManager.getUpgradeManager();
		// Starts in QUEUED if the manager already holds a queued upgrade for this did, so a new
		// instance keeps blocking further requests until that upgrade finishes.
		firmwareUpgradeState= deviceManager.getUpgradeManager().isUpgradeQueued(controller.getDid())? FirmwareUpgradeState.QUEUED : FirmwareUpgradeState.NONE;
	}

	boolean updateStatusForDisconnectedState(){
		// Only AWAIT_REBOOT counts; state is kept through a DISCONNECTED agent in
		// processUpgradeStatus, so a device rebooting into new firmware is shown as such. Returns
		// true only when it has set the disconnected status itself.
		if(firmwareUpgradeState==FirmwareUpgradeState.AWAIT_REBOOT){
			getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.NewFirmwareBoot);
			return true;
		}
		return false;
	}

	/**
	 * All four must hold. IDLE_RECOVERY is accepted beside NONE so that a device left in recovery
	 * can be upgraded again, while any other state or a manager-side upgrade for this did blocks a
	 * second request.
	 */
	boolean isFirmwareUpgradeable(){
		return controller.getAgentStatus()==ExternalAgentDeviceStatus.CONNECTED
				&&
			   controller.isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade)
			   &&
				(firmwareUpgradeState==FirmwareUpgradeState.NONE || firmwareUpgradeState==FirmwareUpgradeState.IDLE_RECOVERY)
				&&
					!upgradeManager.isUpgradeInProgress(controller.getDid())
		;
	}

	void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested,AuditSession auditSession){
		// A request that is not allowed is dropped without error, but the requested callback still
		// runs on the controller's executor either way.
		if(isFirmwareUpgradeable()){
			startFirmwareUpgrade(img, forceImmediateUpgrade,auditSession);
			stateMachine.kick("upgrade requested");
		}
		controller.execute("run-firmware-request-callback",requested);
	}

	private void startFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, AuditSession auditSession){

		logic.auditLogic().logAudit(
				AuditEntryBuilder.create(auditSession)
						.withSafeAffectedDevice(controller.getController().getDevice())
						.withLocation(getAuditLocation())
				, AuditTemplateType.DEVICE_UPGRADE_WITH_IMAGE, img.getAuditLogDescription()
		);
		// From here until done resets to NONE, isFirmwareUpgradeable returns false, which stops
		// duplicate requests for the same device.
		firmwareUpgradeState =FirmwareUpgradeState.QUEUED;
		upgradeManager.enqueueUpgrade(controller.getDid(),
				controller.getController().getCurrentDeviceLocation(),
				controller.getController().getDockController(), img, forceImmediateUpgrade,
				//this gets called when the upgrade reaches the head of the queue
				resultListener ->{
					// The manager's callback is moved onto the controller's executor before
					// initiation is attempted, and resultListener is told whether it started.
					controller.execute("initiate-upgrade",()->{
						boolean started = deviceManager.initiateFirmwareUpgradeRequest(controller.getDid());
						resultListener.accept(started);
					});
				});
	}

	protected void initiateFirmwareUpgradeRequest(){
		// Setting DESIRED and then kicking makes the next sendFirmwareUpgradeIfRequired pass issue
		// the command.
		firmwareUpgradeState =FirmwareUpgradeState.DESIRED;
		stateMachine.kick("upgrade reached head of queue");
	}

	/**
	 * Returns true when it has sent a command or published a session status. It returns false for
	 * NONE and after a DESIRED failure, because failed resets the state through done.
	 */
	boolean sendFirmwareUpgradeIfRequired(){
		switch(firmwareUpgradeState){
			case DESIRED:
				evaluateAutoUpgradeStatus();
				if(controller.isCapabilityAllowed(ExternalAgentCapability.firmware_upgrade)){
					ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState= upgradeManager.getUpgradeState(controller.getDid());
					// A null manager state means no upgrade is held for this did. A non-null state
					// refuses sending once its attempt limit is reached, and both cases end the
					// upgrade with DeviceIOError.
					if(upgradeState!=null && upgradeState.sendUpgradeRequestAllowed()) {
						sendUpgradeCommand(upgradeState);
						return true;
					} else if(upgradeState!=null){
						LOG.warn("DEV %s failed to issue firmware upgrade command after %s attempts", controller.getDid(),upgradeState.getAttemptCount());

					} else {
						LOG.warn("DEV %s failed to issue firmware upgrade command (no upgrade in progress)", controller.getDid());
					}
					failed(DeviceUpgradeError.DeviceIOError);
				} else {
					LOG.warn("DEV %s don't have capability for firmware upgrade", controller.getDid());
					failed(DeviceUpgradeError.DeviceNotReady);
				}
				break;
			case QUEUED:
				getStatus().setSessionStatus(DeviceStatus.Session.UpgradeQueued,false);
				return true;
			case AWAIT_REBOOT:
				getStatus().setSessionStatus(DeviceStatus.Session.NewFirmwareBoot,false);
				return true;
			case REQUESTED://TODO: should timeout this state
				// Held here until the command response, an abandonment or an agent status report
				// moves the state on.
				return true;
			case IN_PROGRESS:
				// lastStatus is null until the first report arrives, so nothing is published
				// before then.
				if(lastStatus!=null){
					getStatus().setUpgradeStatus(new DeviceStatus.UpgradeStatus(lastStatus.getState(),lastStatus.getPercent()));
				}
				return true;
			case IDLE_RECOVERY:
				getStatus().setSessionStatus(DeviceStatus.Session.Recovery,false);
				controller.getController().evaluateAutoUpgradeStatus(false); // allow externalagent auto upgrade
				return true;
			default:
				break;
		}
		return false;
	}

	private void sendUpgradeCommand(ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState) {
		// The image id comes from the manager's state, not from the image originally passed to
		// requestFirmwareUpgrade.
		String imgId = upgradeState.getInProgressImageId();
		// REQUESTED is set before sending because handleAbandoned acts only while this state still
		// holds.
		firmwareUpgradeState =FirmwareUpgradeState.REQUESTED;
		getStatus().setSessionStatus(DeviceStatus.Session.UpgradeRequested,false);
		stateMachine.sendCommand(ExternalAgentCommandAdto.UpgradeFirmware(controller.getDid(),imgId), true, new ExternalAgentStateMachine.CommandResponseHandler() {
			@Override
			public void handleResponse(ExternalAgentCommandResponseAdto response){
				// A non-null reply is taken as success; a null reply returns to DESIRED so the
				// next pass resends while retries remain, otherwise the upgrade fails with
				// DeviceNotReady.
				if(response!=null){
					LOG.warn("DEV %s device succeed upgrade command (= already running correct firmware)", controller.getDid());
					complete();
				} else {
					if(upgradeState.canRetry()) {
						LOG.info("Device %s upgrade retrying: upgrade command failed", controller.getDid());
						firmwareUpgradeState =FirmwareUpgradeState.DESIRED;
					} else {
						LOG.warn("DEV %s device failed upgrade command", controller.getDid());
						failed(DeviceUpgradeError.DeviceNotReady);
					}
				}
			}
			@Override
			public void handleAbandoned(){
				// If a response or status report has already moved the state away from REQUESTED,
				// a later abandonment is ignored.
				if(firmwareUpgradeState==FirmwareUpgradeState.REQUESTED) { //if no error (handleResponse) already got
					if(upgradeState.canRetry()) {
						firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
					} else {
						LOG.warn("DEV %s device abandoned upgrade command", controller.getDid());
						failed(DeviceUpgradeError.DeviceIOError);
					}
				}
			}
		});
	}

	/**
	 * The first half maps a changed status onto a local state, and the second half reconciles it
	 * with the manager unless a send is pending. Example: an idle non-recovery report whose
	 * running image id equals the in-progress id, with matching Android versions, completes the
	 * upgrade; if the ids differ and canRetry holds, the state returns to DESIRED and the command
	 * is resent on the next pass.
	 */
	void processUpgradeStatus(){
		UpgradeStatus status= controller.getUpgradeStatus();
		if(status!=lastStatus){
			if(status!=null && status.isValid()) {
				if (status.isRestarting()) {
					firmwareUpgradeState = FirmwareUpgradeState.AWAIT_REBOOT;
					getStatus().setSessionStatus(DeviceStatus.Session.NewFirmwareBoot, false);
				} else if (status.isIdleRecovery()) {
					// DESIRED and QUEUED belong to the queue and send path, so an idle report must
					// not overwrite them.
					if (firmwareUpgradeState != FirmwareUpgradeState.DESIRED && firmwareUpgradeState != FirmwareUpgradeState.QUEUED) {
						firmwareUpgradeState = FirmwareUpgradeState.IDLE_RECOVERY; // if no command requested -> something went wrong
					}
				} else if (status.isIdleInNonRecovery()) {
					if (firmwareUpgradeState != FirmwareUpgradeState.DESIRED && firmwareUpgradeState != FirmwareUpgradeState.QUEUED) {
						firmwareUpgradeState = FirmwareUpgradeState.NONE;
					}
				} else if(status.isInteresting()){
					firmwareUpgradeState = FirmwareUpgradeState.IN_PROGRESS;
					getStatus().setUpgradeStatus(new DeviceStatus.UpgradeStatus(status.getState(),status.getPercent()));
				}
			} else {//if status is null or not valid
				// While the agent is DISCONNECTED the state is kept, so AWAIT_REBOOT survives the
				// device's reboot.
				if(firmwareUpgradeState != FirmwareUpgradeState.NONE  && firmwareUpgradeState != FirmwareUpgradeState.DESIRED && firmwareUpgradeState!=FirmwareUpgradeState.QUEUED) {
					if (controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED) {
						//no longer in upgrade (anything but DISCONNECTED is a client crash (eg old agent))
						firmwareUpgradeState = FirmwareUpgradeState.NONE;
					}
				}
			}

			// When the state is DESIRED or QUEUED, reconciliation is skipped, so a status from
			// before the command was sent cannot complete or fail the new attempt.
			if(firmwareUpgradeState!=FirmwareUpgradeState.DESIRED && firmwareUpgradeState!=FirmwareUpgradeState.QUEUED) {
				//if not running client side app, and not just sent a firmware upgrade command
				ExternalAgentDeviceUpgradeManager.DeviceUpgradeState upgradeState = upgradeManager.getUpgradeState(controller.getDid());
				if(upgradeState!=null) {
					if (status == null) {
						if (controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED) {
							//no longer in upgrade (anything but DISCONNECTED is a client crash (eg old agent))
							LOG.info("Device %s upgrade failed: upgrade status not reported", controller.getDid());
							failed(DeviceUpgradeError.DeviceUnsupported);
						}
					} else if (status.isIdleInNonRecovery()) {
						if (StringUtil.areEqual(upgradeState.getInProgressImageId(), status.getRunningImgId()) && checkAndroidUpgradedIfApplicable(controller.getFirmware())) {
							//check if original upgrade command running
							complete();
						} else {
							if (upgradeState.canRetry()) {
								LOG.info("Device %s upgrade retrying: image version did not update", controller.getDid());
								firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
							} else {
								LOG.info("Device %s upgrade failed: image version did not update after %s attempts", controller.getDid(), upgradeState.getAttemptCount());
								failed(DeviceUpgradeError.DeviceIOError);
							}
						}
					} else if (status.isIdleRecovery()) { //if agent explicitly reports no upgrade active and it is in recovery partition
						if (upgradeState.canRetry()) {
							LOG.info("Device %s upgrade retrying: device went to idle recovery", controller.getDid());
							firmwareUpgradeState = FirmwareUpgradeState.DESIRED;
						} else {
							LOG.info("Device %s upgrade failed: device went to idle recovery after %s attempts", controller.getDid(), upgradeState.getAttemptCount());
							failed(DeviceUpgradeError.DeviceIOError);
							// Must follow failed, because done resets to NONE. Leaving
							// IDLE_RECOVERY keeps the Recovery session status published and lets a
							// new request be accepted.
							firmwareUpgradeState = FirmwareUpgradeState.IDLE_RECOVERY;
						}
					} else if (status.isBadImage()) {
						failed(DeviceUpgradeError.BadImageRemote);
					}
				}
			}
			// Updated only when the status object changed, so the same object is never processed
			// twice.
			lastStatus=status;
		}
	}

	/**
	 * A missing firmware report or Android section counts as upgraded; otherwise the expected and
	 * current Android versions must be equal.
	 */
	private static boolean checkAndroidUpgradedIfApplicable(PssFirmwareAdto firmware) {
		if(firmware==null){
			return true;
		}
		if(firmware.android==null){
			return true;
		}
		return StringUtil.areEqual(firmware.android.expectedVersion, firmware.android.currentVersion);
	}

	/**
	 * Audits with the firmware's svnUrlTail when firmware is known, otherwise with the
	 * version-unknown template, then triggers a configuration update before done(null) reports
	 * success.
	 */
	private void complete() {
		stateMachine.setTempStatus(DeviceStatus.Session.UpgradeComplete);
		PssFirmwareAdto firmware=controller.getFirmware();
		if(firmware!=null) {
			logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
					.withSafeAffectedDevice(controller.getController().getDevice())
					.withLocation(getAuditLocation())
					, AuditTemplateType.DEVICE_UPGRADE_COMPLETE_WITH_VERSION, firmware.svnUrlTail);
		} else {
			logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
					.withSafeAffectedDevice(controller.getController().getDevice())
					.withLocation(getAuditLocation())
					, AuditTemplateType.DEVICE_UPGRADE_COMPLETE_VERSION_UNKNOWN
			);
		}
		stateMachine.configuration.triggerUpdateConfig();
		done(null);//success
	}

	private void failed(DeviceUpgradeError error) {
		stateMachine.setTempStatus(DeviceStatus.Session.UpgradeRequestFailed);
		logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
				.withSafeAffectedDevice(controller.getController().getDevice())
				.withLocation(getAuditLocation())
				, AuditTemplateType.DEVICE_UPGRADE_FAILED, error);
		done(error);
	}

	/**
	 * A null error maps to SUCCEEDED and any other to FAILED. The state returns to NONE, so a new
	 * request is accepted afterwards.
	 */
	private void done(DeviceUpgradeError error){
		String did=controller.getDid();
		upgradeManager.upgradeDone(did, error==null? ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.SUCCEEDED : ExternalAgentDeviceAutoUpgradeManager.UpgradeResult.FAILED);
		firmwareUpgradeState=FirmwareUpgradeState.NONE;
		evaluateAutoUpgradeStatus();
	}

	private DeviceStatus getStatus(){
		DeviceController dc= controller.getController();
		return dc.getStatus();
	}

	/**
	 * to be used by code outside of device controllers logic only!
	 * @return true if upgrade currently in progress
	 */
	public boolean isUpgradeInProgress(){
		// QUEUED, IDLE_RECOVERY and AWAIT_REBOOT also count as in progress here; only NONE does
		// not.
		return firmwareUpgradeState!=FirmwareUpgradeState.NONE;
	}

	private AuditLocation getAuditLocation() {
		return controller.getController().getAuditLocation();
	}

	public void flagForAutoUpgradeIfRequired(){
		controller.getController().evaluateAutoUpgradeStatus(false);
	}

	/**
	 * Skips the evaluation when the controller has no DeviceController.
	 */
	private void evaluateAutoUpgradeStatus() {
		DeviceController dc= controller.getController();
		if(dc!=null){
			dc.evaluateAutoUpgradeStatus(false);
		}
	}

}
