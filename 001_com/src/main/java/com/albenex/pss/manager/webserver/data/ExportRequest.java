/*
 * Holds a serializable description of a video export: profile, incident time and offset, creator
 * details, signature, metadata version window start, expiry, a web flag and a list of clips. Each
 * clip groups one or more video shims, and calculateStartAndEndTime clamps their combined span to
 * a window. After that, duration and rendered times can be read from the clip. Rendered times are
 * formatted in a client timezone set through setTimeZone, then parsed back in the JVM default
 * zone. The outer class only stores values and does no checking.
 */
package com.albenex.pss.manager.webserver.data;

import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class ExportRequest implements Serializable 
{
	private static final long serialVersionUID = 423249542300653824L;
	private static final Log LOG = Log.makeLog();
	
	private ExportProfileType exportProfile;
	private Date incidentDateTime;
	private int offsetMins;
	/**
	 * No list is created here, so getClips returns null until setClips runs; the list passed in is
	 * kept by reference, not copied.
	 */
	private List<ExportRequestClip> clips;
	private String description;
	private String createdBy;
	private AuditSessionMetadata createdByUser;
	private String vaultExportSignature;
	private Long metadataVersionWindowStart;
	private Date expiryDate = null; 
	private boolean webRequest = false;
	
	public void setWebRequest(boolean value)
	{
	    this.webRequest = value;
	}
	
	public boolean isWebRequest()
	{
	    return this.webRequest;
	}

	public ExportProfileType getExportProfileType() {
		return exportProfile;
	}
	public void setExportProfileType(ExportProfileType exportProfile) {
		this.exportProfile = exportProfile;
	}

	public String getVaultExportSignature() {
		return vaultExportSignature;
	}
	public void setVaultExportSignature(String externalIdentifier) {
		this.vaultExportSignature = externalIdentifier;
	}
	
	public void setIncidentDateTime(Date incidentDateTime)
	{
		this.incidentDateTime = incidentDateTime;
	}
	public Date getIncidentDateTime()
	{
		return this.incidentDateTime;
	}
	public void setOffsetMins(int offsetMins)
	{
		this.offsetMins = offsetMins;
	}
	public int getOffsetMins()
	{
		return this.offsetMins;
	}
	public void setClips(List<ExportRequestClip> clips) 
	{
		this.clips = clips;
	}
	public List<ExportRequestClip> getClips() 
	{
		return this.clips;
	}
	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getDescription()
	{
		return this.description;
	}
	public void setCreatedBy(String createdBy)
	{
		this.createdBy = createdBy;
	}
	public String getCreatedBy()
	{
		return this.createdBy;
	}
	public Long getMetadataVersionWindowStart() {
		return metadataVersionWindowStart;
	}
	public void setMetadataVersionWindowStart(Long metadataVersionWindowStart) {
		this.metadataVersionWindowStart = metadataVersionWindowStart;
	}
	public Date getExpiryDate(){
		return expiryDate;
	}
	public void setExpiryDate(Date date){
		this.expiryDate = date;
	}
	
	public AuditSessionMetadata getCreatedByUser() {
		return createdByUser;
	}

	public void setCreatedByUser(AuditSessionMetadata createdByUser) {
		this.createdByUser = createdByUser;
	}

	/**
	 * One export unit built from consecutive videos; availableStartTime and availableEndTime stay
	 * null until calculateStartAndEndTime runs.
	 */
	public static class ExportRequestClip implements Serializable
	{
		private static final long serialVersionUID = -2329787101872065331L;
		// a single export clip is actually a merger of one or more videos
		private List<VdsVideoFileShim> availableVideos;
		// usually, the earliest of the videos - but can be clipped.
		private Date availableStartTime;
		// equal to the recorded end time of the last video - but can be refined
		private Date availableEndTime;
		// controls export of this clip
		private boolean included = true;
		// the client timezone the clip is rendered in
		private transient TimeZone tz = null;

		/*
		 * No param constructor
		 */
		ExportRequestClip()
		{
		}

		/**
		 * Seeds the list with one video, so get(0) and getLastAvailableVideo have an element; the
		 * no-arg constructor leaves the list null.
		 */
		public ExportRequestClip(VdsVideoFileShim vid)
		{
			this.availableVideos = new ArrayList<VdsVideoFileShim>();
			this.availableVideos.add(vid);
		}
		
		/**
		 * Videos are kept in call order, and the last one added supplies the clip's end time.
		 */
		public void addAvailableVideo(VdsVideoFileShim vid)
		{
			this.availableVideos.add(vid);
		}
		
		public VdsVideoFileShim getLastAvailableVideo()
		{
			return this.availableVideos.get( this.availableVideos.size() - 1 );
		}
		
		public List<VdsVideoFileShim> getAvailableVideos()
		{
			return this.availableVideos;
		}
		
		public Date getAvailableStartTime()
		{
			return this.availableStartTime;
		}
		
		public Date getAvailableEndTime()
		{
			return this.availableEndTime;
		}
		
		/**
		 * The difference is wrapped as a Date that many milliseconds after the epoch; for example,
		 * 10:00:00 to 10:05:30 gives 330000 ms.
		 */
		public Date getDuration()
		{
			return new Date( this.availableEndTime.getTime() - this.availableStartTime.getTime());
		}
		
		public int getDurationMins()
		{
			// Integer division truncates: 330000 ms / 60000 = 5 minutes, not 6.
			return (int)((this.availableEndTime.getTime() - this.availableStartTime.getTime()) / (60l * 1000l));
		}
		
		public boolean isIncluded()
		{
			return this.included;
		}
		
		public void setIncluded(boolean included)
		{ 
			this.included = included;
		}
		
		public String getDeviceOperatorName()
		{
			// Taken from the first video only; it is null when that video's operator was not
			// loaded when the shim was built.
			return this.availableVideos.get(0).getDeviceOperatorName();
		}
		
		/**
		 * Example: videos 09:58–10:03 and 10:03–10:12 with a window of 10:00–10:10 give a clip of
		 * 10:00–10:10; the duration and rendered getters need this call first.
		 */
		public void calculateStartAndEndTime(Date minStartTime, Date maxEndTime)
		{
			// for the start time, moves the availableStartTime to the max of that and the minimum provided
			this.availableStartTime = this.availableVideos.get(0).getStartTimeStamp();
			if (DateUtil.isBefore(this.availableStartTime, minStartTime))
			{
				this.availableStartTime = minStartTime;
			}
			this.availableEndTime = getLastAvailableVideo().getRecordingEndTimeStamp();
			if (DateUtil.isAfter(this.availableEndTime, maxEndTime))
			{
				this.availableEndTime = maxEndTime;
			}
		}
		
		/**
		 * tz is transient, so after deserialization it is null again until set.
		 */
		public void setTimeZone(TimeZone tz) {
			this.tz = tz;
		}
		
	
		
		public Date getRenderedStartTime() {
			return renderDate(true);
			
		}
		
		public Date getRenderedEndTime() {
			return renderDate(false);
		}
		
		private Date renderDate(boolean isStart) {
			// A fresh formatter is made on each call because SimpleDateFormat instances are not
			// thread-safe to share.
			DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			df.setTimeZone(tz);
			Date d = isStart?availableStartTime:availableEndTime;
			// Formatting in the client zone, then parsing in the default zone, shifts the wall
			// clock. With tz UTC+2 and a UTC default, 12:00 UTC formats as 14:00:00 and comes back
			// as 14:00 UTC; milliseconds are lost.
			String s = df.format(d);
			df.setTimeZone(TimeZone.getDefault());
			try {
				return df.parse(s);
			} catch (ParseException pe) {
				LOG.error(pe, "Unexpected parsing exception");
				// Callers get null instead of an exception if the text cannot be parsed back.
				return null;
			}
		}
		
	}
	
}
