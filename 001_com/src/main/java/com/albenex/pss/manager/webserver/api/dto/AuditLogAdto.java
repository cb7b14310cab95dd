/*
 * Flattens an AuditEntry into plain strings and a timestamp for the API, localizing the event type
 * name and the message text to the given locale code. The constructor copies the common fields. It
 * then sorts the affected device into either a source field or a device field, and the affected
 * user into a group, operator or user field depending on the user kind and the event type. The old
 * affected user is split into group and user fields in the same way. The API key field is filled
 * only for impersonated users, and any field that does not apply to an entry stays null.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditUser;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class AuditLogAdto {

    // Common properties

    @Schema(description = "The machine from where the action was performed")
    public String client;

    @Schema(description = "The VideoManager instance where the event was audited")
    public String server;

    // Date and event type

    @Schema(description = "Creation timestamp. Number of milliseconds since Epoch",
        implementation = Long.class)
    public Date timeStamp;

    @Schema(description = "The event type")
    public String eventType;

    // User and message

    @Schema(description = "User responsible for creating the audit log")
    public String user;

    @Schema(description = "Message text")
    public String message;

    // Location

    @Schema(
        description = "Indicates the server, dock controller or Wifi network where a device was located when an event occurred")
    public String location;

    // Affected objects

    @Schema(description = "Urn of the affected video file")
    public String affectedVideoFileUrn;

    @Schema(description = "Basestation of affected export")
    public String affectedImportExportJobSignature;

    @Schema(description = "Affected source device")
    public String affectedSource;

    @Schema(description = "Affected device")
    public String affectedDevice;

    @Schema(description = "Signature of affected incident")
    public String affectedIncidentSignature;

    @Schema(description = "Signature of the affected report job")
    public String affectedReportJobSignature;

    @Schema(description = "Affected user")
    public String affectedUser;

    @Schema(description = "Affected group")
    public String affectedGroup;

    @Schema(description = "Affected operator")
    public String affectedOperator;

    @Schema(description = "Affected old user")
    public String oldAffectedUser;

    @Schema(description = "Affected old group")
    public String oldAffectedGroup;

    @Schema(description = "Affected API key")
    public String affectedAPIKey; // only set for impersonated users

    /**
     * Needs a non-null entry and entry.getUser(), which are dereferenced without checks;
     * localeCode selects the language of eventType and message.
     */
    public AuditLogAdto(AuditEntry entry, String localeCode) {
        this.client = entry.getClient();
        this.server = entry.getServer();

        this.timeStamp = entry.getTimestamp();
        this.eventType = entry.getEventTypeNameForLocale(localeCode);

        // The acting user is formatted with getFullUsername(false), the old affected user below
        // with getFullUsername(true), and the affected user with plain getUserName().
        this.user = entry.getUser().getFullUsername(false);
        this.message = entry.getTextForLocale(localeCode);

        // Location is optional: a null location stays null instead of turning into text.
        this.location = (entry.getLocation() == null) ? null : entry.getLocation().toString();

        // At most one of affectedSource and affectedDevice is set, chosen by isSource(); both stay
        // null when the entry has no affected device.
        if (entry.getAffectedDevice() != null) {
            if (entry.getAffectedDevice().isSource()) {
                this.affectedSource = entry.getAffectedDevice().getDisplayId();
            } else {
                this.affectedDevice = entry.getAffectedDevice().getDisplayId();
            }
        }

        // At most one of affectedGroup, affectedOperator and affectedUser is set. Groups are
        // checked first, so a group lands in affectedGroup even when the event type treats the
        // affected user as an operator.
        if (entry.getAffectedUser() != null) {
            if (entry.getAffectedUser().isGroup()) {
                this.affectedGroup = entry.getAffectedUser().getUserName();
            } else if (entry.getEventType().isAffectedUserActingAsOperator()) {
                this.affectedOperator = entry.getAffectedUser().getUserName();
            } else {
                this.affectedUser = entry.getAffectedUser().getUserName();
            }
        }

        // Same split for the previous affected user, but with no operator branch, so a non-group
        // always lands in oldAffectedUser.
        if (entry.getOldAffectedUser() != null) {
            if (entry.getOldAffectedUser().isGroup()) {
                this.oldAffectedGroup = entry.getOldAffectedUser().getFullUsername(true);
            } else {
                this.oldAffectedUser = entry.getOldAffectedUser().getFullUsername(true);
            }
        }

        // These signatures and the urn are copied unchanged from the entry.
        this.affectedImportExportJobSignature = entry.getAffectedImportExportJobSignature();
        this.affectedVideoFileUrn = entry.getAffectedVideoFileUrn();
        this.affectedReportJobSignature = entry.getAffectedReportJobSignature();
        this.affectedIncidentSignature = entry.getAffectedIncidentSignature();
        // Only an impersonated user yields an API key, taken from the acting user's domain user
        // name; every other user type gives null.
        this.affectedAPIKey =
                entry.getUser().getUserType() == AuditUser.UserType.IMPERSONATED_USER ? entry.getUser().getDomainUserName() : null;
    }
}
