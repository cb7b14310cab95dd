/*
 * Turns each incoming VdsClientEvent into a call on the VdsClientEventListener given at
 * construction, and returns a VdsClientEventResponse for it. parse picks a handler by event type.
 * Each handler reads its named params or its JSON payload, and rejects missing or undecodable
 * input with a param error before the listener is called. It then either returns the listener's
 * own response or returns an ok response after a void listener call. Transport decode failures are
 * turned into responses inside each handler rather than thrown, and the parser keeps no state
 * besides the listener.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData;
import com.albenex.pss.manager.model.vds.proxy.WebSessionSetupRequest;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport;

public class VdsClientEventParser {

   private static final Log LOG = Log.makeLog();

   /**
    * Receives every decoded request; handlers that get a response back from it pass that response
    * on unchanged.
    */
   private final VdsClientEventListener listener;

   public VdsClientEventParser( VdsClientEventListener listener ) {
      super();
      this.listener = listener;
   }
   
   /**
    * A null type is answered before the switch, because switching on a null enum throws
    * NullPointerException. The default branch answers any enum constant that has no handler here.
    */
   public VdsClientEventResponse parse(VdsClientEvent event) {
      if (event.getType() == null ) {
         LOG.error("Unknown event type for event %s",event);
         return VdsClientEventResponse.failed("The site may be running with a different version");
      }
      // Every type except PROXY_HTTP is logged at info on arrival.
      if ( event.getType() != VdsClientEvent.VdsClientTaskType.PROXY_HTTP ) {
         LOG.info("Received Client Event: %s",event);
      }
      switch( event.getType()) {
      case EXPORT_JOB_DELETED:
         return handleExportJobDeleted(event);
      case EXPORT:
         return handleExport(event);
      case RETRY_EXPORT:
         return handleRetryExport(event);
      case IMPORT_CONFIGURATION_METADATA:
         return handleImportConfigurationMetadata(event);
      case CHANGE_REQUEST:
         return handleChangeRequest(event);
      case PROXY_HTTP:
         return handleProxyHttp(event);
      case SETUP_WEB_SESSION:
         return handleSetupWebSession(event);
      case DELETE_FOOTAGE:
         return handleDeleteFootage(event);
      case UPDATE_SITE_DEVICE:
         return handleUpdateSiteDevice(event);
      case UPDATE_SITE_DOCK_CONTROLLER:
         return handleUpdateSiteDockController(event);
      case UPDATE_SITE_ESTATE_REPLICATION:
         return handleUpdateSiteEstateReplication(event);
      case UPDATE_SITE_INCIDENT:
         return handleUpdateSiteIncident(event);
      case ENABLE_SITE_DEVICE_ASSIGNMENT:
         return handleEnableSiteDeviceAssignment(event);
      case AUTHENTICATION_REQUEST:
         return handleAuthenticationRequest(event);
      case METADATA_EXPORT_COMPLETE:
         return handleMetadataExportComplete();
      default:
         LOG.error("Unknown event type: %s for event %s",event.getType(),event);
         return VdsClientEventResponse.failed("Unknown event type " + event.getType());      
      }
   }

   /**
    * Only SIGNATURE is required. AUDIT is not null-checked, so the listener gets whatever
    * getObjectParam yields, and only a decode failure stops the call.
    */
   private VdsClientEventResponse handleExportJobDeleted(VdsClientEvent event) {
      String signature = event.getParam("SIGNATURE", null);
      if ( signature == null ) {
         return VdsClientEventResponse.paramError("DeleteExport job doesn't have a signature");
      }
      AuditSessionMetadata auditSessionMeta;
      try {
         auditSessionMeta = event.getObjectParam("AUDIT", AuditSessionMetadata.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("Cannot decode audit session");
      }
      return listener.clientExportDeleted(signature, auditSessionMeta);
   }

   /**
    * EXPORT_REQUEST must be present and must decode. The decode error text is appended to the
    * param error so the sender sees why it failed.
    */
   private VdsClientEventResponse handleExport(VdsClientEvent event) {
      ExportRequest exportRequest;
      try {
         exportRequest = event.getObjectParam("EXPORT_REQUEST", ExportRequest.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("ClientJob could not decode exportRequest: " + e.getMessage());
      }
      if ( exportRequest == null ) {
         return VdsClientEventResponse.paramError("ClientJob doesn't have an exportRequest");
      } 
      return listener.export(exportRequest);
   }

   /**
    * Follows the same checks as handleExportJobDeleted, but hands the signature to retryExport.
    */
   private VdsClientEventResponse handleRetryExport(VdsClientEvent event) {    
      String signature = event.getParam("SIGNATURE", null);
      if ( signature == null ) {
         return VdsClientEventResponse.paramError("RetryExport event doesn't have a signature");
      }
      AuditSessionMetadata auditSessionMeta;
      try {
         auditSessionMeta = event.getObjectParam("AUDIT", AuditSessionMetadata.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("Cannot decode audit session");
      }
      return listener.retryExport(signature, auditSessionMeta);   
   }

   /**
    * The whole string payload, not a named param, is parsed as ConfigurationMetadata JSON. A
    * Transport failure becomes a param error, while the scramble-key and encryption exceptions
    * become plain failures. Otherwise a fixed ok message is returned.
    */
   private VdsClientEventResponse handleImportConfigurationMetadata(VdsClientEvent event) {
      try {
         listener.importConfigurationMetadata(MetadataGsonBuilder.createSimpleGson().fromJson(event.getStringPayload(), ConfigurationMetadata.class));
         return VdsClientEventResponse.ok("Site configurations updated.");
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("Did not receive configuration.");
      } catch (ScrambleKeyMissingException e) {
         return VdsClientEventResponse.failed("Site scramble key missing.");
      } catch (EncryptionFailureException e) {
         return VdsClientEventResponse.failed("Encryption failure.");
      }  
   }
   
   /**
    * The listener call returns nothing, so success is reported as "initiated" as soon as that call
    * returns.
    */
   private VdsClientEventResponse handleChangeRequest(VdsClientEvent event) {
      PlatformChangeRequestSubmission changeRequest;
      try {
         changeRequest = event.getObjectParam("CHANGEREQUEST", PlatformChangeRequestSubmission.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("applyChangeRequest could not decode changeRequest: " + e.getMessage());
      }         
      if ( changeRequest == null ) {
         return VdsClientEventResponse.paramError("changeRequest missing");
      }      
      listener.applyChangeRequest(changeRequest);
      return VdsClientEventResponse.ok("applyChangeRequest initiated.");  
   }

   /**
    * The request object must be present and must decode. Once the listener call returns, ok is
    * sent with an empty message.
    */
   private VdsClientEventResponse handleProxyHttp(VdsClientEvent event) {
      VdsProxyHttpData httpData;
      try {
         httpData = event.getObjectParam("QQQ", VdsProxyHttpData.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("performProxyHttp could not decode request: " + e.getMessage());
      }
      if ( httpData == null ) {
         return VdsClientEventResponse.paramError("httpData missing");
      }
      listener.performProxyHttp(httpData);
      return VdsClientEventResponse.ok("");
   }

   /**
    * Reads its request from the same param key as handleProxyHttp, but returns the listener's own
    * response.
    */
   private VdsClientEventResponse handleSetupWebSession(VdsClientEvent event) {
      WebSessionSetupRequest req;
      try {
         req = event.getObjectParam("QQQ", WebSessionSetupRequest.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("setupWebSession could not decode request: " + e.getMessage());
      }
      if ( req == null ) {
         return VdsClientEventResponse.paramError("req missing");
      }
      return listener.setupWebSession(req);
   }

   /**
    * The deletion request must be present and must decode. After the listener call returns, ok is
    * sent with an empty message.
    */
   private VdsClientEventResponse handleDeleteFootage(VdsClientEvent event) {
      VdsFootageDeletionController.VdsFootageDeletionRequest request;
      try {
         request = event.getObjectParam("DELETION_REQUEST", VdsFootageDeletionController.VdsFootageDeletionRequest.class);
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.paramError("ClientJob could not decode deletionRequest: " + e.getMessage());
      }
      if ( request == null ) {
         return VdsClientEventResponse.paramError("ClientJob doesn't have an deletionRequest");
      }       
      listener.deleteFootage(request);
      return VdsClientEventResponse.ok("");
   }

   /**
    * Builds the metadata from flat params rather than a decoded object, so no check fails here.
    * Absent text and date params become null, absent flags become false, and a missing DID is
    * passed on as null.
    */
   private VdsClientEventResponse handleUpdateSiteDevice(VdsClientEvent event) {
      VdsDockDeviceMetadata vdsDockDeviceMetadata = new VdsDockDeviceMetadata();
      vdsDockDeviceMetadata.did = event.getParam("DID", null);
      vdsDockDeviceMetadata.elsewhere = event.getBooleanParam("ELSEWHERE", false);
      vdsDockDeviceMetadata.forgetTime = event.getDateParam("FORGET_TIME", null);
      vdsDockDeviceMetadata.forceUnassignTime = event.getDateParam("FORCE_UNASSIGN_TIME", null);
      vdsDockDeviceMetadata.notes = event.getParam("NOTES",null);
      vdsDockDeviceMetadata.notesChangedTime = event.getDateParam("NOTES_TIME",null);
      vdsDockDeviceMetadata.serviceRequired = event.getBooleanParam("SERVICE_REQUIRED",false);
      vdsDockDeviceMetadata.serviceRequiredStatusChangedTime = event.getDateParam("SERVICE_REQUIRED_TIME",null);
      listener.updateSiteDevice(vdsDockDeviceMetadata);
      return VdsClientEventResponse.ok("");
   }

   /**
    * Fills only DID, ELSEWHERE and FORGET_TIME. The notes and service fields stay as a new
    * VdsDockDeviceMetadata leaves them.
    */
   private VdsClientEventResponse handleUpdateSiteDockController(VdsClientEvent event) {
      VdsDockDeviceMetadata vdsDockDeviceMetadata = new VdsDockDeviceMetadata();
      vdsDockDeviceMetadata.did = event.getParam("DID", null);
      vdsDockDeviceMetadata.elsewhere = event.getBooleanParam("ELSEWHERE", false);
      vdsDockDeviceMetadata.forgetTime = event.getDateParam("FORGET_TIME", null);
      listener.updateSiteDockController(vdsDockDeviceMetadata);
      return VdsClientEventResponse.ok("");
   }

   /**
    * A missing ENABLE param reads as false, and that false is passed to the listener.
    */
   private VdsClientEventResponse handleUpdateSiteEstateReplication(VdsClientEvent event) {
      listener.updateSiteEstateReplication(event.getBooleanParam("ENABLE", false));
      return VdsClientEventResponse.ok("");
   }

   /**
    * Validation runs in a fixed order: AUDIT, BASESTATION, INCIDENT, NEW_STATE. Each step runs
    * only while response is still null, so the first failure is the one reported and the listener
    * is then not called. For example, an event whose BASESTATION fails to decode returns "Cannot
    * decode basestation" without INCIDENT or NEW_STATE being read. INCIDENT and NEW_STATE must be
    * present, while AUDIT and BASESTATION only need to decode.
    */
   private VdsClientEventResponse handleUpdateSiteIncident(VdsClientEvent event) {
      AuditSessionMetadata auditSessionMeta=null;
      String incidentSignature=null;
      VdsClientEventResponse response=null;
      IncidentControlState newState = null;
      try {
         auditSessionMeta = event.getObjectParam("AUDIT", AuditSessionMetadata.class);
      } catch (Transport.TransportException e1) {
         response = VdsClientEventResponse.paramError("Cannot decode audit session");
      }       
      BasestationMetadata basestationMetadata = null;
      if ( response == null ) {
         try {
            basestationMetadata = event.getObjectParam("BASESTATION", BasestationMetadata.class);
         } catch (Transport.TransportException e1) {
            response = VdsClientEventResponse.paramError("Cannot decode basestation");
         }
      }
      if ( response == null ) {
         incidentSignature = event.getParam("INCIDENT", null);
         if ( incidentSignature == null ) {
            response =  VdsClientEventResponse.paramError("missing incident signature");
         }
      }
      if ( response == null ) {
         String state = event.getParam("NEW_STATE", null);
         if ( state == null ) {
            response =  VdsClientEventResponse.paramError("missing new incident state");
         } else {
            // valueOf throws IllegalArgumentException for text that is not an IncidentControlState
            // name. That exception becomes a param error response.
            try {
               newState = IncidentControlState.valueOf(state);
            } catch (IllegalArgumentException e) {
               response =  VdsClientEventResponse.paramError("unknown new incident state");
            }
         }
      }
      if ( response != null ) {
         return response;
      }
      return listener.localIncidentStateChanged(incidentSignature,basestationMetadata,newState,auditSessionMeta);   
   }

   /**
    * TYPES defaults to 0 when absent, and it is narrowed from long to int before the listener sees
    * it.
    */
   private VdsClientEventResponse handleEnableSiteDeviceAssignment(VdsClientEvent event) {
      listener.enableSiteDeviceAssignment(event.getLongParam("TYPES", 0L).intValue());
      return VdsClientEventResponse.ok("");  
   }
   
   /**
    * The payload is parsed as an AuthProcessRequestDto. The listener's reply is serialised back to
    * JSON and sent as the ok message, so the receiver must read the result message as JSON. A null
    * reply and a Transport failure both give FAILED, not a param error.
    */
   private VdsClientEventResponse handleAuthenticationRequest(VdsClientEvent event) {
      try {
         AuthProcessResponseDto response = listener.authenticationRequest(MetadataGsonBuilder.createSimpleGson().fromJson(event.getStringPayload(), AuthProcessRequestDto.class));
         if ( response == null ) {
            return VdsClientEventResponse.failed("No authentication response");
         }
         return VdsClientEventResponse.ok(MetadataGsonBuilder.createSimpleGson().toJson(response));
      } catch (Transport.TransportException e) {
         return VdsClientEventResponse.failed("The authentication has failed: " + e.getMessage());
      }  
   }
   
   /**
    * Uses nothing from the event; the type alone triggers the listener.
    */
   private VdsClientEventResponse handleMetadataExportComplete() {
      listener.metadataExportComplete();
      return VdsClientEventResponse.ok("");
   }
}
