/*
 * Builds an API view of a site export from its stored record and, when given, the controller of
 * its site. fromVdsSiteExport fills the fields from the export first and then from the site. The
 * nested class holds the filters a subscription to export updates can carry.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.clientserver.VdsSiteExportShim;
import com.albenex.pss.manager.export.ExportFailReason;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.vds.VdsSiteExport;

import java.util.Date;

public class VdsSiteExportAdto
{
	public long id;
	public Long videoId;
	public int percentProcessed;
	public VdsSiteExport.VdsSiteExportState state;
	public ExportFailReason failCode;
	public String stateMessage;
	public String description;
	public String siteExportSignature;
	public boolean incidentFlag;
	public boolean metadataFlag;
	public Date creationTime;
	public Date completionTime;
	public boolean canCancel;
	public boolean canRetry;
	public String siteName;
	public Long siteId;
	public boolean siteOnline;

	protected VdsSiteExportAdto() { }

	public static VdsSiteExportAdto fromVdsSiteExport(VdsSiteExport export, VdsSiteController site)
	{
		VdsSiteExportAdto adto = new VdsSiteExportAdto();

		adto.id = export.getId();
		// An export without a video file gives a null videoId.
		adto.videoId = export.getVideoFile() == null ? null : export.getVideoFile().getId();
		adto.percentProcessed = export.getPercentProcessed();
		adto.state = export.getState();
		// The fail code is exposed only for FAILED exports; in any other state it stays null, even
		// if the record holds one.
		if (adto.state == VdsSiteExport.VdsSiteExportState.FAILED)
			adto.failCode = export.getExportFailCode();
		adto.stateMessage = export.getStatusMessage();
		adto.description = VdsSiteExportShim.buildDescription(export);
		adto.siteExportSignature = export.getSiteExportSignature();
		adto.incidentFlag = export.getIncidentFlag();
		adto.metadataFlag = export.isMetadata();
		adto.creationTime = export.getCreationTimeStamp();
		adto.completionTime = export.getCompletionTimeStamp();

		// Without a site, siteName and siteId stay null and siteOnline stays false.
		if (site != null) {
			adto.siteName = site.getName();
			adto.siteId = site.getId();
			adto.siteOnline = site.checkSynced();
		}
		
		return adto;
	}
	
	/**
	 * Subscription filters: the flags choose whether completed and failed exports are included.
	 * The nullable fields narrow the results by completion time, by site and by result count.
	 */
	public static class VdsSiteExportSubscriptionAdto
		extends CreateSubscriptionRequestAdto
	{
		public boolean includeCompleted;
		public boolean includeFailed;
		public Date minCompleteTime;
		public Long siteId;
		public Integer maxResults;
	}	
}
