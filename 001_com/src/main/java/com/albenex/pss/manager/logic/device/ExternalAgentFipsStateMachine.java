/*
 * Keeps a device's FIPS mode in line with the server's licensed FIPS setting.
 * sendSetFipsModeIfRequired compares the status reported by a capable device with the setting. It
 * sends SetFipsMode only while the device is docked, has no files waiting for download and is not
 * recording. systemConfigChanged kicks the state machine when the device reports a FIPS status
 * change.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.FipsStatusAdto;
import com.albenex.pss.util.Log;

public class ExternalAgentFipsStateMachine {
   private static final Log LOG = Log.makeLog();

   private final ExternalAgentDeviceStateMachine stateMachine;
   private final ExternalAgentDeviceController controller;
   private final Logic logic;

   public ExternalAgentFipsStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
      this.stateMachine = stateMachine;
      this.controller = controller;
      this.logic = logic;
   }

   public void connected() {
      // Do nothing
   }

   /**
    * Returns true only when the command is sent. A mismatch on a busy device is logged and nothing
    * is recorded, so each call checks again from scratch.
    */
   public boolean sendSetFipsModeIfRequired() {
      boolean fipsEnabled = logic.getSettings().isFipsEnabledAndLicenced();
      FipsStatusAdto status;

      // The status is assigned inside the condition so a null status stops the check before
      // isFipsCapable is called.
      if (controller.isCapabilityAllowed(ExternalAgentCapability.fips) &&
            (status = controller.getFipsStatus()) != null &&
            status.isFipsCapable() &&
            status.enabled != fipsEnabled) {
         // An unknown recording state (null) counts as not recording.
         if (controller.isDocked() && !stateMachine.downloads.hasFilesForDownload() && (controller.isRecording() == null
               || !controller.isRecording())) {
            sendSetFipsModeCommand(fipsEnabled);
            return true;
         }
         else {
            LOG.info("FIPS device %s mode change unavailable", controller.getDid());
         }
      }
      return false;
   }

   void sendSetFipsModeCommand(boolean en) {
      stateMachine.sendCommand(ExternalAgentCommandAdto.SetFipsMode(controller.getDid(), en), true,
            new ExternalAgentStateMachine.CommandResponseHandler() {
               @Override
               public void handleResponse(ExternalAgentCommandResponseAdto response) {
                  // A null response and an unsuccessful one are both only logged; no state changes
                  // and no retry is made here.
                  if (response == null || !response.success) {
                     LOG.warn("Failed to change FIPS mode on device %s", controller.getDid());
                  }
               }
            });
   }

   public void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
      // Only kicks when the capability is still allowed, so devices without it never trigger a
      // FIPS check.
      if (changed.fipsStatusChanged && controller.isCapabilityAllowed(ExternalAgentCapability.fips)) {
         stateMachine.kick("FIPS mode changed");
      }
   }
}
