/*
 * Drives one device's factory reset through NONE, DESIRED, REQUESTED and AWAIT_REBOOT and back to
 * NONE. factoryResetRequested marks the reset DESIRED and kicks the owning state machine.
 * sendFactoryResetIfRequired then sends the command, moves to REQUESTED and arms a 90 second timer
 * that detaches the device if the reset never completes. While in AWAIT_REBOOT, the two
 * update*Status methods put a factory-reset status on the device. connected() drops any reset in
 * progress and cancels the timer.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.util.Log;

import java.util.concurrent.ScheduledFuture;

public class ExternalAgentFactoryResetStateMachine {
   private static final Log LOG = Log.makeLog();
   private final ExternalAgentDeviceController controller;
   private final ExternalAgentDeviceStateMachine stateMachine;
   /**
    * Only NONE accepts a new request, so a reset in any other state blocks further requests until
    * resetState() runs.
    */
   private FactoryResetState factoryResetState = FactoryResetState.NONE;
   /**
    * Captured when a request is accepted, sent inside the FactoryReset command, and cleared by
    * resetState().
    */
   private boolean eSimDeletionRequired;
   /**
    * Handle of the pending stuck-reset check, or null; it is cancelled on reconnect and before a
    * new one is scheduled, so at most one is live.
    */
   private ScheduledFuture<?> stuckInAwaitRebootStateTimeout;

   private enum FactoryResetState {
      NONE,
      DESIRED,
      REQUESTED,
      AWAIT_REBOOT
   }

   ExternalAgentFactoryResetStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller) {
      this.stateMachine = stateMachine;
      this.controller = controller;
   }

   /**
    * A reconnection ends any reset in progress, including AWAIT_REBOOT, and stops the timer so it
    * cannot detach the newly connected device.
    */
   void connected() {
      resetState();

      if (stuckInAwaitRebootStateTimeout != null) {
         stuckInAwaitRebootStateTimeout.cancel(false);
         stuckInAwaitRebootStateTimeout = null;
      }
   }

   /**
    * Returns true only when it has set the session status (state AWAIT_REBOOT); on false the
    * status is left untouched.
    */
   boolean updateStatusForIdleConnectedState() {
      if (factoryResetState == FactoryResetState.AWAIT_REBOOT) {
         getStatus().setSessionStatus(DeviceStatus.Session.FactoryResetRequested, false);
         return true;
      }
      return false;
   }

   /**
    * Same rule as the idle check, but sets the disconnected status instead of the session status.
    */
   boolean updateStatusForDisconnectedState() {
      if (factoryResetState == FactoryResetState.AWAIT_REBOOT) {
         getStatus().setDisconnectedStatus(DeviceStatus.Disconnected.FactoryResetRequested);
         return true;
      }
      return false;
   }

   /**
    * All three must hold, so a request made while a reset is already past NONE is ignored.
    */
   boolean isFactoryResettable() {
      return controller.getAgentStatus() != ExternalAgentDeviceStatus.DISCONNECTED &&
            controller.isCapabilityAllowed(ExternalAgentCapability.factory_reset) &&
            factoryResetState == FactoryResetState.NONE;
   }

   /**
    * The eSIM flag is stored only when the request is accepted; the kick happens either way.
    */
   void factoryResetRequested(boolean eSimDeletionRequired) {
      if (isFactoryResettable()) {
         this.factoryResetState = FactoryResetState.DESIRED;
         this.eSimDeletionRequired = eSimDeletionRequired;
      }
      stateMachine.kick("factory reset requested");
   }

   /**
    * Returns true while a reset command is being sent or awaits its response (DESIRED with the
    * capability, or REQUESTED); NONE and AWAIT_REBOOT return false.
    */
   boolean sendFactoryResetIfRequired() {
      switch (factoryResetState) {
         case NONE:
            break;

         case DESIRED:
            // The capability is checked again at send time; if it is no longer allowed, the
            // desired reset is dropped with a warning and nothing is sent.
            if (controller.isCapabilityAllowed(ExternalAgentCapability.factory_reset)) {
               controller.clearDeviceSelfDiagnosedErrorsToUnknown();

               // The state moves to REQUESTED before the command goes out, because the response
               // handler only acts while it still finds REQUESTED.
               factoryResetState = FactoryResetState.REQUESTED;
               getStatus().setSessionStatus(DeviceStatus.Session.FactoryResetRequest, false);
               stateMachine.sendCommand(
                     ExternalAgentCommandAdto.FactoryReset(controller.getDid(), eSimDeletionRequired),
                     true,
                     new ExternalAgentStateMachine.CommandResponseHandler() {
                        @Override
                        public void handleResponse(ExternalAgentCommandResponseAdto response) {
                           // A response that arrives after connected() or the timer has reset the
                           // state is ignored; a null response counts as failure, returns to NONE
                           // and shows a temporary failure status.
                           if (factoryResetState == FactoryResetState.REQUESTED) {
                              if (response != null) {
                                 factoryResetState = FactoryResetState.AWAIT_REBOOT;
                              }
                              else {
                                 resetState();
                                 stateMachine.setTempStatus(DeviceStatus.Session.FactoryResetRequestFailed);
                              }
                           }
                        }

                        @Override
                        public void handleAbandoned() {
                           if (factoryResetState == FactoryResetState.REQUESTED) {
                              factoryResetState = FactoryResetState.AWAIT_REBOOT;
                           }
                        }
                     });

               // Any earlier timer is cancelled so only the newest request can trigger a detach.
               if (stuckInAwaitRebootStateTimeout != null) {
                  stuckInAwaitRebootStateTimeout.cancel(false);
               }
               // Reset the connection if the device never completes the factory reset
               stuckInAwaitRebootStateTimeout = stateMachine.executeLater("clear-factory-reset-stuck", () -> {
                  // Fires after 90,000 ms (90 s) and detaches the device only if the reset is
                  // still REQUESTED or AWAIT_REBOOT.
                  stuckInAwaitRebootStateTimeout = null;
                  if (factoryResetState == FactoryResetState.REQUESTED || factoryResetState == FactoryResetState.AWAIT_REBOOT) {
                     LOG.error("DEV %s %s factory-reset response timeout: resetting connection", controller.getDid(), factoryResetState);
                     resetState();
                     controller.deviceDetached(true);
                  }
               }, 1000 * 90);

               return true;
            }
            else {
               LOG.warn("DEV %s don't have capability for factory reset", controller.getDid());
               resetState();
            }
            break;

         case REQUESTED:
            return true;

         case AWAIT_REBOOT:
            // An agent reporting UNCONFIGURED ends the wait; any other status keeps AWAIT_REBOOT
            // and its status messages.
            if (controller.getAgentStatus() == ExternalAgentDeviceStatus.UNCONFIGURED) {
               resetState();
            }
            break;
      }
      return false;
   }

   private DeviceStatus getStatus() {
      DeviceController dc = controller.getController();
      return dc.getStatus();
   }

   private void resetState() {
      factoryResetState = FactoryResetState.NONE;
      eSimDeletionRequired = false;
   }
}
