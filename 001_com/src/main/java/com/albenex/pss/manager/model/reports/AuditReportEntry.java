/*
 * Flattens an AuditEntry into a serializable row for audit reports. It copies the id, time, event
 * type and upper-cased text, plus who acted, which user counts as device operator, and the
 * affected device and video file. The upper-cased text lets containsText match regardless of case.
 * toString lays the row out in fixed-width columns headed by the titles from getLogHeaders. The
 * period is transient, so it is dropped on serialization and has to be set again through
 * setPeriod.
 */
package com.albenex.pss.manager.model.reports;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.reports.devices.DevicePeriod;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class AuditReportEntry implements Serializable {
    private static final long serialVersionUID = 6183571343713410129L;
    private long id;
    private Date timestamp;
    private AuditEntry.EventType eventType;
    private String text;
    private AuditUser.UserType userType;
    private String username;
    private Long deviceOperatorId;
    private String deviceOperatorName;
    private String videoFileUrn;
    private String deviceLongId;
    private String deviceShortId;
    /**
     * The constructor never fills this; it stays null until setPeriod is called, and it is not
     * written when the object is serialized.
     */
    private transient DevicePeriod period;

    public AuditReportEntry(AuditEntry auditEntry) {
        this.id = auditEntry.getId();
        this.timestamp = auditEntry.getTimestamp();
        this.eventType = auditEntry.getEventType();
        // Upper-casing with Locale.ROOT keeps stored text the same whatever the default locale is,
        // and matches the same upper-casing done in containsText.
        this.text = auditEntry.getText() == null ? null : auditEntry.getText().toUpperCase(Locale.ROOT);
        if (auditEntry.getUser() != null) {
            this.userType = auditEntry.getUser().getUserType();
            // username only needed if user not acting as operator
            if (!auditEntry.getEventType().isUserActingAsOperator()) {
                this.username = auditEntry.getUser().getUserName();
            }
        }
        // The acting user takes precedence over the affected user, so when both would qualify only
        // the acting user becomes the operator. If neither qualifies, both operator fields stay
        // null.
        if (auditEntry.getUser() != null && auditEntry.getEventType().isUserActingAsOperator()) {
            setOperator(auditEntry.getUser());
        }
        else if (auditEntry.getAffectedUser() != null && auditEntry.getEventType().isAffectedUserActingAsOperator()) {
            setOperator(auditEntry.getAffectedUser());
        }
        this.videoFileUrn = auditEntry.getAffectedVideoFileUrn();
        if (auditEntry.getAffectedDevice() != null) {
            this.deviceShortId = auditEntry.getAffectedDevice().getShortId();
            this.deviceLongId = auditEntry.getAffectedDevice().getLongId();
        }
    }

    private void setOperator(AuditUser u) {
        this.deviceOperatorId = u.getId();
        this.deviceOperatorName = u.getUserName();
    }

    /**
     * Case-insensitive substring test, since both sides are upper-cased: searching "err" matches
     * stored text "SYSTEM ERROR".
     */
    public boolean containsText(String findText) {
        findText = findText.toUpperCase(Locale.ROOT);
        return this.text.contains(findText);
    }

    @Override
    public String toString() {
        String opString = deviceOperatorName == null ? "" : deviceOperatorName;
        String vidString = videoFileUrn == null ? "" : videoFileUrn;
        // A null operator or video becomes a blank column, while String.format prints a null
        // device id or username as null. Event type and text are cut to 22 and 100 characters to
        // fit their columns. A SYSTEM user prints as SYSTEM because its username may be absent.
        return String.format("%15s | %8s | %6s | %-23s | %-22s | %-100s | %-10s | %-15s | %-26s",
                deviceLongId, deviceShortId, id, timestamp, StringUtil.shorten(eventType, 22),
                StringUtil.shorten(text, 100), userType == AuditUser.UserType.SYSTEM ? "SYSTEM" : username,
                opString, vidString);
    }

    public static String getLogHeaders() {
        return String.format("%-17s | %8s | %6s | %-23s | %-22s | %-100s | %-10s | %-15s | %-26s",
                "Device long ID", "Device", "Entry", "Time", "Event type", "Event", "User", "Operator", "Video");
    }

    public long getId() {
        return id;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public AuditEntry.EventType getEventType() {
        return eventType;
    }

    public String getText() {
        return text;
    }

    public AuditUser.UserType getUserType() {
        return userType;
    }

    public String getUsername() {
        return username;
    }

    public Long getDeviceOperatorId() {
        return deviceOperatorId;
    }

    public String getDeviceOperatorName() {
        return deviceOperatorName;
    }

    public String getVideoFileUrn() {
        return videoFileUrn;
    }

    public String getDeviceLongId() {
        return deviceLongId;
    }

    public String getDeviceShortId() {
        return deviceShortId;
    }

    public DevicePeriod getPeriod() {
        return period;
    }

    public void setPeriod(DevicePeriod p) {
        this.period = p;
    }
}
