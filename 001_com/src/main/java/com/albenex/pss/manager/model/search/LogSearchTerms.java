/*
 * Holds the criteria for one log search: a required date range, editable filters (start and end
 * dates, device, event type, user, signature-or-user text, message text), and a fixed subject
 * (device, video file, incident or export). The factories other than forLastWeek each set one
 * fixed subject. The device factory and forLastWeek start from LAST_7_DAYS, and the video file,
 * incident and export factories start from ANY_TIME. clear() resets only the editable filters, so
 * a search built for one subject stays scoped to it after a reset. Presence checks treat null and
 * empty text alike, and some text getters return null for empty text so callers can test one case.
 */
package com.albenex.pss.manager.model.search;

import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.IncidentReference;
import com.albenex.pss.manager.ui.search.SearchLogDialog.DateRange;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogSearchTerms {

	private DateRange dateRange;
	private Date startDate;
	private Date endDate;
	/**
	 * Set only by forDevice. It makes clear() keep the device and makes getFixSearchDescription
	 * report a device log, although setDevice can still replace deviceShim afterwards.
	 */
	private boolean fixedDevice;
	private DeviceShim deviceShim;
	private EventType eventype;
	private AuditFilterUser auditableUserShim;
	private String signatureOrUserText;
	private String messageText;
	private String videoFileUrn;
	private IncidentReference incidentReference;
	private Basestation exportBasestation;
	private String exportSignature;

	/**
	 * The assertion runs only when assertions are enabled, so callers must not pass null.
	 * startDate() switches on this value and would fail on null.
	 */
	private LogSearchTerms(DateRange dateRange) {
		assert dateRange != null;
		this.dateRange = dateRange;
	}

	public static LogSearchTerms forLastWeek() {
		return new LogSearchTerms(DateRange.LAST_7_DAYS);
	}

	public static LogSearchTerms forDevice(DeviceShim deviceShim) {
		LogSearchTerms terms = new LogSearchTerms(DateRange.LAST_7_DAYS);
		terms.deviceShim = deviceShim;
		terms.fixedDevice = true;
		return terms;
	}

	public static LogSearchTerms forVideoFile(String urn) {
		LogSearchTerms terms = new LogSearchTerms(DateRange.ANY_TIME);
		terms.videoFileUrn = urn;
		return terms;
	}

	public static LogSearchTerms forIncident(IncidentReference incidentReference) {
		LogSearchTerms terms = new LogSearchTerms(DateRange.ANY_TIME);
		terms.incidentReference = incidentReference;
		return terms;
	}

	public static LogSearchTerms forExport(Basestation exportBasestation, String exportSignature) {
		LogSearchTerms terms = new LogSearchTerms(DateRange.ANY_TIME);
		terms.exportBasestation = exportBasestation;
		terms.exportSignature = exportSignature;
		return terms;
	}

	/**
	 * The date range, video file URN, incident, export basestation and export signature are not
	 * touched here. The device is kept only when forDevice fixed it.
	 */
	public void clear() {
		startDate = null;
		endDate = null;
		if (!fixedDevice) {
			deviceShim = null;
		}
		eventype = null;
		auditableUserShim = null;
		signatureOrUserText = null;
		messageText = null;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		assert dateRange != null;
		this.dateRange = dateRange;
	}

	/**
	 * Returns the effective start of the search window. For the rolling ranges it counts
	 * dateRange.getDays() days back from the current time in the default time zone and locale,
	 * then applies DateUtil.startOfDay. For ANY_TIME and ON_SPECIFIED_DATES it returns the stored
	 * startDate, which may be null.
	 */
	public Date startDate() {
		switch (dateRange) {
			case LAST_7_DAYS, LAST_30_DAYS:
				return DateUtil.startOfDay(DateUtil.nDaysBefore(new Date(),
						dateRange.getDays(),
						TimeZone.getDefault(),
						Locale.getDefault()));
			case ANY_TIME, ON_SPECIFIED_DATES:
				return startDate;
			// Any other DateRange constant is rejected instead of being treated as an unbounded
			// search.
			default:
				throw new UnsupportedOperationException("DateRange: " + dateRange);
		}
	}

	/**
	 * Returns the stored value whatever the range, unlike startDate(), which computes rolling
	 * starts.
	 */
	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date date) {
		startDate = date;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date date) {
		endDate = date;
	}

	public boolean hasStartDate() {
		return startDate != null;
	}

	public boolean hasEndDate() {
		return endDate != null;
	}

	public DeviceShim getDevice() {
		return deviceShim;
	}

	public void setDevice(DeviceShim deviceShim) {
		this.deviceShim = deviceShim;
	}

	public boolean hasDevice() {
		return deviceShim != null;
	}

	public EventType getEventType() {
		return eventype;
	}

	public void setEventType(EventType eventType) {
		this.eventype = eventType;
	}

	public boolean hasEventType() {
		return eventype != null;
	}

	public AuditFilterUser getAuditableUserShim() {
		return auditableUserShim;
	}

	public void setAuditableUserShim(AuditFilterUser auditableUserShim) {
		this.auditableUserShim = auditableUserShim;
	}

	public boolean hasAuditableUserShim() {
		return auditableUserShim != null;
	}

	/**
	 * Empty text comes back as null, so a caller can take null to mean no filter.
	 */
	public String getSignatureOrUserText() {
		return StringUtil.isEmpty(signatureOrUserText) ? null : signatureOrUserText;
	}

	public void setSignatureOrUserText(String signatureOrUserText) {
		this.signatureOrUserText = signatureOrUserText;
	}

	public boolean hasSignatureOrUserText() {
		return !StringUtil.isEmpty(signatureOrUserText);
	}

	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	public boolean hasMessageText() {
		return !StringUtil.isEmpty(messageText);
	}

	/**
	 * Wraps the text in % wildcards for a SQL LIKE match, so "door" becomes "%door%". Null or
	 * empty text gives null.
	 */
	public String getMessageLikeText() {
		return StringUtil.isEmpty(messageText) ? null : "%" + messageText + "%";
	}

	public boolean hasVideoFileUrn() {
		return !StringUtil.isEmpty(videoFileUrn);
	}

	public String getVideoFileUrn() {
		return videoFileUrn;
	}

	public boolean hasIncidentReference() {
		return incidentReference != null;
	}

	public IncidentReference getIncidentReference() {
		return incidentReference;
	}

	public boolean hasExportSignature() {
		return !StringUtil.isEmpty(exportSignature);
	}

	public Basestation getExportBasestation() {
		return exportBasestation;
	}

	public String getExportSignature() {
		return exportSignature;
	}

	/**
	 * The fixed subjects are tested in a set order and the first match wins: device, video file,
	 * incident, export, then the general audit log.
	 */
	public String getFixSearchDescription() {
		if (isDeviceFixed())
			return "Device Log";
		if (isVideoFileFixed())
			return "Video File Log";
		if (isIncidentFixed())
			return "Incident Log";
		if (isExportFixed())
			return "Export Log";
		return "Audit Log";
	}

	public boolean isDeviceFixed() {
		return fixedDevice;
	}

	/**
	 * Tests only for null, unlike hasVideoFileUrn, so an empty URN still counts as fixed.
	 * isExportFixed and hasExportSignature differ in the same way.
	 */
	public boolean isVideoFileFixed() {
		return videoFileUrn != null;
	}

	public boolean isIncidentFixed() {
		return incidentReference != null;
	}

	public boolean isExportFixed() {
		return exportSignature != null;
	}
}
