/*
 * Converts a user or group from the model into the API transfer object, and compares two such
 * objects. The constructor fills identity, state, lock and silo data and leaves every sharing list
 * empty. of() calls it, adds contact and analytics fields for users, and then adds roles, sharing
 * lists, wifi networks, groups and user-only settings only for the FULL view. match() compares the
 * editable fields of two instances, and checks the user-only fields only when both describe a
 * user.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.notification.NotificationLogic;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserStats;
import com.albenex.pss.manager.webserver.api.PssResource;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@XmlRootElement(name = "PssUserOrGroupAdto")
public class PssUserOrGroupAdto
{
    /**
     * A no-argument constructor for serialisation frameworks such as JAXB, which need one to
     * create an instance before setting fields.
     */
    protected PssUserOrGroupAdto() { }

    /**
     * The roles and wifiNetworks arguments are stored as given, and of() passes null for both.
     * Callers of this constructor alone therefore get null lists unless they supply them.
     */
    public PssUserOrGroupAdto(PssUserOrGroup.PssUserType type, Long id, String username, String displayName, PssUserOrGroup.PssUserState state,
            PssUserStats stats, boolean replicated, List<PssRoleSummaryAdto> roles, List<UserWifiNetworkAdto> wifiNetworks,
            boolean editable, String allowedActions, SiloAdto silo)
    {
        this.type = type;
        this.id = id;
        this.username = username;
        this.displayName = displayName;

        // Enabled is derived only from whether the state is ENABLED. Any other state gives the
        // same result as passing false.
        this.enabled = ObjectUtil.trueOrNull(state == PssUserOrGroup.PssUserState.ENABLED);
        this.replicated = ObjectUtil.trueOrNull(replicated);
        this.roles = roles;
        // The sharing and supervision lists always start unset here. Only the FULL branch of of()
        // fills them.
        this.autoShareWithUsers = null;
        this.usersWhoShareWithMe = null;
        this.createIncidentSharesFor = null;
        this.createVideoSharesFor = null;
        this.supervisedUsers = null;

        this.wifiNetworks = wifiNetworks;
        this.editable = ObjectUtil.trueOrNull(editable);
        this.allowedActions = allowedActions;
        this.silo = silo;

        // With null stats the lock fields stay unset. lockedUntil is copied only when the lock
        // flag is true, so an expired or absent lock never exposes a date.
        if (stats != null)
        {
            this.locked = ObjectUtil.trueOrNull(stats.isLocked());
            this.lockedUntil = ObjectUtil.isTrue(this.locked) ? stats.getLockedUntilDate() : null;
        }
    }

    /**
     * A convenience overload that passes no source groups.
     */
    public static PssUserOrGroupAdto of(PssUserOrGroup pssUserOrGroup, PssUserStats stats, boolean editable,
            PssResource.ResourceView view, String allowedActions, boolean includeWifiPassword)
    {
        return of(pssUserOrGroup, stats, editable, view, allowedActions, null, includeWifiPassword);
    }

    /**
     * A null view falls back to FULL, so callers that do not say which view they want get the most
     * detailed form. For example, of(user, stats, true, null, actions, false) returns roles,
     * sharing lists and settings.
     */
    public static PssUserOrGroupAdto of(PssUserOrGroup pssUserOrGroup, PssUserStats stats, boolean editable,
            PssResource.ResourceView view, String allowedActions, List<UserNameAdto> sourceGroups, boolean includeWifiPassword)
    {
        if (view == null) view = PssResource.ResourceView.FULL;

        PssUserOrGroupAdto adto = new PssUserOrGroupAdto(pssUserOrGroup.getType(), pssUserOrGroup.getId(), pssUserOrGroup.getUsername(),
                pssUserOrGroup.getDisplayName(), pssUserOrGroup.getState(), stats,
                pssUserOrGroup.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated), null, null,
                editable, allowedActions, SiloAdto.of(pssUserOrGroup.getSilo()));

        // Source groups are set for every view because they are passed in rather than read from
        // the model.
        adto.sourceGroups = sourceGroups;

        // Contact, RFID, authentication and analytics fields apply only to users. Groups leave
        // them unset whatever the view. The password starts null and is replaced only in the FULL
        // branch below.
        if (pssUserOrGroup.isUser())
        {
            adto.password = null;
            adto.mobile = pssUserOrGroup.getMobile();
            adto.email = pssUserOrGroup.getEmail();
            adto.rfidId = pssUserOrGroup.getRfidId();
            adto.authenticationId = pssUserOrGroup.getAuthenticationId();
            adto.userProperty = pssUserOrGroup.getUserProperty();
            adto.analyticsEnrolmentState = pssUserOrGroup.getAnalyticsEnrolmentState();
            // The tracking id is converted with toString, so the DTO carries text and not the
            // model's own type. A null id stays null.
            adto.analyticsTrackingId = pssUserOrGroup.getAnalyticsTrackingId() != null ?
                    pssUserOrGroup.getAnalyticsTrackingId().toString() : null;
        }

        // Only FULL adds anything here. Every other view keeps the summary produced above, with
        // roles and wifi networks still null.
        switch (view)
        {
            case FULL:
                adto.roles = PssRoleSummaryAdto.convert(pssUserOrGroup.roles());
                adto.autoShareWithUsers = UserNameAdto.convert(pssUserOrGroup.getAutoShareWithUsers());
                adto.createVideoSharesFor = UserNameAdto.convert(pssUserOrGroup.getCreateVideoSharesFor());
                adto.createIncidentSharesFor = UserNameAdto.convert(pssUserOrGroup.getCreateIncidentSharesFor());
                adto.usersWhoShareWithMe = UserNameAdto.convert(pssUserOrGroup.getUsersWhoAutoShareWithMe());
                adto.supervisedUsers = UserNameAdto.convert(pssUserOrGroup.getSupervisedUsers());
                // Wifi network passwords go out only when includeWifiPassword is true. That choice
                // is left to UserWifiNetworkAdto.convert2.
                adto.wifiNetworks = UserWifiNetworkAdto.convert2(pssUserOrGroup.getWifiNetworks(), includeWifiPassword);
                // Groups stay null when the model has none, rather than becoming an empty list.
                if (pssUserOrGroup.getUserGroups() != null)
                    adto.groups = pssUserOrGroup.getUserGroups().stream().map(ug -> UserNameAdto.convert(ug)).collect(Collectors.toList());


                if (pssUserOrGroup.isUser())
                {
                    adto.temporaryPassword = ObjectUtil.trueOrNull(pssUserOrGroup.isTemporaryPassword());
                    adto.mobileNotification = ObjectUtil.trueOrNull(pssUserOrGroup.isMobileNotification());
                    adto.emailNotification = ObjectUtil.trueOrNull(pssUserOrGroup.isEmailNotification());
                    adto.externalAppUsername = pssUserOrGroup.getExternalAppUsername();
                    // A non-empty external app password is never sent. It is replaced by the same
                    // placeholder used for the login password. An empty value is passed through
                    // unchanged, so the client can tell that none is set.
                    adto.externalAppPassword = StringUtil.isEmpty(pssUserOrGroup.getExternalAppPassword()) ? pssUserOrGroup.getExternalAppPassword() : "-(noChange)-";
                    // The real password is never returned. The fixed placeholder lets a client
                    // send the value back unchanged to mean that the password is not being
                    // changed.
                    adto.password = "-(noChange)-";
                    adto.mobileValidationRegex = NotificationLogic.getMobileValidationRegex();
                }
                break;
            default:
                break;
        }

        return adto;
    }

    /**
     * Returns true when the type, names, enabled flag, roles, sharing lists and silo agree. For
     * users it also requires the user-only fields to agree. Passing checkPassword=false leaves the
     * password out of the comparison, for example when one side holds the placeholder. The id,
     * lock state, wifi networks and groups are never compared.
     */
    public boolean match(PssUserOrGroupAdto other, boolean checkPassword)
    {
        // The enabled flags go through ObjectUtil.isTrue on both sides instead of a direct Boolean
        // comparison.
        boolean matches = this.type == other.type && this.username.equals(other.username) && this.displayName.equals(other.displayName)
                && (ObjectUtil.isTrue(this.enabled) == ObjectUtil.isTrue(other.enabled)) && this.roles.equals(other.roles)
                && this.autoShareWithUsers.equals(other.autoShareWithUsers) && this.usersWhoShareWithMe.equals(other.usersWhoShareWithMe)
                && ObjectUtil.areEqual(this.createVideoSharesFor, other.createVideoSharesFor)
                && ObjectUtil.areEqual(this.createIncidentSharesFor, other.createIncidentSharesFor)
                && this.supervisedUsers.equals(other.supervisedUsers) && ObjectUtil.areEqual(this.silo, other.silo);

        // The user-only fields are checked only when this instance is a user, and the types must
        // already be equal for matches to be true.
        if (this.type == PssUserOrGroup.PssUserType.USER)
        {
            matches = matches && (!checkPassword || StringUtil.areEqual(this.password, other.password))
                    && (ObjectUtil.isTrue(this.temporaryPassword) == ObjectUtil.isTrue(other.temporaryPassword))
                    && this.rfidId.equals(other.rfidId) && StringUtil.areEqual(this.externalAppUsername, other.externalAppUsername)
                    && StringUtil.areEqual(this.externalAppPassword, other.externalAppPassword)
                    && StringUtil.areEqual(this.email, other.email) && StringUtil.areEqual(this.mobile, other.mobile)
                    && ObjectUtil.isTrue(this.emailNotification) == ObjectUtil.isTrue(other.emailNotification)
                    && ObjectUtil.isTrue(this.mobileNotification) == ObjectUtil.isTrue(other.mobileNotification)
                    && StringUtil.areEqual(this.authenticationId, other.authenticationId)
                    && StringUtil.areEqual(this.userProperty, other.userProperty)
                    && this.analyticsEnrolmentState == other.analyticsEnrolmentState;
        }

        return matches;
    }

    @Override
    public String toString()
    {
        // Shows only the type, username and display name, so passwords and contact details are
        // left out of logs.
        return StringUtil.f("PssUserorGroupAdto{ %s: %s, '%s' }", type, username, displayName);
    }

    @Schema(description = "User or Group")
    public PssUserOrGroup.PssUserType type;

    @Schema(description = "Unique identifier")
    public Long id;

    @Schema(description = "Username or group name")
    public String username;

    /**
     * Holds the placeholder in outgoing FULL user views and is null otherwise.
     */
    @Schema(description = "Password")
    public String password;

    @Schema(description = "Require the user to change password")
    public Boolean temporaryPassword;

    @Schema(description = "Display name")
    public String displayName;

    @Schema(description = "Is user or group enabled")
    public Boolean enabled;

    @Schema(description = "Is user or group locked")
    public Boolean locked;

    /**
     * Never set by of(). It is read from client requests.
     */
    @Schema(description = "Sent by client to unlock user or group")
    public Boolean unlock;

    /**
     * Filled only when locked is true.
     */
    @Schema(description = "Date until user or group is locked")
    public Date lockedUntil;

    @Schema(description = "Is user or group replicated from another")
    public Boolean replicated;

    @Schema(description = "Assigned RFID")
    public String rfidId;


    @ArraySchema(schema = @Schema(implementation = PssRoleSummaryAdto.class, description = "Roles which the user or group have"))
    public List<PssRoleSummaryAdto> roles;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Auto share videos with these users"))
    public List<UserNameAdto> autoShareWithUsers;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Create video shares for"))
    public List<UserNameAdto> createVideoSharesFor;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Create incident shares for"))
    public List<UserNameAdto> createIncidentSharesFor;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users who share with me"))
    public List<UserNameAdto> usersWhoShareWithMe;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Users who are supervised by this user"))
    public List<UserNameAdto> supervisedUsers;

    @ArraySchema(schema = @Schema(implementation = UserWifiNetworkAdto.class, description = "List of wifi networks the user has access to"))
    public List<UserWifiNetworkAdto> wifiNetworks;

    /**
     * Passed through as given and hidden from the API schema.
     */
    @Hidden
    public String allowedActions;

    /**
     * Set only for users in the FULL view.
     */
    public String externalAppUsername;

    /**
     * Holds the placeholder in place of any non-empty stored value.
     */
    public String externalAppPassword;


    @Schema(implementation = SiloAdto.class, description = "Silo this user or group belongs to")
    public SiloAdto silo;

    @Schema(description = "Mobile number")
    public String mobile;

    @Schema(description = "Email address")
    public String email;

    @Schema(description = "Receives email notifications")
    public Boolean emailNotification;

    @Schema(description = "Receives SMS notifications")
    public Boolean mobileNotification;

    /**
     * Taken from NotificationLogic and set only for users in the FULL view, so a client can check
     * mobile numbers against the server's rule.
     */
    @Schema(description = "validation regex for mobile number")
    public String mobileValidationRegex;

    @ArraySchema(schema = @Schema(implementation = UserNameAdto.class, description = "Groups this user belongs to"))
    public List<UserNameAdto> groups;

    /**
     * Computed by the caller for the logged-in user and passed in. It is not taken from the model.
     */
    @Schema(description = "Read-only property to indicate whether logged in user has permission to edit this user", accessMode = Schema.AccessMode.READ_ONLY)
    public Boolean editable;

    @ArraySchema(schema = @Schema(description = "In PermissionsReport, the groups that caused this group to be attached to the user."))
    public List<UserNameAdto> sourceGroups;

    @Schema(description = "OAuth2 authentication ID")
    public String authenticationId;

    @Schema(description = "Used for generating per-user specific paths and filenames in auto-file exports")
    public String userProperty;

    @Schema(description = "Analytics enrolment state")
    public AnalyticsEnrolmentState analyticsEnrolmentState;

    /**
     * Hidden from the schema and never filled by of().
     */
    @Hidden
    public String analyticsUserAgreement;

    /**
     * The model's tracking id as text. It is set only for users.
     */
    @Hidden
    public String analyticsTrackingId;
}
