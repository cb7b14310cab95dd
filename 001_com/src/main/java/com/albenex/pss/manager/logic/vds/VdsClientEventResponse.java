/*
 * Carries the outcome of one client event: a coarse ResponseStatus, a finer result code string and
 * a message, plus the job id and site identifier stamped later by setEvent. paramError shares
 * status FAILED with failed but uses code PARAM_ERROR. Because of this, isOk alone cannot tell the
 * two apart, and callers must check getResultCode.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.vds.VdsMessage;

public class VdsClientEventResponse extends VdsMessage {

   private static final String OK = "OK";
   private static final String FAILED = "FAILED";
   private static final String CLIENT_OFFLINE = "CLIENT_OFFLINE";
   private static final String PARAM_ERROR = "PARAM_ERROR";
   
   public enum ResponseStatus { OK, CLIENT_OFFLINE, FAILED };
   
   private String siteIdentifier;
   private long jobId;
   private ResponseStatus status;
   private String resultCode;
   private String resultMessage;

   /**
    * Leaves every field at its default, including a null status, so isOk is false. Subclasses such
    * as VdsClientJobExportResult build on this constructor.
    */
   protected VdsClientEventResponse() {}
   
   public VdsClientEventResponse(ResponseStatus result, String code, String message)
   {
      status = result;
      resultCode = code;
      resultMessage = message;
   }

   
   /**
    * Stamps the job id and site, using -1 and null when the event is null. For a PARAM_ERROR
    * response it also prefixes the message with the event's param report, so "missing incident
    * signature" becomes "GivenParams=[...] missing incident signature". Each call adds the prefix
    * again.
    */
   public void setEvent(VdsClientEvent job)
   {
      jobId = (job == null) ? -1 : job.getId();
      siteIdentifier = (job == null) ? null : job.getSiteIdentifier();
      if ( PARAM_ERROR.equals(resultCode)) {
         resultMessage = String.format("GivenParams=[%s] %s", (job==null) ? null : job.getParamReport(), resultMessage);
      }
   }
   
   public static VdsClientEventResponse ok(String message)
   {
      return new VdsClientEventResponse(ResponseStatus.OK, OK, message);
   }
   
   public static VdsClientEventResponse clientOffline()
   {
      return new VdsClientEventResponse(ResponseStatus.CLIENT_OFFLINE, CLIENT_OFFLINE, "Client is currently offline");
   }
   
   public static VdsClientEventResponse failed()
   {
      return new VdsClientEventResponse(ResponseStatus.FAILED, FAILED, "Task failed.");
   }
   
   public static VdsClientEventResponse failed(String errorMsg)
   {
      return new VdsClientEventResponse(ResponseStatus.FAILED, FAILED, errorMsg);
   }
   
   public static VdsClientEventResponse paramError(String errorMsg)
   {
      return new VdsClientEventResponse(ResponseStatus.FAILED, PARAM_ERROR, errorMsg);
   }
   
   @Override
   public String toString()
   {
      return String.format("VdsClientJobResult[%s/%s/%s/%s/%s]", siteIdentifier, jobId, status, resultCode, resultMessage);   
   }

   public boolean isOk() {
      return status == ResponseStatus.OK;
   }
   
   public ResponseStatus getResult() {
      return status;
   }

   public String getResultCode() {
      return resultCode;
   }

   public String getResultMessage() {
      return resultMessage;
   }

   public long getJobId() {
      return jobId;
   }

   public String getSiteIdentifier() {
      return siteIdentifier;
   }
   
}
