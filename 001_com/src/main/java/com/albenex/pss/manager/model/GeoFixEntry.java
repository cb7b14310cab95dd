/*
 * Persists one timestamped location fix for a device, along with an optional operator, the source
 * that produced it and a soft-delete flag. Every public constructor ends in the six-argument one.
 * The NMEA-line and video-file forms only derive the timestamp, device and operator first, and
 * entries made through them start undeleted. updateFromEntry and matches let callers merge and
 * compare entries on fix, time and device (plus operator for matches), and listMatches applies
 * matches pairwise across two lists.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;

import java.util.Date;
import java.util.List;

import org.hibernate.annotations.JdbcType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;

@Entity
@Table(name = "geo_location_entry", indexes = { @Index(name = "geo_location_entry_device_time_stamp_idx", columnList = "device_id,timeStamp") })
public class GeoFixEntry extends SerializableReplicatableHibernateEntity {

	private static final long serialVersionUID = -3292990800792015408L;

	// Mapped through getSource with an integer JDBC type, so each constant is stored by its
	// ordinal; reordering or inserting constants changes how existing rows read back.
	public static enum GeoLocationSource {
		EMBEDDED,
		IMPORT,
		USER,
		MOBILE
	}

	private Device device;
	private Date timeStamp;
	private GeoFix fix;
	private PssUserOrGroup operator;
	private boolean deleted;
	private GeoLocationSource source;

	public GeoFixEntry(GeoLocationSource source, Device device, PssUserOrGroup operator, NMEAParsedLine line) {
		// The timestamp is DateUtil.plusMillis applied to the parsed line's time and its
		// dateTimeAdjustMs; the fix is taken from the line as is.
		this(source, device, operator, DateUtil.plusMillis(line.time, line.dateTimeAdjustMs), line.fix, false);
	}

	public GeoFixEntry(GeoLocationSource source, Device device, PssUserOrGroup operator, Date timeStamp, GeoFix fix) {
		this(source, device, operator, timeStamp, fix, false);
	}

	public GeoFixEntry(GeoLocationSource source, Device device, PssUserOrGroup operator, Date timeStamp, GeoFix fix, boolean deleted) {
		this.source = source;
		this.device = device;
		this.operator = operator;
		this.timeStamp = timeStamp;
		this.fix = fix;
		this.deleted = deleted;
	}

	public GeoFixEntry(GeoLocationSource source, VideoFile videoFile, GeoFix fix) {
		// Device, operator and timestamp all come from the video file, the timestamp being its
		// start time, so the fix is pinned to when recording began.
		this(source, videoFile.getDevice(), videoFile.getOperator(), videoFile.getStartTimeStamp(), fix);
	}

	protected GeoFixEntry() {
	}

	@Column(nullable = false)
	@JdbcType(IntegerJdbcType.class)
	public GeoLocationSource getSource() {
		return this.source;
	}

	public void setSource(GeoLocationSource source) {
		this.source = source;
	}

	@Transient
	public boolean isUserEntry() {
		return (getSource() == GeoLocationSource.USER);
	}

	@Embedded
	@Column(nullable = false)
	public GeoFix getFix() {
		return this.fix;
	}

	protected void setFix(GeoFix fix) {
		this.fix = fix;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = false)
	public Device getDevice() {
		return this.device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@Column(nullable = false)
	public Date getTimeStamp() {
		return this.timeStamp;
	}

	public void setTimeStamp(Date timeStamp) {
		this.timeStamp = timeStamp;
	}

	// Unlike device, the operator join column is nullable, so an entry may have no user or group;
	// toString prints a placeholder then.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "operator_id", nullable = true)
	public PssUserOrGroup getOperator() {
		return this.operator;
	}

	public void setOperator(PssUserOrGroup operator) {
		this.operator = operator;
	}

	@Column(nullable = false)
	public boolean isDeleted() {
		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	@Transient
	public GeoFixEntry updateFromEntry(GeoFixEntry src) {
		setDeleted(src.isDeleted());
		setDevice(src.getDevice());
		setFix(src.getFix());
		setTimeStamp(src.getTimeStamp());

		return this;
	}

	@Override
	public String toString() {
		// Each missing part becomes a fixed placeholder, the timestamp is rendered in UTC as
		// yyyyMMdd-HHmmss.SSS, and "[Deleted]" is appended only for soft-deleted entries.
		return String.format("%s @ %s [d=%s;o=%s]%s",
				(this.fix == null) ? "UnknownLoc" : "(" + this.fix + ")",
						(this.timeStamp == null) ? "UnknownTime" : DateUtil.utcDateFormat("yyyyMMdd-HHmmss.SSS").format(this.timeStamp),
								(this.device == null) ? "UnknownDevice" : this.device.getLogId(),
										(this.operator == null) ? "UnknownOperator" : this.operator.getUsername(),
												(this.deleted) ? "[Deleted]" : ""
				);
	}

	public boolean matches(GeoFixEntry other) {
		// Ignores deleted and source, so a deleted entry can match a live one; other must not be
		// null.
		return (ObjectUtil.areEqual(this.timeStamp, other.getTimeStamp())
				&& ObjectUtil.areEqual(this.fix, other.getFix())
				&& ObjectUtil.areEqual(this.device, other.getDevice())
				&& ObjectUtil.areEqual(this.operator, other.getOperator())
				);
	}

	public static boolean listMatches(List<GeoFixEntry> listA, List<GeoFixEntry> listB) {
		// The same reference, including both null, counts as a match; otherwise either list null
		// or differing sizes means no match.
		if (listA == listB) {
			return true;
		}
		else if (listA == null || listB == null || listA.size() != listB.size()) {
			return false;
		}

		// Walks indices from last to zero and is order-sensitive: [a, b] against [b, a] matches
		// only if a matches b and b matches a.
		for (int i = listA.size(); (--i) >= 0;) {
			if (!listA.get(i).matches(listB.get(i))) {
				return false;
			}
		}

		return true;
	}

}
