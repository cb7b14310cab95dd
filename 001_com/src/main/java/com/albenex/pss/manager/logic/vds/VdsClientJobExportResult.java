/*
 * An export-specific response that adds the export's description, creator, creation time and
 * signature to the base status, leaving result code and message null.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.util.Date;

public class VdsClientJobExportResult extends VdsClientEventResponse {
   
   public String description;
   public String createdBy;
   public Date creationTimeStamp;
   public String exportSignature;

   public VdsClientJobExportResult()
   {}
      
   /**
    * creationTimeStamp is the moment this result is built, not a time read from the job.
    */
   public VdsClientJobExportResult( ResponseStatus result, ExportJob exportJob )
   {
      super(result, null, null );
      description = exportJob.getDescription();
      createdBy = exportJob.getCreatedBy();
      creationTimeStamp = new Date();
      exportSignature = exportJob.getSignature();
   }   
   
   /**
    * Always OK, and sets only exportSignature; description, creator and time stay null.
    */
   public VdsClientJobExportResult( VdsSiteExport siteExport )
   {
      super(ResponseStatus.OK, null, null );
      exportSignature = siteExport.getSiteExportSignature();
   }

}
