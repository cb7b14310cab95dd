/*
 * Creates and finishes uploads for files a device pushes to the server. createNewUpload picks a
 * handler by file type: a media file with an element list first gets a saved video record, with
 * operator, owner and timestamps, then a multi-file upload. A non-media file without elements
 * becomes a device aux upload, and the other two combinations throw Error. tryCompletePushUpload
 * hands the upload a completion action that runs on the executor and tells the agent when it has
 * the matching capability.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFileAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentFilePushMetadataAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

import java.util.Date;
import java.util.Optional;

public class ExternalAgentFilePushUploadManager {
   private static final Log LOG = Log.makeLog();
   private final Logic logic;
   private final TracingExecutor executor;

   public ExternalAgentFilePushUploadManager(Logic logic, TracingExecutor executor) {
      this.logic = logic;
      this.executor = executor;
   }

   /**
    * Throws Error, not the declared exception, for single-file media and multi-file aux uploads.
    */
   public PushUploadFile createNewUpload(
         String did,
         ExternalAgentFileAdto file, ExternalAgentFilePushMetadataAdto metadata)
         throws PushUploadFile.PushUploadSetupException
   {
      DeviceController deviceController = logic.deviceLogic().findDeviceController(did);
      PssFileType fileType = PssFileType.fromFileName(file.deviceFile);
      if (fileType.isMedia()) {
         if (file.elements != null) {
            // Null when the start time or the duration is missing. Otherwise the tick count
            // divided by 90 (integer division) is added in milliseconds: 900000 ticks gives an end
            // 10000 ms after the start.
            Date endTimestamp = file.startTimestamp != null && file.durationInTicks != null
                  ? new Date(file.startTimestamp.getTime() + file.durationInTicks / 90)
                  : null;
            PssUserOrGroup owner = null;
            PssUserOrGroup assignedOperator = null;
            // An operator named in the file is imported and assigned. The device's operator is
            // only used as a fallback after calculateOwner runs, so with no file operator the
            // device's default owner outranks its operator for ownership.
            if (file.operator != null) {
               assignedOperator = logic.importDeviceOperatorMetadata(file.operator, new MetadataImportCache());
            }
            owner = calculateOwner(file, deviceController, assignedOperator);
            if (assignedOperator == null) {
               assignedOperator = deviceController.getAssignedOperator();
            }
            // A missing duration, pre-record seconds or file index becomes 0, and a missing
            // preRecording or containsBookmarks flag becomes false.
            VideoFile videoFile = logic.videoLogic().saveVideoFileForExternalAgent(
                  deviceController.getDevice(), file.importFile, file.deviceFile, true, assignedOperator, file.operator,
                  file.startTimestamp, endTimestamp, file.startTimestamp,
                  Optional.ofNullable(file.durationInTicks).orElse(0L), Boolean.TRUE == file.preRecording,
                  file.cfgPreRecordSecs != null ? file.cfgPreRecordSecs : 0, file.getRecordingUuid(),
                  Optional.ofNullable(file.fileIndex).orElse(0), Boolean.TRUE == file.containsBookmarks,
                  owner, file.isRoutineRecording());
            return PushUploadMultiFileVideoFile.create(logic, deviceController, file, fileType, videoFile, metadata);
         }
         else {
            throw new Error("Single file video upload not supported");
         }
      }
      else {
         if (file.elements != null) {
            throw new Error("Multi file device aux upload not supported");
         }
         else {
            return PushUploadDeviceAuxFile.create(logic, deviceController, file, fileType);
         }
      }
   }

   /**
    * Owner precedence: the file's operator, then the device's default owner, then the device's
    * assigned operator, then the global default owner.
    */
   private PssUserOrGroup calculateOwner(ExternalAgentFileAdto file, DeviceController deviceController, PssUserOrGroup operator) {
      if (operator != null) {
         return operator;
      }
      else if (deviceController.getAssignedDefaultOwner() != null) {
         return deviceController.getAssignedDefaultOwner();
      }
      else if (deviceController.getAssignedOperator() != null) {
         return deviceController.getAssignedOperator();
      }
      else {
         return logic.userAndGroupLogic().getDefaultOwner();
      }
   }

   /**
    * Returns what completeIfReady reports. The action it receives schedules the completion work on
    * the executor rather than running it inline.
    */
   public boolean tryCompletePushUpload(
         ExternalAgentSession agentSession, AuditSession auditSession, PushUploadFile pushUpload, String did, String eventId,
         Runnable completeCallback)
   {
      boolean finishing = pushUpload.completeIfReady(
            () -> executor.execute("complete-file-push", () -> {
               // Only send the completion command to agents that registered the file push capability
               if (agentSession.isCapabilityRegistered(ExternalAgentCapability.upload_file_push)) {
                  agentSession.sendCommand(
                        new ExternalAgentCommand(executor,
                              ExternalAgentCommandAdto.FileUploadComplete(did, eventId))
                        {
                           @Override
                           public void finished(Result result, ExternalAgentCommandResponseAdto response) {
                              LOG.info(
                                    "Device %s responded to file upload complete for %s: result = %s",
                                    did, eventId, result);
                              // Runs whatever the result, including failure, so the completion
                              // callback is not left waiting on the device.
                              completeCallback.run();
                           }
                        });
               }
               else {
                  completeCallback.run();
               }
            }),
            auditSession);

      return finishing;
   }

}
