/*
 * Drives configuration of one device that is managed through an external agent. Requests such as
 * assignment, unassignment, shareable key, short id, board options, config refresh and service
 * lamp changes are stored as pending fields; when the owning state machine calls
 * configureDeviceIfRequired, the first pending item in a fixed priority order is acted on. Most
 * sends go through sendMainConfiguration, which wraps current profiles and settings in a
 * ConfigurationProvider and passes it to sendConfiguration. sendConfiguration builds the change
 * set in a slow action and issues an UpdateDeviceConfiguration command. doUpdateConfigIfRequired
 * compares the device's stored config metadata hashes and versions with current server values to
 * decide whether a refresh is due, and it schedules timed refreshes.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.config.ApiKeyCdto;
import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.config.DeviceOperatorCdto;
import com.albenex.pss.manager.config.DeviceProfileCdto;
import com.albenex.pss.manager.config.PendingOperatorAssignmentCdto;
import com.albenex.pss.manager.config.PssFirmwareCdto;
import com.albenex.pss.manager.config.PssHardwareCdto;
import com.albenex.pss.manager.config.StaticIpAddressConfigCdto;
import com.albenex.pss.manager.config.TimeZoneCdto;
import com.albenex.pss.manager.config.WifiNetworkWithStaticIpCdto;
import com.albenex.pss.manager.config.WifiProfileCdto;
import com.albenex.pss.manager.config.WirelessDockingLastActiveConnectionCdto;
import com.albenex.pss.manager.config.WirelessDockingUsageScenario;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.json.Pss2DeviceCapabilityConfiguration;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.WifiNetworkWithBehaviour;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ApnAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceParAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMetadataAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssUiCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SimpleTimeZoneDatabaseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.WifiLocationAdto;
import com.albenex.pss.uifsm.UiModel;
import com.albenex.pss.uifsm.definitions.DeviceUiLayout;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * One instance serves one device. It is created with that device's state machine, agent controller
 * and Logic. The non-final fields below are pending-work flags and values that
 * configureDeviceIfRequired and the send callbacks read and clear.
 */
public class ExternalAgentConfigurationStateMachine {
	private static final Log LOG = Log.makeLog();

	private final ExternalAgentDeviceController controller;
	private final Logic logic;
	private final ExternalAgentDeviceStateMachine stateMachine;
	/**
	 * Turns a ConfigurationProvider plus assignment, pairing and network inputs into the
	 * DeviceConfigurationAdto change set that is sent to the agent.
	 */
	private final ExternalAgentDeviceConfigurationBuilder configurationBuilder = new ExternalAgentDeviceConfigurationBuilder();
	/**
	 * Bounded by the unassigned profile cache size in init settings. doUpdateConfigIfRequired
	 * queries it for unassigned PSS4 devices, and the hash it returns is compared with
	 * configMetadata.uph.
	 */
	private final UnassignedDeviceProfileHashCache unassignedDeviceProfileHashCache;
	/**
	 * Read once at construction and passed to the configuration builder in sendMainConfiguration.
	 */
	private final boolean pss4WirelessDockingEnabled;
	/**
	 * Set by triggerReturnToBase, or forced when the docked device needs service or maintenance.
	 * assignDeviceRequested clears both flags. pendingUnassign is cleared as soon as unassignment
	 * starts, while pendingUnallocation is cleared only after the device_configuration path has
	 * sent.
	 */
	private boolean pendingUnassign, pendingUnallocation;
	/**
	 * When true, a successful unassign records a touch-assign auto-return audit and skips setting
	 * user affinity from the assignment time.
	 */
	private boolean touchAssignAutoReturn;
	/**
	 * Holds a PendingOperatorAssignment that must be released. setPendingAssignment releases the
	 * old value before storing a new one, and doAssignmentIfRequired moves it out so the send path
	 * can release it once the command finishes.
	 */
	private PendingOperatorAssignment pendingAssignment;
	/**
	 * Set by connected, triggerUpdateConfig, systemConfigChanged and the scheduled refresh task.
	 * updateConfigIfRequired clears it before deciding whether to start a refresh.
	 */
	private boolean updateConfigPending;
	/**
	 * Only recorded while the agent reports UNCONFIGURED. It is consumed by the initial
	 * shareable-key send and discarded once the agent is no longer unconfigured.
	 */
	private Key pendingSetKey;
	private String pendingSetShortId;
	private BoardOptions pendingSetBoardOptions;
	/**
	 * Three states: null means unknown, and doUpdateServiceRequiredLamp then resends configuration
	 * whatever the service state is. True or false is the lamp state last reported by the device
	 * or assumed.
	 */
	private Boolean serviceRequiredLampLit;
	/**
	 * Handle for the single pending timed refresh. It is cancelled on disconnect and before any
	 * refresh evaluation or main configuration send, so at most one stays outstanding.
	 */
	private ScheduledFuture<?> scheduledUpdateTask;
	/**
	 * Static, so it is shared by every instance. It is changed only through the unit test setter
	 * and gates the unassigned UI hash check.
	 */
	private static boolean autoUpdateUnassignedUi = true;

	ExternalAgentConfigurationStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
		// The lamp starts as assumed off. Only newAgentConnection can turn it into unknown, so an
		// unlit device is not reconfigured until its service state says the lamp should be on.
		serviceRequiredLampLit = false;
		unassignedDeviceProfileHashCache = new UnassignedDeviceProfileHashCache(logic.getInitSettings().getUnassignedProfileCacheMaxSize());
		pss4WirelessDockingEnabled = logic.getInitSettings().isPss4WirelessDockingEnabled();
	}

	/**
	 * After a new agent connection, a lamp believed lit becomes unknown (null). The next docked
	 * pass then resends configuration to re-establish it, while false is left as is.
	 */
	void newAgentConnection() {
		if (serviceRequiredLampLit != null && serviceRequiredLampLit) {
			serviceRequiredLampLit= null;
		}
	}
	
	/**
	 * Forces the first configureDeviceIfRequired pass after connecting to re-evaluate the whole
	 * configuration.
	 */
	void connected() {
		updateConfigPending = true;
	}
	
	/**
	 * Only the timer is cancelled. Pending assignment, key, short id and board option requests are
	 * kept for the next connection.
	 */
	void disconnected() {
		cancelScheduledUpdateTask();
	}
	
	void triggerUpdateConfig() {
		updateConfigPending = true;
	}

	/**
	 * Prepares the next pass to do the return: a pending assignment is released and dropped, a
	 * queued refresh and queued shareable key are discarded, and the unassign and unallocate flags
	 * are taken from the arguments. For example, unassign true and unallocate false leads
	 * doUnassignmentIfRequired to send an unassignment that keeps any allocation.
	 */
	void triggerReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
		pendingUnassign = unassign;
		pendingUnallocation = unallocate;
		this.touchAssignAutoReturn = touchAssignAutoReturn;
		setPendingAssignment(null);
		updateConfigPending = false;
		pendingSetKey = null;
	}
	
	public void requestSetShareableKey(Key key) {
		// Requests are ignored unless the agent is still unconfigured. A key passed in later
		// states would be cleared by sendInitialConfigurationIfRequired anyway.
		if (controller.getAgentStatus() == ExternalAgentDeviceStatus.UNCONFIGURED) {
			pendingSetKey = key;
			stateMachine.kick("set shareable key");
		}
	}

	public void requestSetShortId(String shortId) {
		// A newer request overwrites one that has not been sent yet, so only the latest short id
		// reaches the device.
		pendingSetShortId = shortId;
		stateMachine.kick("set short id");
	}

	public void requestConfigureBoardOptions(BoardOptions boardOptions) {
		// As with short ids, the latest board options replace any that are still unsent.
		pendingSetBoardOptions = boardOptions;
		stateMachine.kick("configure board options");
	}

	/**
	 * A null assignment is ignored. A real one replaces any pending assignment, cancels a pending
	 * unassign or unallocation, and clears a temporary error status before waking the state
	 * machine.
	 */
	void assignDeviceRequested(PendingOperatorAssignment assignment) {
		if (assignment != null) {
			setPendingAssignment(assignment);
			pendingUnassign = false;
			pendingUnallocation = false;
			stateMachine.clearTempStatus();
			stateMachine.kick("assign device");
		}
	}

	private void setPendingAssignment(PendingOperatorAssignment assignment) {
		// The previous holder is released here, so callers must not release an assignment they
		// hand over to this method.
		if (pendingAssignment != null) {
			pendingAssignment.release();
		}
		pendingAssignment = assignment;
	}

	void clearPendingAssignment() {
		setPendingAssignment(null);
	}

	boolean hasPendingAssignment() {
		return pendingAssignment != null;
	}
	
	/**
	 * Runs only for a docked device with no refresh already queued and not in a special assign
	 * mode. The checks run in order and stop at the first match, starting with this device's own
	 * profile, default-profile, operator, server, streaming, overlay, companion app, BLE key and
	 * time zone dependencies. The global profile hash and APNs are checked after those. Example:
	 * if the device's profile uuid is in deviceProfileChangedUuids, the first branch queues a
	 * refresh and kicks.
	 */
	void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
		if (updateConfigPending) return;

		if (!controller.isDocked()) return;
		if (controller.getController() != null && controller.getController().isInSpecialAssignMode()) {
			return;
		}

		// configuration based on initial assignment
		DeviceConfigurationMetadata configMetadata = controller.getConfigMetadata();
		// Without stored metadata, the dependency checks are skipped and only the global profile
		// and APN checks below can queue a refresh.
		if (configMetadata != null) {
			if (configMetadata.devProfile != null && changed.deviceProfileChangedUuids.contains(configMetadata.devProfile.uuid)) {
				updateConfigPending = true;
			} else if (configMetadata.devProfile != null && changed.deviceProfileDefaultMayHaveChanged && configMetadata.devProfile.def) {
				updateConfigPending = true;
			} else if (configMetadata.wifiProfile != null && changed.wifiProfileChangedUuids.contains(configMetadata.wifiProfile.uuid)) {
				updateConfigPending = true;
			} else if (configMetadata.wifiProfile != null && changed.defaultWifiProfileChanged && configMetadata.wifiProfile.def) {
				updateConfigPending = true;
			} else if (stateMachine.status.getOperator() != null && (changed.roleOrWifiChangedGroups || (changed.roleOrWifiChangedUsers != null && changed.roleOrWifiChangedUsers.contains(stateMachine.status.getOperator().getId())))) {
				updateConfigPending = true;
			} else if (changed.serverSettingsChanged && DevagentConfigurationHolder.isConfigDependentOnServerSettings(configMetadata)) {
				updateConfigPending = true;
			} else if (changed.streamingServerChanged && DevagentConfigurationHolder.isConfigDependentOnStreamingServer(configMetadata)) {
				updateConfigPending = true;
			} else if (changed.videoMetadataOverlayChanged && configMetadata.bf != null) {
				updateConfigPending = true;
			} else if (changed.companionAppConfigChanged && configMetadata.cfh != null) {
				updateConfigPending = true;
			} else if (changed.estateAuthKeysUpdated && configMetadata.ekid != null && logic.certificateLogic().bleKeyLogic().isInvalidEstateBleKeyId(configMetadata.ekid)) {
				updateConfigPending = true;
			} else if ( changed.dockControllerTimeZoneChanged != null && configMetadata.devProfile != null && configMetadata.getTimeZoneSource().shouldAutoUpdateTimezone()) {
			  if ( controller.getController() != null && controller.getController().getDockController() == changed.dockControllerTimeZoneChanged ) {
			    updateConfigPending = true;
	        }
			}
		}

		// configuration based on global device profile
		if (!updateConfigPending) {
			// A null metadata is treated as a null stored hash, so any non-null current global
			// hash differs from it and queues a refresh.
			if (changed.globalDeviceProfileSettingsChanged && !ObjectUtil.areEqual(configMetadata == null ? null : configMetadata.gdph, logic.deviceLogic().getGlobalProfileHash(controller.getController()))) {
				updateConfigPending = true;
			} else if (changed.apnsChanged && controller.getController().getCapabilities().hasLte()) {
				updateConfigPending = true;
			}
		}

		if (updateConfigPending) {
			stateMachine.kick("system config changed");
		}
	}

	boolean hasPendingShortIdChange() {
		return pendingSetShortId != null;
	}
	
	/**
	 * Needs either the assign or the device_configuration capability. Operator affinity, true only
	 * when the target equals the device's current user affinity, is passed with the session status
	 * to the shared readiness rule.
	 */
	boolean isAssignable(PssUserOrGroup toOperator) {
		if (!controller.isCapabilityAllowed(ExternalAgentCapability.assign) && !controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
			return false;
		}

		boolean operatorHasAffinity = toOperator != null ? ObjectUtil.areEqual(toOperator, controller.getController().getUserAffinity()) : false;
		DeviceStatus.Session session = getStatus().getSessionStatus();
		return DeviceController.isSessionStatusReadyForAssignment(session, operatorHasAffinity);
	}
	
	boolean isReturnable() {
		if (!controller.isCapabilityAllowed(ExternalAgentCapability.assign) && !controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
			return false;
		}

		// A device can be returned only when it is ready for use or allocated without an operator.
		// Any other session state, such as an assigned one, returns false.
		DeviceStatus.Session session = getStatus().getSessionStatus();
		return (session == DeviceStatus.Session.ReadyForUse) || (session == DeviceStatus.Session.AllocatedUnassigned);
	}

	/**
	 * Returns true only when a shareable-key command was sent. The temp status branch deliberately
	 * does nothing, so the key request waits until the temporary status clears.
	 */
	boolean sendInitialConfigurationIfRequired() {
		if (controller.getAgentStatus() != ExternalAgentDeviceStatus.UNCONFIGURED) {
			// Once the agent reports a configured state, any queued key is discarded because it
			// will no longer be sent.
			pendingSetKey = null;
		} else if (stateMachine.hasTempStatus()) {
			// wait until the temp status has cleared
		} else if (controller.isCapableOf(ExternalAgentCapability.device_configuration)) {
			switch (controller.getDeviceType()) {
			case pss:
				// Plain PSS devices also get the fixed default capability configuration in the
				// same change set. PSS3, PSS4 and unknown types get the key alone.
				return sendShareableKeyInitialConfiguration(cfg -> { cfg.capsConfiguration = Pss2DeviceCapabilityConfiguration.FIXED_DEFAULTS; });

			case unknown:
			case pss3:
			case pss4:
				return sendShareableKeyInitialConfiguration(null);
			default:
				LOG.warn("DEV %s don't know how to perform initial configuration for device type %s", controller.getDid(), controller.getDeviceType());
			}
		} else {
			LOG.warn("DEV %s don't have capability for initial configuration", controller.getDid());			
		}
		return false;
	}
	
	/**
	 * In production mode an explicit key from requestSetShareableKey is required; otherwise the
	 * default shareable key is used. The session moves to ShareableKeyRequest while the command is
	 * outstanding, and a 20 second watchdog covers a missing response.
	 */
	private boolean sendShareableKeyInitialConfiguration(Consumer<DeviceConfigurationAdto> configVisitor) {
		if (logic.productionMode() && pendingSetKey == null) {
			LOG.warn("DEV %s cannot perform initial configuration: auto association disabled", controller.getDid());
			return false;
		}
		Key shareableKey = pendingSetKey != null ? pendingSetKey : logic.shareableKeyLogic().getDefaultShareableKey();
		// The key is consumed before sending, so a failed attempt is not retried automatically
		// with the same key.
		pendingSetKey = null;
		if (shareableKey != null) {
			getStatus().setSessionStatus(DeviceStatus.Session.ShareableKeyRequest, false);
			DeviceConfigurationAdto configurationChanges = DeviceConfigurationUtil.SetDeviceConfigurationShareableKey(shareableKey);
			if (configVisitor != null) {
				configVisitor.accept(configurationChanges);
			}
			stateMachine.sendCommand(ExternalAgentCommandAdto.UpdateDeviceConfiguration(controller.getDid(), configurationChanges), false, new ExternalAgentStateMachine.CommandResponseHandler() {
				@Override
				public void handleResponse(ExternalAgentCommandResponseAdto response) {
					if (response != null) {
						// On success the changes are merged into the controller's known
						// configuration. PSS and PSS3 devices are then detached so they reconnect
						// using the new key.
						controller.mergeConfigurationChanges(configurationChanges, true);
						if (controller.getDeviceType() == AgentDeviceType.pss || controller.getDeviceType() == AgentDeviceType.pss3) {
							LOG.info("DEV %s force reconnect after factory key set", controller.getDid());
							controller.deviceDetached(false);
						}
					} else {
						stateMachine.setTempStatus(DeviceStatus.Session.ShareableKeyError);
					}
				}
			});

			// If the session is still ShareableKeyRequest after 20000 ms, meaning no response
			// changed it, the device is detached to reset the connection.
			stateMachine.executeLater("clear-set-key-req", () -> {
				if (controller.getController() != null && getStatus().getSessionStatus() == DeviceStatus.Session.ShareableKeyRequest) {
					LOG.error("DEV %s update-device-configuration response timeout when setting shareable key: resetting connection", controller.getDid());
					controller.deviceDetached(false);
				}
			}, 20000);
			return true;
		} else {
			LOG.warn("DEV %s cannot perform initial configuration: no default shareable key", controller.getDid());			
			return false;
		}
	}
	
	boolean configureDeviceIfRequired() {
		// Short-circuit order sets the priority: unassignment, assignment, config refresh, short
		// id, board options, then lamp. At most one action starts per call, and true means one was
		// started.
		return doUnassignmentIfRequired() || doAssignmentIfRequired() || updateConfigIfRequired() || setShortIdIfRequired() || setBoardOptionsIfRequired() || doUpdateServiceRequiredLamp();
	}

	private boolean doUpdateServiceRequiredLamp() {
		// Service or maintenance both count as needing the lamp. A mismatch with the recorded
		// state, or an unknown state, triggers a send with no profile or assignment data. Without
		// the device_configuration capability the state is only recorded.
		if (controller.isDocked()) {
			boolean serviceRequired = controller.getController().isServiceRequired() || controller.getController().isMaintenanceRequired();
			if (serviceRequiredLampLit == null || serviceRequiredLampLit != serviceRequired) {
				if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
					sendMainConfiguration("service required changed", null, /*newDeviceProfileDefault*/null, null, /*newWifiProfileDefault*/null,
						/*userSsids*/null, /*staticIpConfig*/null, /*pairing*/null, /*operatorAssignment*/null, /*unassign*/false, /*existingAssignment*/null, /*unallocate*/false, /*parIdentityToken*/null,
						/*lastActiveWirelessDockingConnection*/null);
					// The recorded lamp state is not updated here; the success callback in
					// sendMainConfiguration sets it from the device's reported service status.
					return true;
				} else {
					serviceRequiredLampLit = serviceRequired;
				}
 			}
		} 
		return false;
	}
	
	private boolean doUnassignmentIfRequired() {
		DeviceController dc = controller.getController();
		// Service or maintenance forces a return: any pending assignment is released, and an
		// assigned or allocated operator is unassigned. Allocation forces unallocation as well.
		if (controller.isDocked() && (dc.isServiceRequired() || dc.isMaintenanceRequired())) {
			if (pendingAssignment != null) {
				setPendingAssignment(null);
			}
			if (controller.getAgentAssignedOperator() != null || controller.getAgentAllocatedOperatorName() != null) {
				pendingUnassign = true;
				if (controller.getAgentAllocatedOperatorName() != null) {
					pendingUnallocation = true;
				}
			}
		}
		if (pendingUnassign) {
			LOG.info("DEV %s set device unassigned", controller.getDid());

			// With shift long field trips enabled, the operator keeps affinity from the agent's
			// assignment time, unless this is a touch-assign auto-return or no assignment time is
			// known.
			if (logic.getSettings().isShiftLongFieldTrips()) {
				Instant assignedTime = controller.getAgentAssignmentTime();
				if (assignedTime != null && !touchAssignAutoReturn) {
					dc.setUserAffinity(stateMachine.status.getOperator(), assignedTime, "device unassigned");
				}
			}			
			
			// Cleared before sending, so an unassign that cannot be sent for lack of capability is
			// not retried.
			pendingUnassign = false;
			if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
				// Wifi is disabled on unassign for every device type except PSS3.
				boolean clearWifi = controller.getDeviceType() != AgentDeviceType.pss3;  // wifi is not cleared for PSS3

				WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection = null;
				// When wireless docking is enabled and the device is docked over wifi with
				// firmware support, the network it is connected to is sent with the UNASSIGNMENT
				// scenario.
				if ( checkIfLastActiveWirelessDockingConnectionCanBeSent( controller.getController(), logic.getInitSettings().isPss4WirelessDockingEnabled() )) {
					WifiLocationAdto wifiLocationAdto = controller.getLocation().wifi;
					if (wifiLocationAdto != null) {
						lastActiveWirelessDockingConnection = new WirelessDockingLastActiveConnectionCdto( WirelessDockingUsageScenario.UNASSIGNMENT, wifiLocationAdto.connectedSsid, wifiLocationAdto.connectedNetworkCfg );
					}
				}				

				sendMainConfiguration("unassign", null, null, clearWifi ? WifiProfile.createDisable() : null, null, null /*userSsids*/, null /*staticIpConfig*/, null /*pairing*/, null /*operatorAssignment*/, true,
					null /*existingAssignment*/, pendingUnallocation, null /*parIdentityToken*/, lastActiveWirelessDockingConnection);
				pendingUnallocation = false;
			} else if (controller.isCapabilityAllowed(ExternalAgentCapability.assign)) {
				// An empty metadata object stands for the device with no operator. It becomes the
				// predicted metadata once the Unassign command succeeds.
				ExternalAgentDeviceMetadataAdto newMetadata = new ExternalAgentDeviceMetadataAdto();
				
				// Devices that fetch their own configuration get the unassigned state locally
				// before the command goes out.
				if (dc.getCapabilities().willFetchConfig()) {
					// set optimistically before the device responds
					dc.updateAssignmentConfiguration(DeviceAssignmentState.UNASSIGNED, /*operator*/null, /*deviceProfile*/null, /*wifiProfile*/null);
				}
				stateMachine.sendCommand(ExternalAgentCommandAdto.Unassign(controller.getDid()), false, new ExternalAgentStateMachine.CommandResponseHandler() {
					@Override
					public void handleResponse(ExternalAgentCommandResponseAdto response) {
						if (response != null) {
							if (touchAssignAutoReturn) {
								DeviceController dc = controller.getController();
								if (dc != null) {
									dc.auditTouchAssignAutoReturn();
								}
							}
							controller.setPredictedMetadata(newMetadata);
						} else {
							LOG.warn("DEV %s unassignment failed", controller.getDid());
							stateMachine.setTempStatus(DeviceStatus.Session.Error);
						}
					}
				});
			} else {
				// pendingUnassign has already been cleared, so returning false here means the
				// chain moves on without retrying the unassignment.
				LOG.error("DEV %s cannot be unassigned", controller.getDid());
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
	
	private boolean doAssignmentIfRequired() {
		DeviceController dc = controller.getController();
		// With no explicit request, a pre-assignment held by the device controller is picked up
		// instead.
		if (pendingAssignment == null) {
			pendingAssignment = dc.getPendingOperatorPreAssignment();
		}
		if (pendingAssignment != null) {
			// The field is cleared and a local copy kept, so this send path takes over releasing
			// the assignment even if a new one is requested meanwhile.
			PendingOperatorAssignment pendingAssignment = this.pendingAssignment;
			this.pendingAssignment = null;
			DeviceOperatorMetadata deviceOperator;
			String verb;
			// eSIM provisioning sends no operator metadata and is logged differently from a normal
			// or pre-assignment.
			if (pendingAssignment.assignmentState == DeviceAssignmentState.ESIM_PROVISIONING) {
				deviceOperator = null;
				LOG.info("DEV %s set device for eSIM provisioning", controller.getDid());
				verb = "eSIM provisioning";
			} else {
				deviceOperator = new DeviceOperatorMetadata(pendingAssignment.operator);
				LOG.info("DEV %s set device %sassigned: %s", controller.getDid(), pendingAssignment.preAssigned ? "pre" : "", deviceOperator);
				verb = "assignment";
			}
			
			if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
				List<WifiNetworkWithStaticIp> userSsids = null;
				AssignDevicePairingInfoCdto pairing = null;
				StaticIpAddressConfig staticIpConfig = null;
				// Allocations and eSIM provisioning skip user SSIDs, Bluetooth pairing and static
				// IP, which apply only when an operator actually takes the device.
				if (pendingAssignment.assignmentAction != DeviceAssignmentAction.ALLOCATE && pendingAssignment.assignmentState != DeviceAssignmentState.ESIM_PROVISIONING) {
					userSsids = getUserSsids(pendingAssignment.wifiProfile, pendingAssignment.operator);
					pairing = getDevicePairingInfo(pendingAssignment.operator, pendingAssignment.deviceProfile.getPssxConfigOrDefault(),
							dc.getCapabilities(), pendingAssignment.acquireOperatorPairingMutex);
					staticIpConfig = getStaticIpAddress(pendingAssignment.wifiProfile, controller.getController());
				}
				// The token is non-null only for PAR v2 devices whose profile enables PAR. It is
				// passed alongside the main configuration.
				Integer parIdentityToken = generateParIdentityTokenIfRequired(dc, pendingAssignment.deviceProfile, pendingAssignment.operator);
				sendMainConfiguration(verb, pendingAssignment.deviceProfile, pendingAssignment.defaultDeviceProfile, pendingAssignment.wifiProfile,
						pendingAssignment.defaultWifiProfile, userSsids, staticIpConfig, pairing, pendingAssignment, false, null, pendingUnallocation, parIdentityToken,
						/*lastActiveWirelessDockingConnection*/null);
			} else if (controller.isCapabilityAllowed(ExternalAgentCapability.assign)) {
				// For agents with assign but not device_configuration, a PERMANENT assignment is
				// flagged as reassign, and touch assignment is passed to the Assign command.
				ExternalAgentDeviceMetadataAdto newMetadata = new ExternalAgentDeviceMetadataAdto();
				newMetadata.operator = deviceOperator;
				newMetadata.reassign = pendingAssignment.assignmentState == DeviceAssignmentState.PERMANENT;
				
				if (dc.getCapabilities().willFetchConfig()) {
					// set optimistically before the device responds
					dc.updateAssignmentConfiguration(pendingAssignment.assignmentState, pendingAssignment.operator, pendingAssignment.deviceProfile, pendingAssignment.wifiProfile);
				}
				
				stateMachine.sendCommand(ExternalAgentCommandAdto.Assign(controller.getDid(), newMetadata, pendingAssignment.assignmentState.isTouchAssign()), false, new ExternalAgentStateMachine.CommandResponseHandler() {
					@Override
					public void handleResponse(ExternalAgentCommandResponseAdto response) {
						// The assignment is released whatever the outcome. On success, a
						// pre-assignment is cancelled and the new metadata becomes the predicted
						// state.
						pendingAssignment.release();
						if (response != null) {
							if (pendingAssignment.preAssigned) {
								dc.cancelPreAssign();
							}
							controller.setPredictedMetadata(newMetadata);
						} else {
							LOG.warn("DEV %s assignment to %s failed", controller.getDid(), deviceOperator);
							stateMachine.setTempStatus(DeviceStatus.Session.Error);
						}
					}

					@Override
					public void handleAbandoned() {
						pendingAssignment.release();
					}
				});
			} else {
				// Nothing was sent, so the assignment is released here rather than by a callback.
				pendingAssignment.release();
				LOG.error("DEV %s cannot be assigned", controller.getDid());
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	private Integer generateParIdentityTokenIfRequired(DeviceController dc, DeviceProfile deviceProfile, PssUserOrGroup user) {
		// Null unless the device supports PAR v2 and has a profile. A profile with parEnabled
		// false also yields null.
		if (dc.getCapabilities().supportsParv2()) {
			if (deviceProfile != null) {
				PssxDeviceProfileConfiguration deviceProfileConfig = deviceProfile.getPssxConfigOrDefault();
				return !deviceProfileConfig.parEnabled ? null : logic.deviceParLogic().generateParIdentityToken(dc.getDevice(), user);
			}
		}
		return null;
	}	
		
 	private List<WifiNetworkWithStaticIp> getUserSsids(WifiProfile wifiProfile, PssUserOrGroup operator) {
		List<WifiNetworkWithStaticIp> userSsids = null;
		// User SSIDs are read in a read-only context, and only when the wifi profile is set to use
		// them. Otherwise the result is null.
		if (wifiProfile != null && wifiProfile.getUsesUserSsids()) {
			try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
				userSsids = ctxt.db.pssUsersAndGroups.getWifiNetworks(operator);
			}
		}
		return userSsids;		
	}
	
	private AssignDevicePairingInfoCdto getDevicePairingInfo(PssUserOrGroup operator, PssxDeviceProfileConfiguration profile, DeviceCapabilities caps, boolean acquireOperatorPairingMutex) {
		// Returns null when the profile or capabilities are missing; otherwise the pairing
		// database logic decides pairing and whether the mutex is acquired.
		return profile == null || caps == null ? null : logic.deviceLogic().btPairingDbLogic().getAssignDevicePairingInfo(operator, profile, caps, acquireOperatorPairingMutex);
	}
	
	public static StaticIpAddressConfig getStaticIpAddress(WifiProfile wifiProfile, DeviceController deviceController) {
		StaticIpAddressConfig staticIpConfig = null;
		// Returns the device's static IP configuration only when the wifi profile uses IP
		// configuration and a controller exists.
		if (wifiProfile != null && deviceController != null && wifiProfile.getUsesIpConfig()) {
			staticIpConfig = deviceController.getStaticIpAddressConfig();
		}
		return staticIpConfig;
	}	
	
	boolean isConfigUpdateRequired() {
		return updateConfigPending;
	}
	
	private boolean updateConfigIfRequired() {
		// The flag is cleared first, so each trigger is evaluated once. Vehicles and devices in a
		// special assign mode consume it without sending.
		if (updateConfigPending) {
			updateConfigPending = false;
			DeviceController deviceController = controller.getController();
			
			// vehicles are skipped
			if (deviceController.isVehicle()) return false;
			// do not send config requests when device is in a special assign ui mode
			if (deviceController.isInSpecialAssignMode()) return false;

			if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration) && controller.isDocked()) {
				// we have the capability to update profiles and configuration directly
				if (deviceController.getCapabilities().shouldAutoUpdateProfiles()) {
					DeviceConfigurationMetadata configMetadata = controller.getConfigMetadata();
					stateMachine.executeSlowAction("update-config", () -> doUpdateConfigIfRequired(deviceController, configMetadata));
					return true;
				} 
				// Without automatic profile updates, the shown profile summary is cleared.
				deviceController.setProfileInfo(null);
			} else if (stateMachine.status.getOperator() != null) {
				// do nothing, we know who is operating the device
			} else {
				// Without a known operator there is no profile to show, so the summary is cleared.
				deviceController.setProfileInfo(null);
			}
		}
		return false;
	}

	/**
	 * For an assigned device with stored metadata, this loads the current profiles and walks
	 * ordered checks; each check runs only while no reason has been found, except the companion
	 * app fields hash. An unassigned device is checked only against the global profile hash and
	 * the unassigned UI hash. A found reason leads to a full "config refresh" send; otherwise the
	 * next timed refresh is scheduled and logged.
	 */
	void doUpdateConfigIfRequired(DeviceController deviceController, DeviceConfigurationMetadata configMetadata) {
		DeviceProfile deviceProfile = null;
		WifiProfile wifiProfile = null;
		List<WifiNetworkWithStaticIp> userSsids = null;
		StaticIpAddressConfig staticIpConfig = null;
		String updateConfigReason = null;
		long updateConfigAt = Long.MAX_VALUE;
		String deviceProfileName = null;
		boolean deviceProfileDeleted = false;
		DeviceProfileFamily deviceProfileFamily = null;
		String wifiProfileName = null;
		boolean wifiProfileDeleted = false;
		AssignDevicePairingInfoCdto pairing = null;
		DeviceController pairingMutexOwner = null;
		DeviceController dc = controller.getController();
		
		// Any outstanding timer is dropped, because this pass either sends (and the success
		// callback reschedules) or schedules a new one.
		cancelScheduledUpdateTask();
		
		// if device is not yet assigned, no profile configuration is applied
		long now = DateUtil.currentTimeMillis();
		if (configMetadata != null && controller.getAgentAssignedOperator() != null) {
			try(PssHibernateThreadContext ctxt = logic.getContext()) {
				if (configMetadata.devProfile != null) {
					if (configMetadata.devProfile.uuid != null) {
						deviceProfile = ctxt.db.deviceProfiles.findByUuid(configMetadata.devProfile.uuid);
						deviceProfileName = deviceProfile == null ? logic.getServerBundle().getString(UiBundle.Key.UnknownProfile) : deviceProfile.getName();
						deviceProfileFamily = deviceProfile == null ? null : deviceProfile.getFamily();
						
						// fetch default profile if required
						if (deviceProfile != null && ObjectUtil.areEqual(configMetadata.devProfile.def, Boolean.TRUE)) {
							deviceProfile = logic.deviceLogic().selectDefaultProfile(stateMachine.status.getOperator(), deviceController.getCapabilities().getFamily(), /*logAsWarning*/false);
						}
					} else {
						deviceProfileName = logic.getServerBundle().getString(UiBundle.Key.UnknownProfile);
					}
					
					if (deviceProfile != null) {
						deviceProfileDeleted = deviceProfile.isDeleted();
						if (!ObjectUtil.areEqual(deviceProfile.getUuid(), configMetadata.devProfile.uuid)) {
							updateConfigReason = "default device profile changed";
						} else if (deviceProfile.getGlobalVersion() > configMetadata.devProfile.ver) {
							updateConfigReason = "device profile change";
						}
					}
					
					// if this changes then we may need to recompute the profile hash
					if (updateConfigReason == null && controller.getDeviceType() == AgentDeviceType.pss4) {
						PssFirmwareAdto firmware = controller.getFirmware();
						UiModel.DeviceUiSchemaInfo newUiSchemaInfo = UiModel.getOptimalSchemaVersion(firmware == null ? null : firmware.uiFsmSchemaSupport);
			
						if (newUiSchemaInfo == null) {
							ctxt.commit();
							return;
						} else if (configMetadata.duch == null || newUiSchemaInfo.compatibilityHash != configMetadata.duch.intValue()) {
							updateConfigReason = "device caps changed";
						}
					}

					// Queues a refresh so the device can take the operator pairing mutex when it
					// needs one, supports both BLE and Bluetooth pairing, does not already record
					// holding it, and no other device holds it for this operator.
					if (updateConfigReason == null && dc != null && deviceProfile != null && deviceProfile.getParsedConfiguration().requiresOperatorPairingMutex()
							&& dc.getCapabilities().supportBlePairing() && dc.getCapabilities().supportBluetoothPairing() && !controller.shouldRecordHasOperatorPairingMutex() &&
							stateMachine.status.getOperator() != null && logic.deviceLogic().findDeviceWithOperatorPairingMutex(stateMachine.status.getOperator().getId(), dc) == null) {
						updateConfigReason = "acquiring pairing mutex";
					}
					
					if (updateConfigReason == null && configMetadata.bf != null && configMetadata.bf != logic.getSettings().getTimecodeTrackConfig().getSignature()) {
						updateConfigReason = "timecode track config change";
					}
				  // Applies only when the profile's time zone source auto-updates and the device
				  // accepts time zone configuration. Example: if the dock controller zone name
				  // differs from the stored tz, the reason becomes a time zone change.
				  if (updateConfigReason == null && configMetadata.getTimeZoneSource().shouldAutoUpdateTimezone() && canAcceptTimeZone()) {
				    boolean dcTimeZoneMismatch = !StringUtil.areEqual(computeDefaultTimezone().name, configMetadata.tz);
				    if ( dcTimeZoneMismatch) {
				      updateConfigReason = "time zone change";
				    } 
				  }
				}
				
				if (configMetadata.wifiProfile != null) {
					if (configMetadata.wifiProfile.uuid != null) {
						wifiProfile = ctxt.db.wifiProfiles.findByUuid(configMetadata.wifiProfile.uuid);
						wifiProfileName = wifiProfile == null ? logic.getServerBundle().getString(UiBundle.Key.UnknownProfile) : wifiProfile.getName();
						
						// fetch default profile if required
						if (wifiProfile != null && ObjectUtil.areEqual(configMetadata.wifiProfile.def, Boolean.TRUE)) {
							wifiProfile = logic.deviceLogic().selectDefaultWifiProfile(stateMachine.status.getOperator());
						}
					} else {
						wifiProfileName = logic.getServerBundle().getString(UiBundle.Key.UnknownProfile);
					}
					
					if (wifiProfile != null) {
						wifiProfileDeleted = wifiProfile.isDeleted();
						// User SSIDs and static IP are loaded whether or not a reason exists
						// already, because a send needs them as well as the hash comparisons
						// below.
						if (wifiProfile.getUsesUserSsids()) {
							userSsids = ctxt.db.pssUsersAndGroups.getWifiNetworks(stateMachine.status.getOperator());
						}
						
						if (wifiProfile.getUsesIpConfig()) {
							staticIpConfig = deviceController.getStaticIpAddressConfig();
						}						
						
						if (updateConfigReason == null) {
							if (!ObjectUtil.areEqual(wifiProfile.getUuid(), configMetadata.wifiProfile.uuid)) {
								updateConfigReason = "default wifi profile changed";
							} else if (wifiProfile.getGlobalVersion() > configMetadata.wifiProfile.ver) {
								updateConfigReason = "wifi profile change";
							} else if (wifiProfile.getUsesUserSsids() && !StringUtil.areEqual(WifiNetworkWithStaticIp.getHash(userSsids), configMetadata.ush)) {
								updateConfigReason = "user SSID change";
							} else if (wifiProfile.getUsesIpConfig() && !StringUtil.areEqual(StaticIpAddressConfig.getHash(staticIpConfig), configMetadata.siph)) {
								updateConfigReason = "static IP change";
							}
						}
					}
				}
				
				if (updateConfigReason == null && configMetadata.ach != null) {		  
				  // The agent hash is recomputed from the current agent network configuration,
				  // without the API key, using the streaming preference recorded in the metadata.
				  String newAgentHash = WirelessSettingsWriter.getDevAgentConfigWithoutApiKey(DeviceConfigUtil.devAgentNetworkToConfig(logic),
				      DevagentConfigurationHolder.doesConfigPreferStreamingServer(configMetadata)).getAgentHash();  
					if (!StringUtil.areEqual(configMetadata.ach, newAgentHash)) {
						updateConfigReason = "agent settings change";
					}
				}

				// Checked regardless of earlier findings, so a companion app field hash mismatch
				// replaces any reason already chosen.
				if (configMetadata.cfh != null) {
					String newFieldsHash = logic.companionAppLogic().getConfigHash();
					if (!StringUtil.areEqual(configMetadata.cfh, newFieldsHash)) {
						updateConfigReason = "companion app settings change";
					}
				}

				if (updateConfigReason == null && configMetadata.cpm != null) {
					// Permissions are checked per operator: the allowed actions string for the
					// current operator is compared with the one stored in metadata.
					String newAllowedActions = logic.companionAppLogic().getAllowedActions(stateMachine.status.getOperator());
					if (!StringUtil.areEqual(configMetadata.cpm, newAllowedActions)) {
						updateConfigReason = "companion app permissions change";
					}
				}
				
				if (updateConfigReason == null && configMetadata.ekid != null && logic.certificateLogic().bleKeyLogic().isInvalidEstateBleKeyId(configMetadata.ekid)) {
					updateConfigReason = "estate BLE key change";
				}
				
				// update now if the scheduled update time has passed, otherwise schedule it
				if (updateConfigReason == null) {
					// With no other reason, the scheduled update time decides. If it has passed, a
					// refresh happens now; otherwise a timer is armed, and none is armed when
					// metadata holds no time.
					updateConfigAt = computeScheduledConfigUpdateTime(configMetadata);
					if (now > updateConfigAt) {
						updateConfigReason = "scheduled config update";
					} else {
						scheduleConfigUpdate(now, updateConfigAt);
					}
				}
				
				// configuration based on global device profile
				if (updateConfigReason == null) {
					// Global profile hash comparison is the last check before APNs.
					if (!ObjectUtil.areEqual(configMetadata.gdph, logic.deviceLogic().getGlobalProfileHash(controller.getController()))) {
						updateConfigReason = "global config";
					}
				}
				
				if (updateConfigReason == null && configMetadata.apns != null) {
					// Only devices whose metadata records an APN hash are compared against the
					// hash of the current prioritised APN list.
					String hash = DeviceConfigurationMetadata.makeHash(getApns());
					if (!StringUtil.areEqual(configMetadata.apns, hash)) {
						updateConfigReason = "apn change";
					}
				}
				
				// compute pairing if we reached this far and pairing is required
				if (deviceProfile == null) {
					// Without a resolved device profile, any reason is dropped, so an assigned
					// device whose profile cannot be found gets no refresh.
					updateConfigReason = null;
				} else if (updateConfigReason != null) {
					boolean acquireOperatorPairingMutex = false;
					DeviceProfileConfiguration parsedConfiguration = deviceProfile.getParsedConfiguration();
					// The mutex is requested only when no other device holds it for this operator.
					// The owner found, if any, is logged with the send.
					if (dc != null && parsedConfiguration.requiresOperatorPairingMutex() && dc.getCapabilities().supportBlePairing() && stateMachine.status.getOperator() != null) {
						pairingMutexOwner = logic.deviceLogic().findDeviceWithOperatorPairingMutex(stateMachine.status.getOperator().getId(), dc);
						acquireOperatorPairingMutex = pairingMutexOwner == null;
					}
					pairing = getDevicePairingInfo(stateMachine.status.getOperator(), parsedConfiguration.getPssxConfiguration(), dc == null ? null : dc.getCapabilities(),
							acquireOperatorPairingMutex);
				}
				ctxt.commit();
			}
			
			if (dc != null) {
				// The summary shows fallback names and deleted flags, so the UI can show an
				// unknown or deleted profile even when nothing is sent.
				dc.setProfileInfo(new DeviceProfileSummary(deviceProfileName, deviceProfileDeleted, deviceProfileFamily, wifiProfileName, wifiProfileDeleted, /*affinityGroupNames*/null, /*isDefaultAffinity*/false));
			}
		} else {
			// no assigned device, so automatic updates to global profile
			if (controller.getAgentAssignedOperator() == null && !ObjectUtil.areEqual(configMetadata == null ? null : configMetadata.gdph, logic.deviceLogic().getGlobalProfileHash(controller.getController()))) {
				updateConfigReason = "global config";
			}
		}
		
		// Only PSS4 unassigned devices without a pending reason are checked. The hash is built
		// from firmware UI capabilities, the optimal schema and the hardware layout.
		if (autoUpdateUnassignedUi && updateConfigReason == null && dc != null && dc.getCapabilities() instanceof Pss4DeviceCapabilities && controller.getAgentAssignedOperator() == null) {
			PssFirmwareAdto firmware = controller.getFirmware();
			PssHardwareAdto hardware = controller.getHardware();
			PssUiCapabilities uiCaps = firmware == null ? null : firmware.uiCaps;
			UiModel.DeviceUiSchemaInfo schemaInfo = firmware == null ? null : UiModel.getOptimalSchemaVersion(firmware.uiFsmSchemaSupport);
			DeviceUiLayout uiLayout = DeviceUiLayout.fromString(hardware == null ? null : hardware.uiLayout);
			
			// fall back to VB400 when the family or layout is unknown
			DeviceProfileFamily hashProfileFamily = deviceProfileFamily;
			// deviceProfileFamily is set only in the assigned branch, so an unassigned device
			// falls back to VB_400 with the VB400 layout; an unknown layout also forces both.
			if (hashProfileFamily == null || uiLayout == null) {
				hashProfileFamily = DeviceProfileFamily.VB_400;
				uiLayout = DeviceUiLayout.VB400;
			}
			
			UnassignedDeviceProfileHash hash = unassignedDeviceProfileHashCache.getUnassignedProfileHash(uiCaps, schemaInfo, hashProfileFamily, uiLayout);
			// A null hash means nothing to compare. Missing metadata, or a stored uph that
			// differs, counts as a UI change.
			if (hash != null && (configMetadata == null || !ObjectUtil.areEqual(hash.hash, configMetadata.uph))) {
				updateConfigReason = "unassigned ui change";
			}
		}		
		
		// if update required, then fetch the profiles, etc and send update
		if (updateConfigReason != null) {
			// The final part describes pairing. For example, pairing null with mutex owner X logs
			// "no pairing -> X"; pairing with the mutex logs "paired"; pairing without the mutex
			// logs "ble-tx", plus any owner.
			LOG.info("DEV %s applying config updates (%s) for%s%s%s", controller.getDid(), updateConfigReason,  
				deviceProfile != null ? (" profile " + deviceProfile.getName()) : (controller.getAgentAssignedOperator() == null ? " unassigned" : ""), 
				wifiProfile != null ? (" wifi " + wifiProfile.getName()) : "",
				pairing == null ? (pairingMutexOwner == null ? "" : (" no pairing -> " + pairingMutexOwner)) : (pairing.hasOperatorPairingMutex ? " paired" : (" ble-tx" + (pairingMutexOwner == null ? "" : " no pairing -> " + pairingMutexOwner))));
			
			Integer identityToken = null;
			if (controller.getAgentAssignedOperator() != null) {
				// The PAR token is generated for the PSS user whose name matches the agent's
				// assigned operator.
				PssUserOrGroup pssUser = deviceController.getLogic().userAndGroupLogic().findPssUser(controller.getAgentAssignedOperator().getName());
				identityToken = generateParIdentityTokenIfRequired(dc,deviceProfile,pssUser);
			}

			WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection = null;
			if ( checkIfLastActiveWirelessDockingConnectionCanBeSent( deviceController, logic.getInitSettings().isPss4WirelessDockingEnabled() )) {
				WifiLocationAdto wifiLocationAdto = controller.getLocation().wifi;
				if (wifiLocationAdto != null) {
					// A scenario is sent only when the network the device is connected on was
					// removed from the profile or its key changed. An unchanged network gives null
					// and nothing extra is sent.
					WirelessDockingUsageScenario wirelessDockingUsageScenario = wasLastActiveWirelessDockingConnectionDeletedOrPasswordChanged( wifiProfile, wifiLocationAdto.connectedSsid.toString(), wifiLocationAdto.connectedNetworkCfg.getKey().getText() );
					if (wirelessDockingUsageScenario != null) {
						lastActiveWirelessDockingConnection = new WirelessDockingLastActiveConnectionCdto( wirelessDockingUsageScenario, wifiLocationAdto.connectedSsid, wifiLocationAdto.connectedNetworkCfg );
					}
				}
			}
			
			sendMainConfiguration("config refresh", deviceProfile, /*newDeviceProfileDefault*/null, wifiProfile, /*newWifiProfileDefault*/null, userSsids, staticIpConfig,
				pairing, /*operatorAssignment*/null, /*unassign*/false, controller.getAgentAssignedOperator(), /*unallocate*/false, /*parIdentityToken*/identityToken,
				lastActiveWirelessDockingConnection);
		} else if (updateConfigAt != Long.MAX_VALUE) {
			// Example: an update due in 90000 ms logs "update in 90s".
			LOG.info("DEV %s no config updates required (update in %s)", controller.getDid(), formatMsInterval(updateConfigAt - now));
		} else {
			LOG.info("DEV %s no config updates required", controller.getDid());
		}
	}

	private static boolean checkIfLastActiveWirelessDockingConnectionCanBeSent(DeviceController deviceController, boolean pss4WirelessDockingEnabled) {
		// All three must hold: the server feature is enabled, the device is docked over wifi, and
		// its firmware supports per-network agents.
		return pss4WirelessDockingEnabled  &&  isDeviceDockedOverWifi( deviceController )  && isWirelessDockingSupportedByDevice( deviceController );
	}	

	private static WirelessDockingUsageScenario wasLastActiveWirelessDockingConnectionDeletedOrPasswordChanged(WifiProfile wifiProfile, String lastActiveConnectionSsid, String lastActiveConnectionPassword) {
		// A missing profile or network list counts as the network being deleted.
		if (wifiProfile == null || wifiProfile.getNetworks() == null) {
			return WirelessDockingUsageScenario.NETWORK_DELETED;
		}
		
		// Takes the first network whose SSID text matches the connected SSID. No match means
		// deleted; a different key text means the password changed.
		Optional<WifiNetworkWithBehaviour> wifiNetworkOptional = wifiProfile.getNetworks().stream().filter(wifiNetworkWithBehaviour -> wifiNetworkWithBehaviour.getNetwork().toString().equals(lastActiveConnectionSsid)).findFirst();
		if (wifiNetworkOptional.isEmpty()) {
			return WirelessDockingUsageScenario.NETWORK_DELETED;
		}
		if (!wifiNetworkOptional.get().getNetwork().getKeyText().equals(lastActiveConnectionPassword)) {
			return WirelessDockingUsageScenario.PASSWORD_CHANGED;
		}
		
		return null;
	}

	private static boolean isDeviceDockedOverWifi(DeviceController deviceController) {
		ExternalAgentDeviceController externalAgentController = deviceController.getExternalAgentController();
		// False when the device has no external agent controller, is undocked, or is connected
		// some other way than wifi.
		return externalAgentController != null && externalAgentController.isDocked() && externalAgentController.isConnectedOverWifi();
	}

	private static boolean isWirelessDockingSupportedByDevice(DeviceController deviceController) {
		ExternalAgentDeviceController externalAgentController = deviceController.getExternalAgentController();
		// Each link of the firmware capability chain is null-checked before
		// supportsPerNetworkAgent is asked.
		return externalAgentController != null  &&  externalAgentController.getFirmware() != null  &&  externalAgentController.getFirmware().cfgCaps != null  &&  externalAgentController.getFirmware().cfgCaps.supportsPerNetworkAgent();
	}	
	
  private boolean canAcceptTimeZone() {
    // No controller means the time zone cannot be sent. Non-PSS4 devices always accept it, while
    // PSS4 needs firmware that declares time zone configuration support.
    DeviceController dc = controller.getController();
    if ( dc == null ) {
      return false;
    }
    if ( dc.getCapabilities() instanceof Pss4DeviceCapabilities ) {
      PssFirmwareAdto firmware = controller.getFirmware();
      if ( firmware == null || firmware.cfgCaps == null || !firmware.cfgCaps.supportsTimezoneCfg() ) {
        return false;
      }
    }
    return true;
  }
	
	/**
	 * cacut is in seconds and is converted to milliseconds; Long.MAX_VALUE means no scheduled
	 * update. Example: cacut 1700000000 gives 1700000000000.
	 */
	private long computeScheduledConfigUpdateTime(DeviceConfigurationMetadata configMetadata) {
		long updateConfigAt = Long.MAX_VALUE;
		if (configMetadata != null && configMetadata.cacut != null) {
			updateConfigAt = Math.min(updateConfigAt, configMetadata.cacut * 1000); 
		}
		
		return updateConfigAt;
	}

	private void scheduleConfigUpdate(long now, long updateConfigAt) {
		// The extra 1000 ms makes the firing time strictly later than updateConfigAt, so the next
		// evaluation sees now past it. Example: due in 60000 ms, the timer fires after 61000 ms.
		if (updateConfigAt != Long.MAX_VALUE) {
			scheduledUpdateTask = stateMachine.executeLater("scheduled-config-update", () -> {
				// The task clears its own handle, then queues a refresh and wakes the state
				// machine like any other trigger.
				scheduledUpdateTask = null;
				updateConfigPending = true;
				stateMachine.kick("scheduled config update");
				
			}, updateConfigAt - now + 1000);
		}
	}

	private String formatMsInterval(long ms) {
		// Integer division truncates within each unit. Examples: 3500 gives "3500ms", 90000 gives
		// "90s", 7200000 gives "120m" and 36000000 gives "10h".
		if (ms < 4000) {
			return ms + "ms";
		} else if (ms < 300000) {
			return (ms / 1000) + "s";
		} else if (ms < 18000000) {
			return (ms / 60000) + "m";
		} else {
			return (ms / 3600000) + "h";
		}
	}

	private void cancelScheduledUpdateTask() {
		if (scheduledUpdateTask != null) {
			// cancel(false) leaves a task that has already started to run to completion.
			scheduledUpdateTask.cancel(false);
			scheduledUpdateTask = null;	
		}
	}
	
	private boolean setShortIdIfRequired() {
		if (pendingSetShortId != null) {
			DeviceController deviceController = controller.getController();
			// The request waits while the device fetches its own configuration. It is sent when
			// there is no controller or the device does not fetch.
			if (deviceController == null || !deviceController.getCapabilities().willFetchConfig()) {
				String shortId = pendingSetShortId;
				// Consumed before the capability check, so a request without device_configuration
				// is dropped rather than retried.
				pendingSetShortId = null;
				if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
					LOG.info("DEV %s configuring short id: %s", controller.getDid(), shortId);
					sendConfiguration("configuring short id", () -> {
						DeviceConfigurationAdto configurationChanges = new DeviceConfigurationAdto();
						configurationChanges.shortId = shortId;
						return configurationChanges;
					}, null, null, null, /*assumeSuccessful*/false);
					return true;
				}
			}
		} 
		return false;
	}

	private boolean setBoardOptionsIfRequired() {
		if (pendingSetBoardOptions != null) {
			BoardOptions boardOptions = pendingSetBoardOptions;
			// Like short ids, board options are consumed even when the capability is missing.
			pendingSetBoardOptions = null;
			if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration)) {
				LOG.info("DEV %s configuring board options: %s", controller.getDid(), boardOptions);
				sendConfiguration("configuring board options", () -> {
					DeviceConfigurationAdto configurationChanges = new DeviceConfigurationAdto();
					configurationChanges.boardOptions = boardOptions;
					return configurationChanges;
				}, null, null, null, /*assumeSuccessful*/false);
				return true;
			}
		}
		return false;
	}	

	/**
	 * Inputs are converted eagerly, while the change set itself is built later in the slow action.
	 * With an operator assignment the send assumes success: changes are merged and the handler
	 * runs before the response, and a failed response then forces a reconnect.
	 */
	protected void sendMainConfiguration(String reason, DeviceProfile reqDeviceProfile, Boolean deviceProfileDefault, WifiProfile reqWifiProfile, Boolean wifiProfileDefault,
			List<WifiNetworkWithStaticIp> userSsids, StaticIpAddressConfig staticIpConfig, AssignDevicePairingInfoCdto pairing, PendingOperatorAssignment operatorAssignment,
			boolean unassign, DeviceOperatorMetadata existingAssignment, boolean unallocate, Integer parIdentityToken, WirelessDockingLastActiveConnectionCdto lastActiveWirelessDockingConnection) {
		// Any outstanding timer is dropped; the success callback arms a new one from the metadata
		// the change set returns.
		cancelScheduledUpdateTask();
		
		PendingOperatorAssignmentCdto operatorAssignmentCfg = DeviceConfigUtil.pendingAssignmentToConfig(operatorAssignment);
		ConfigApi.ConfigurationProvider configurationProvider = buildConfigurationProvider(reqDeviceProfile, deviceProfileDefault, reqWifiProfile, wifiProfileDefault, userSsids, staticIpConfig);
		DevAgentNetworkConfigCdto devAgentNetworkConfig = DeviceConfigUtil.devAgentNetworkToConfig(logic);
		DeviceOperatorAdto existingAssignmentAdto = existingAssignment == null ? null : new DeviceOperatorAdto(existingAssignment.getName(), existingAssignment.getDisplayName()); 
		DeviceParAdto deviceParAdto = parIdentityToken != null ? new DeviceParAdto(parIdentityToken) : null;
		sendConfiguration(reason, () -> configurationBuilder.buildConfigurationChanges(configurationProvider, devAgentNetworkConfig, pairing, operatorAssignmentCfg, unassign,
			existingAssignmentAdto, unallocate, deviceParAdto,
			pss4WirelessDockingEnabled, lastActiveWirelessDockingConnection),
			// success - update device configuration
			(config, dc) -> {
				// automate device configuration related updates
				if (reqDeviceProfile != null && !reqDeviceProfile.isTransient()) {
					dc.setProfileInfo(new DeviceProfileSummary(reqDeviceProfile.getName(), reqDeviceProfile.isDeleted(), reqDeviceProfile.getFamily(), reqWifiProfile == null ? null : reqWifiProfile.getName(), 
							reqWifiProfile == null ? false : reqWifiProfile.isDeleted(), /*affinityGroupNames*/null, /*isDefaultAffinity*/false));
					long updateConfigAt = computeScheduledConfigUpdateTime(config.opaque);
					if (updateConfigAt != Long.MAX_VALUE) {
						long now = DateUtil.currentTimeMillis();
						LOG.info("DEV %s next scheduled config update in %s", controller.getDid(), formatMsInterval(updateConfigAt - now));
						scheduleConfigUpdate(now, updateConfigAt);
					}
				}
				
				// The device's reported service status wins. Without it, a maintenance-required
				// device is assumed to show the lamp.
				if (config.serviceStatus != null) {
					serviceRequiredLampLit = config.serviceStatus.serviceRequired;
				} else if (controller.getController().isMaintenanceRequired()) {
					serviceRequiredLampLit = true;
				}

				if (unassign) {
					dc.setProfileInfo(null);
				}
				if (unassign && touchAssignAutoReturn) {
					dc.auditTouchAssignAutoReturn();
				}
				// updates to assigned device after successful configuration
				if (unallocate) {
					try(DeviceUpdateBatch x = dc.startUpdateBatch()) {
						dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
						dc.clearUserAffinity("device unallocated");
					}
				} else if (unassign) {
					// When the returned metadata still carries an allocation, the operator stays
					// as ALLOCATED instead of being cleared.
					if (config.opaque.alloc == null) {
						dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
					} else {
						dc.setAssignedOperator(dc.getAssignedOperator(), DeviceAssignmentState.ALLOCATED);
					}
				} else if (operatorAssignment != null) {					
					// A new assignment records the operator, the pairing mutex state and cleared
					// affinity together in one batch.
					try(DeviceUpdateBatch x = dc.startUpdateBatch()) {
						dc.setAssignedOperator(operatorAssignment.operator, operatorAssignment.assignmentState);
						dc.setHasOperatorPairingMutex(pairing != null && pairing.hasOperatorPairingMutex);
						dc.clearUserAffinity("device assigned");
					}
				}
				if (operatorAssignment != null && operatorAssignment.preAssigned) {
					dc.cancelPreAssign();
				}
				// && binds tighter than ||, so the vault is notified for any unassignment or for
				// an assignment without an existing one, not for a plain refresh.
				if (unassign || operatorAssignment != null && existingAssignment == null) {
					// notify the vault of unassignments and new assignments
					logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
				}
			},
			() -> {
				// When the change set cannot be built, the lamp state falls back to the
				// controller's service-required flag.
				DeviceController dc = controller.getController();
				if (dc != null) {
					serviceRequiredLampLit = dc.isServiceRequired();
				}					
			}, 
			() -> {				
				// Runs after a response or when the command is abandoned, so the assignment is
				// released once the command ends.
				if (operatorAssignment != null) {
					operatorAssignment.release();
				}
			},  
			/*assumeSuccessful*/operatorAssignment != null);
	}
	
	/**
	 * Apart from the user network list, converted once, each provider method reads live controller
	 * and settings state when the builder calls it, not when the provider is created.
	 */
	private ConfigApi.ConfigurationProvider buildConfigurationProvider(DeviceProfile deviceProfile, Boolean deviceProfileDefault, WifiProfile wifiProfile, Boolean wifiProfileDefault,
			List<WifiNetworkWithStaticIp> userSsids, StaticIpAddressConfig staticIpConfig) {
		// construct external objects for passing into configuration builder 
		List<WifiNetworkWithStaticIpCdto> networks = DeviceConfigUtil.wifiNetworksToConfig(userSsids);
		return new ConfigApi.ConfigurationProvider() {
			@Override
			public DeviceCapabilities deviceCaps() {
				return controller.getController().getCapabilities();
			}

			@Override
			public DeviceProfileCdto deviceProfile() {
				return DeviceConfigUtil.deviceProfileToConfig(deviceProfile);
			}
			
			@Override
			public Boolean deviceProfileDefault() {
				return deviceProfileDefault;
			}
			
			@Override
			public boolean useHardBurnin() {
				return logic.getInitSettings().useHardBurnin();
			}
			
			@Override
			public GlobalDeviceProfile globalDeviceProfile() {
				return logic.deviceLogic().getGlobalProfile(controller.getController());
			}

			@Override
			public PssHardwareCdto getHardware() {
				return DeviceConfigUtil.hardwareToConfig(controller.getHardware());
			}

			@Override
			public PssFirmwareCdto getFirmware() {
				return DeviceConfigUtil.firmwareToConfig(controller.getFirmware());
			}
			
			@Override
			public String localBasestationUuid() {
				return Basestation.LOCAL.getUuid();
			}
			
			@Override 
			public boolean hasMobileAppType(MobileAppType mobileAppType) {
				boolean hasCompanionApp;
				// Only the companion app is gated by the licensed feature check; every other app
				// type is reported as present.
				switch (mobileAppType) {
					case COMPANION_APP: 
						hasCompanionApp= PssOptionalFeature.hasCompanionApp(); 
						break;			
					default:  
						hasCompanionApp = true; 
						break;
				}
				
				return hasCompanionApp;
			}
			
			@Override
			public boolean companionAppShowIframesOnly() {
				return logic.getInitSettings().getCompanionAppShowIframesOnly();
			}

			@Override
			public CompanionAppDeviceInfo getCompanionAppServerSettings(MobileAppAuthMode authMode, String operatorName) {
				return logic.companionAppLogic().getCompanionAppServerSettings(authMode, operatorName);
			}	
			
			@Override
			public String getApplicationVersionLabel() {
				return Version.getApplicationVersionLabel();
			}
			
			@Override
			public ApiKeyCdto getCurrentDeviceApiKey() {
				return DeviceConfigUtil.apiKeyToConfig(logic.deviceLogic().getCurrentDeviceApiKey(controller.getController()));
			}
			
			@Override
			public boolean isServiceRequired() {
				return controller.getController().isServiceRequired();
			}
			
			@Override
			public Instant getUserAffinityStartTime() {
				return controller.getController().getUserAffinityStartTime();
			}

			@Override
			public boolean hasAffinityWithUser(DeviceOperatorCdto operator) {
				PssUserOrGroup userAffinity = controller.getController().getUserAffinity();
				// Affinity matches on username, ignoring case; a missing affinity or operator
				// gives false.
				return userAffinity != null && operator != null && StringUtil.areEqualIgnoringCase(userAffinity.getUsername(), operator.username);
			}
			
			@Override
			public String getTimecodeTrackConfig() {
				return ConfigGsonBuilder.createSimpleGson().toJson(logic.getSettings().getTimecodeTrackConfigAdto());
			}
			
			@Override
			public DeviceCdto getDevice() {
				return DeviceConfigUtil.deviceToConfig(controller.getController().getDevice());
			}

			@Override
			public JsonObject getConfigMetadata() {
				// Gives the stored metadata as a Gson JSON tree, or null when the device has none.
				return controller.getConfigMetadata() != null ? (JsonObject) ConfigGsonBuilder.createSimpleGson().toJsonTree(controller.getConfigMetadata()) : null;
			}

			@Override
			public WifiProfileCdto wifiProfile() {
				return DeviceConfigUtil.wifiProfileToConfig(wifiProfile);
			}

			@Override
			public List<WifiNetworkWithStaticIpCdto> userNetworks() {
				return networks;
			}

			@Override
			public StaticIpAddressConfigCdto staticIpConfig() {
				return DeviceConfigUtil.staticIpToConfig(staticIpConfig);
			}

			@Override
			public Boolean wifiProfileDefault() {
				return wifiProfileDefault;
			}
			
			@Override
			public boolean useSsidApostropheSubstitution() {
				return logic.getInitSettings().useSsidApostropheSubstitution();
			}

			@Override
			public byte[] getEstateBleKey() {
			  // Any failure is rethrown as an Error. sendConfiguration's Throwable handler then
			  // turns it into a generic error status.
			  try {
          return logic.certificateLogic().bleKeyLogic().getEstateBleKey();
        } catch (Throwable e) {
          throw new Error(e); 
        }
			}
			
			@Override
			public TimeZoneCdto getDefaultTimezone() {
			  return computeDefaultTimezone();
			}
			
		  @Override
		  public SimpleTimeZoneDatabaseAdto getTimeZoneDatabase(String name) {
		    return logic.timeZoneLogic().getTimeZoneDatabase(name);
		  }

			@Override
			public List<ApnAdto> getApns() {
				return ExternalAgentConfigurationStateMachine.this.getApns();
			}

			@Override
			public UUID getParGroupKey() {
				// A missing or malformed group key, or any other failure while reading it, gives
				// the nil UUID.
				try {
					return UUID.fromString(logic.settingsLogic().getParGroupKey());
				} catch (Throwable x) {
					// fall back to the nil UUID
					return UUID.fromString("00000000-0000-0000-0000-000000000000");
				}
			}

			@Override
			public boolean showOperatorNameOnLcd() {
				return logic.getInitSettings().showV500OperatorIdOnLcd();
			}
			
			@Override
			public boolean enableTwoWayAudioAutoGainControl() {
				return logic.getInitSettings().getTwoWayAudioDeviceAgcEnabled();
			}
			
			@Override
			public boolean hasRoutineRecording() {
				return PssOptionalFeature.hasRoutineRecording();
			}
		};
	}
	
	protected TimeZoneCdto computeDefaultTimezone() {
	  // A non-empty dock controller time zone wins; otherwise the server JVM's default zone id is
	  // reported with SYSTEM as its source.
	  TimeZoneCdto zone = null;
	  DockControllerController dcc = controller.getController().getDockController();
	  if ( dcc != null && !StringUtil.isEmpty( dcc.getTimeZone() ) ) {
	    zone = new TimeZoneCdto(TimeZoneCdto.TimeZoneSource.DOCK_CONTROLLER, dcc.getTimeZone() );
	  } else {
	    zone = new TimeZoneCdto(TimeZoneCdto.TimeZoneSource.SYSTEM, ZoneId.systemDefault().getId() );
	  }
    return zone;
	}
	
	private void sendConfiguration(String reason, ConfigBuilder configBuilder, ConfigAppliedHandler resultHandler, Runnable onConfigBuildFailure, Runnable cleanup, boolean assumeSuccessful) {
		// Everything runs as a slow action, and the command response arrives through the state
		// machine's handler. A null response means failure: with assumeSuccessful true the device
		// is forced to reconnect, and otherwise a temporary Error status is shown.
		stateMachine.executeSlowAction("send-config", () -> {
			// The controller captured at execution time is the one passed to the success handler,
			// even if the device changes later.
			DeviceController deviceController = controller.getController();
			try {
				DeviceConfigurationAdto configurationChanges = configBuilder.buildConfig();
				if (assumeSuccessful) {
					controller.mergeConfigurationChanges(configurationChanges, /*resetConfigurationRequired*/true);
					if (resultHandler != null) {
						resultHandler.configApplied(configurationChanges, deviceController);
					}
				}
				
				stateMachine.sendCommand(ExternalAgentCommandAdto.UpdateDeviceConfiguration(controller.getDid(), configurationChanges), false, new ExternalAgentStateMachine.CommandResponseHandler() {
					@Override
					public void handleResponse(ExternalAgentCommandResponseAdto response) {
						if (response != null) {
							if (!assumeSuccessful) {
								controller.mergeConfigurationChanges(configurationChanges, /*resetConfigurationRequired*/true);
								if (resultHandler != null) {
									resultHandler.configApplied(configurationChanges, deviceController);
								}
							}
						} else {
							if (assumeSuccessful) {
								LOG.warn("DEV %s %s config update failed - forcing device to reconnect", controller.getDid(), reason);
								controller.forceDeviceToReconnect();
							} else {
								LOG.warn("DEV %s %s config update failed", controller.getDid(), reason);
								stateMachine.setTempStatus(DeviceStatus.Session.Error);
							}							
						}
						// Cleanup runs on both success and failure responses, and also in
						// handleAbandoned.
						if (cleanup != null) {
							cleanup.run();
						}
					}
					
					@Override
					public void handleAbandoned() {
						if (cleanup != null) {
							cleanup.run();
						}
					}
				});
			} catch (BuildConfigurationException e) {
				if (onConfigBuildFailure != null) {
					onConfigBuildFailure.run();
				}
				stateMachine.execute("set-temp-err-status", () -> {
					LOG.warn("DEV %s cannot create configuration changes - %s", controller.getDid(), e.getMessage());
					stateMachine.setTempStatus(DeviceStatus.Session.fromConfigurationError(e.error));
				});
			} catch (Throwable t) {
				stateMachine.execute("set-temp-err-status", () -> {
					LOG.error(t, "DEV %s cannot create configuration changes", controller.getDid());
					stateMachine.setTempStatus(DeviceStatus.Session.Error);
				});
			}
		});
	}
	
	private DeviceStatus getStatus() {
		// Assumes a device controller exists; callers reach it while the device is known.
		DeviceController dc = controller.getController();
		return dc.getStatus();
	}

	private List<ApnAdto> getApns() {
		// APNs are sent in the order of the prioritised list, and the same order feeds the APN
		// hash comparison.
		return logic.apnLogic().getPrioritisedList().stream().map(DeviceConfigUtil::apnToConfig).collect(Collectors.toList());
	}

	/**
	 * Called after changes are merged into the controller, with the device controller captured
	 * when the send ran.
	 */
	interface ConfigAppliedHandler {
		void configApplied(DeviceConfigurationAdto configurationChanges, DeviceController deviceController);
	}
	
	/**
	 * May throw BuildConfigurationException, whose error becomes the session status shown for the
	 * device.
	 */
	interface ConfigBuilder {
		DeviceConfigurationAdto buildConfig() throws BuildConfigurationException;
	}
	
	/**
	 * Changes the static flag, so it affects every instance in the JVM.
	 */
	public static void unitTest_setAutoUpdateUnassignedUi(boolean autoUpdateUnassignedUi) {
		ExternalAgentConfigurationStateMachine.autoUpdateUnassignedUi = autoUpdateUnassignedUi; 
	}
}
