/*
 * Holds pending assignment, unassignment and unallocation requests for one external-agent device
 * and turns them into device configuration commands. Request methods such as assignDeviceRequested
 * and triggerReturnToBase only record flags and a pending assignment. configureDeviceIfRequired
 * later consumes them, unassignment first, and each path builds a configuration through
 * sendMainConfiguration. The configuration is serialized to JSON and sent as a slow action on the
 * device state machine. A ResultHandler then receives the outcome, and on success it updates the
 * operator state and logs device events.
 */
package com.albenex.pss.javaagent.external_agent;

import com.albenex.pss.javaagent.AgentLogic;
import com.albenex.pss.javaagent.BasConfiguration;
import com.albenex.pss.javaagent.BasEventType;
import com.albenex.pss.javaagent.EventAdto;
import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.config.DevAgentNetworkConfigCdto;
import com.albenex.pss.manager.config.PendingOperatorAssignmentCdto;
import com.albenex.pss.manager.config.UserProfilePairingInfoCtdo;
import com.albenex.pss.manager.logic.device.BuildConfigurationException;
import com.albenex.pss.manager.logic.device.ConfigApi;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceConfigurationBuilder;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceAssignmentConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.google.gson.JsonObject;

import java.time.Instant;

public class ExternalAgentConfigurationStateMachine {
	private static final Log LOG = Log.makeLog();

	/**
	 * Receives the outcome of one configuration send: the device's success flag, the assumed value
	 * when no reply arrives, or false when the command is abandoned.
	 */
	public interface ResultHandler {
		void handle(boolean success);
	}

	private final ExternalAgentDeviceController controller;
	private final AgentLogic logic;
	private final ExternalAgentDeviceStateMachine stateMachine;
	private final ExternalAgentDeviceConfigurationBuilder configurationBuilder = new ExternalAgentDeviceConfigurationBuilder();
	/**
	 * Assignment waiting to be sent; cleared when doAssignmentIfRequired reads it, by a return to
	 * base, or by clearPendingAssignment.
	 */
	private PendingOperatorAssignment pendingAssignment;
	/**
	 * Passed as the unallocate flag of the next configuration; reset after an unassign is
	 * dispatched and whenever a new assignment is requested.
	 */
	private boolean pendingUnallocation;
	private boolean pendingUnassign;
	/**
	 * When set, the unassign logs DEVICE_RETURNED_NOT_TAKEN instead of DEVICE_RETURNED and skips
	 * the user-affinity update.
	 */
	private boolean touchAssignAutoReturn;
	private boolean updateConfigPending;

	public ExternalAgentConfigurationStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, AgentLogic logic) {
		this.stateMachine = stateMachine;
		this.controller = controller;
		this.logic = logic;
	}

	/**
	 * Mutex pairing info takes precedence over peer-assisted info, and pairing stays null without
	 * a profile. A BuildConfigurationException is only logged, so resultHandler is never called in
	 * that case. assumeSuccessful is true exactly when an operator assignment is passed.
	 */
	void sendMainConfiguration(String reason, ConfigApi.ConfigurationProvider configurationProvider, PendingOperatorAssignmentCdto operatorAssignment, UserProfilePairingInfoCtdo profilePairingInfo, boolean unassign, boolean unallocate, ResultHandler resultHandler) {
		AssignDevicePairingInfoCdto pairing = null;
		if (profilePairingInfo != null) {
			if (profilePairingInfo.pairingMutexInfo!= null) {
				pairing =  profilePairingInfo.pairingMutexInfo;
			} else {
				pairing = profilePairingInfo.peerAssistedInfo;
			}
		}
		DeviceOperatorAdto existingAssignment = null;
		// The cast requires the configured device info to be a DeviceInfoAdto, otherwise a
		// ClassCastException is thrown before anything is sent.
		DevAgentNetworkConfigCdto devAgentNetworkConfig = ((BasConfiguration.DeviceInfoAdto) logic.getBasConfiguration().getDeviceInfo()).devagentNetworkConfig;
		try {
			sendConfiguration(reason, configurationBuilder.buildConfigurationChanges(configurationProvider, devAgentNetworkConfig, pairing, operatorAssignment, unassign, existingAssignment, unallocate, null, false, null), () -> {}, resultHandler, operatorAssignment != null);
		} catch (BuildConfigurationException e) {
			LOG.error(e, "Error building device configuration");
		}		
	}	

	/**
	 * Serialization and sending run inside the state machine's slow action; cleanup runs after the
	 * result handler both on a response and on abandonment.
	 */
	private void sendConfiguration(String reason, DeviceConfigurationAdto config, Runnable cleanup, ResultHandler resultHandler, boolean assumeSuccessful) {
		stateMachine.executeSlowAction("send config", () -> {
			JsonObject configuration = (JsonObject)ConfigGsonBuilder.createSimpleGson().toJsonTree(config);
			stateMachine.sendCommand(ExternalAgentCommandAdto.UpdateDeviceConfiguration(controller.getDid(), configuration), false, new ExternalAgentDeviceStateMachine.CommandResponseHandler() {
				@Override
				public void handleResponse(ExternalAgentCommandResponseAdto response) {
					// A null response with assumeSuccessful set forces the device to reconnect and
					// still reports success; without it the failure is logged and false is
					// reported.
					if (response != null) {
						resultHandler.handle(response.success);
					} else {
						if (assumeSuccessful) {
							LOG.warn("DEV %s %s config update failed - forcing device to reconnect", controller.getDid(), reason);
							controller.forceDeviceToReconnect();
						} else {
							LOG.warn("DEV %s %s config update failed", controller.getDid(), reason);
						}
						resultHandler.handle(assumeSuccessful);
					}
					if (cleanup != null) {
						cleanup.run();
					}
				}

				@Override
				public void handleAbandoned() {
					// Abandonment always reports failure, whatever assumeSuccessful is.
					resultHandler.handle(false);
					if (cleanup != null) {
						cleanup.run();
					}
				}
			});
		});
	}

	/**
	 * Assignable needs the assign or device_configuration capability and no maintenance
	 * requirement on the controller.
	 */
	public boolean isAssignable() {
		if (!controller.isCapabilityRegistered(ExternalAgentCapability.assign) && !controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
			return false;
		} else {
			if (controller.getController().isMaintenanceRequired()) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Mirrors the checks of isAssignable in the same order, returning null exactly when
	 * isAssignable returns true, so the two must change together.
	 */
	public String unassignableReason() {
		if (!controller.isCapabilityRegistered(ExternalAgentCapability.assign) && !controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
			return "Does not support assignment";
		} else {
			if (controller.getController().isMaintenanceRequired()) {
				return "Maintenance mode";
			} else {
				return null;
			}
		}
	}

	/**
	 * Only records the request; nothing is sent until configureDeviceIfRequired runs. Clearing the
	 * pending assignment stops a queued assignment from being sent after the return.
	 */
	void triggerReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
		pendingUnassign = unassign;
		pendingUnallocation = unallocate;
		this.touchAssignAutoReturn = touchAssignAutoReturn;
		setPendingAssignment(null);
		updateConfigPending = false;
	}

	/**
	 * Short-circuits: when an unassign is dispatched, a pending assignment waits for the next
	 * call. Returns true when a command was dispatched.
	 */
	boolean configureDeviceIfRequired() {
		return  doUnassignmentIfRequired() ||
				doAssignmentIfRequired();
	}

	boolean doUnassignmentIfRequired() {
		if (pendingUnassign) {
			//*** send pending unassign
			LOG.info("DEV %s set device unassigned", controller.getDid());
			// With shift long field trips, the current user affinity is re-stamped with the agent
			// assignment time, except for touch-assign auto returns.
			if (logic.getBasConfiguration().isShiftLongFieldTrips()) {
				Instant assignedTime = controller.getAgentAssignmentTime();
				if (assignedTime != null && !touchAssignAutoReturn) {
					controller.getController().setUserAffinity(controller.getController().getUserAffinity(), assignedTime);
				}
			}
			// Cleared before the capability check, so a device without device_configuration drops
			// the unassign after logging the error.
			pendingUnassign = false;
			if (controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
				//send config without user info		
				boolean clearWifi =  controller.getDeviceType() != AgentDeviceType.pss3;
				sendMainConfiguration("unassign", controller.getConfigurationProvider(null, null, clearWifi), null, null, true,  pendingUnallocation, (success) -> {
					if (success) {
						// With no allocated operator name the device becomes UNASSIGNED with a
						// cleared assignment; otherwise the current operator is kept as ALLOCATED.
						if (controller.getAgentAllocatedOperatorName() == null) {
							controller.getController().setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
							controller.getConfiguration().assignment = DeviceAssignmentConfigurationAdto.Unassigned();
						} else {
							controller.getController().setAssignedOperator(controller.getController().getAssignedOperator(), DeviceAssignmentState.ALLOCATED);
						}
						logic.log(EventAdto.createDeviceEventNoUser(touchAssignAutoReturn ? BasEventType.DEVICE_RETURNED_NOT_TAKEN : BasEventType.DEVICE_RETURNED, controller.getDid()));
						logic.log(EventAdto.createDeviceEventNoUser(BasEventType.DELETE_DEVICE_UNDOCK_FUTURE, controller.getDid()));
					}
				});
				// Cleared right after dispatch, before the device replies.
				pendingUnallocation = false;
				return true;
			} else {
				LOG.error("DEV %s cannot be unassigned", controller.getDid());
			}
		}
		return false;
	}

	private boolean doAssignmentIfRequired() {
		if (pendingAssignment != null) {
			//*** send pending assignment
			PendingOperatorAssignment pendingAssignment = this.pendingAssignment;
			this.pendingAssignment = null;
			LOG.info("DEV %s set device assigned: %s", controller.getDid(), pendingAssignment.assignment.operator.username);
			if (controller.isCapabilityRegistered(ExternalAgentCapability.device_configuration)) {
				// The assignment is non-null here, so assumeSuccessful is true: a missing reply
				// forces a reconnect and still records the operator as assigned.
				sendMainConfiguration("assignment", controller.getConfigurationProvider(pendingAssignment.userInfo, pendingAssignment.profile, false), pendingAssignment.assignment, pendingAssignment.profilePairingInfo, false, pendingUnallocation, (success) -> {
					if (success) {
						controller.getController().setAssignedOperator(pendingAssignment.assignment.operator, pendingAssignment.assignmentState);
						logic.log(EventAdto.createDeviceEvent(BasEventType.DEVICE_ASSIGN, controller.getDid(), pendingAssignment.assignment.operator.username));
						logic.log(EventAdto.createDeviceEvent(BasEventType.DEVICE_UNDOCK_FUTURE, controller.getDid(), pendingAssignment.assignment.operator.username));
					}
				});
				return true;
			} else {
				LOG.error("DEV %s cannot be assigned", controller.getDid());
			}
		}
		return false;
	}

	private void setPendingAssignment(PendingOperatorAssignment assignment) {
		pendingAssignment = assignment;
	} 

	/**
	 * A null assignment is ignored; a new one cancels any pending unassign and unallocation and
	 * kicks the state machine to process it.
	 */
	void assignDeviceRequested(PendingOperatorAssignment assignment) {
		if (assignment != null) {
			setPendingAssignment(assignment);

			pendingUnassign = false;
			pendingUnallocation = false;
			stateMachine.kick("assign device");
		}
	}

	/**
	 * Marks a configuration update as pending and logs the dock event.
	 */
	void connected() {
		updateConfigPending = true;
		logic.log(EventAdto.createDeviceEventNoUser(BasEventType.DEVICE_DOCK, controller.getDid()));
	}

	void clearPendingAssignment() {
		setPendingAssignment(null);
	}
}
