/*
 * Holds at most one pending remote recording start or stop request and later turns it into a
 * RecordControl command for the device. requestToggleRecording stores the wanted state together
 * with the audit session of whoever asked, then kicks the device state machine.
 * sendRemoteControlIfRequired takes that pending pair, clears it, and, if the rec_ctl capability
 * is allowed, writes an audit entry and sends the command. The two pending fields are the only
 * state the methods share, so a send does nothing unless a request came first.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

public class ExternalAgentRemoteControlStateMachine {
    private static final Log LOG = Log.makeLog();

    private ExternalAgentDeviceController controller;
    private Logic logic;
    private ExternalAgentDeviceStateMachine stateMachine;
    /**
     * Null means nothing is pending; true asks to start recording and false asks to stop.
     */
    private Boolean pendingRecordingChange;
    private AuditSession pendingRecordingChangeAuditSession;

    public ExternalAgentRemoteControlStateMachine(ExternalAgentDeviceStateMachine stateMachine,
                                                  ExternalAgentDeviceController controller, Logic logic) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
    }

    public boolean sendRemoteControlIfRequired() {
        if (pendingRecordingChange != null) {
            boolean newState = pendingRecordingChange;
            AuditSession auditSession = pendingRecordingChangeAuditSession;
            // Both fields are cleared before the capability check, so an unsupported request is
            // dropped after one warning instead of being retried on every later call.
            pendingRecordingChange = null;
            pendingRecordingChangeAuditSession = null;
            if (controller.isCapabilityAllowed(ExternalAgentCapability.rec_ctl)) {
                // The requesting user's name travels with the command as audit info; it is null
                // when the request had no audit session.
                String auditInfo = auditSession == null ? null : auditSession.getUsername();
                logic.auditLogic().logAudit(
                    AuditEntryBuilder.create(auditSession)
                        .withSafeAffectedDevice(controller.getController().getDevice()),
                    (newState
                        ? AuditTemplateType.DEVICE_REMOTE_START
                        : AuditTemplateType.DEVICE_REMOTE_STOP));
                stateMachine.sendCommand(ExternalAgentCommandAdto.RecordControl(controller.getDid(), newState, auditInfo), false,
                                         new ExternalAgentStateMachine.CommandResponseHandler() {
                                            @Override
                                            public void handleResponse(ExternalAgentCommandResponseAdto response) {
                                                // A null response counts as a failure as well;
                                                // either way the result is only logged and no retry
                                                // is queued.
                                                if (response == null || !response.success)
                                                    LOG.warn("DEV %s remote recording control failed", controller.getDid());
                                            }
                                         });
                // True means a command went out; false covers both "nothing pending" and
                // "capability not allowed".
                return true;
            } else {
                LOG.warn("DEV %s remote recording control ignored - not supported", controller.getDid());
            }
        }
        return false;
    }

    public void requestToggleRecording(Boolean rec, AuditSession auditSession) {
        // A request equal to the one already pending is ignored, so it neither replaces the stored
        // audit session nor kicks the state machine again; for example, two start requests in a
        // row yield one start command.
        if (!ObjectUtil.areEqual(pendingRecordingChange, rec)) {
            pendingRecordingChange = rec;
            pendingRecordingChangeAuditSession = auditSession;
            stateMachine.kick("toggle recording request");
        }
    }
}
