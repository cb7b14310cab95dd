/*
 * Persists a user account or a user group as one JPA entity in the pss_user table, with the type
 * field telling them apart. The constructors, updateUsername and update each store the username
 * together with a Locale.ROOT lowercase copy, which the table keeps unique, and a name-based UUID
 * computed from that copy. Password changes go through setPassword, which keeps a bounded hash
 * history, while update applies sparse edits in which null means leave unchanged; updateState and
 * updateType also adjust history and user-only fields when state or type crosses a boundary. The
 * links to other accounts, roles, messages and networks are lazy collections, so the copy
 * constructor and getChanges read them only when Hibernate reports them initialized. getChanges
 * compares an old instance with an edited one and writes a JSON summary in which several fields
 * appear only as a true flag.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.hibernate.StringArrayUserType;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.logic.audit.AuditField;
import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.metadata.JsonRedact;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.DashboardMessage;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;
import com.google.gson.stream.JsonWriter;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * The unique constraint on usernameLower means two accounts whose usernames differ only in letter
 * case cannot both be stored; the uuid index backs lookups by the name-derived UUID.
 */
@Entity
@Table(name = "pss_user", uniqueConstraints = @UniqueConstraint(columnNames = "usernameLower"), indexes = {
        @Index(name = "pss_user_uuid_idx", columnList = "uuid") })
public class PssUserOrGroup extends SerializableReplicatableHibernateEntity implements Comparable<PssUserOrGroup> {

    // Users and groups share this class and table; isUser, isGroup, the audit event helpers,
    // updateState and updateType all branch on this value.
    public enum PssUserType {USER, GROUP};
    
    public enum SortBy {USERNAME, FIRST_NAME, LAST_NAME, STATE}

    // Each flag is a distinct bit, so several can be combined in the byte field originFlags; for
    // example replicated plus auto_provisioned is 1 | 16 = 17. Every value is below 128 and fits
    // the positive range of a signed byte.
    public enum OriginFlag {
        replicated(1),

        // SSO auto provisioned user / group
        auto_provisioned(16),

        // an inactivated user was resurrected!
        auto_resurrected_by_sso(32),

        // a disabled user was reenabled!
        auto_reenabled_by_sso(64),

        ;

        public final int value;

        OriginFlag(int value) {
            this.value = value;
        }
    }

    // updateState and setDeleted move between these states and stamp lastStateChangeDate;
    // isTrackableWithAnalytics accepts only ENABLED.
    public enum PssUserState {
        ENABLED,
        DISABLED,
        DELETED
    }

    private static final Log LOG = Log.makeLog();

    // Used both as the rfid_id column length and as the limit handed to StringUtil.truncate in
    // splitRfidIds, so parsed entries match the column.
    public static final int MAX_RFID_LEN = 400;

    public static final int REPLICATION_NO_GROUPS_VERSION = 2;

    public static final int REPLICATION_COMPAT_VERSION = 3;

    private static final long serialVersionUID = 1L;

    // Upper bound on the number of hashes setPassword keeps; once an eleventh would be added, the
    // oldest is dropped.
    public static final int PASSWORD_HISTORY_MAX_LENGTH = 10;

    public static final String DEFAULT_OPERATOR_NAME = "Default Operator";

    public static final String DEFAULT_VEHICLE_OPERATOR_NAME = "Vehicle Operator";

    public static final int MIN_LEN_USERNAME = 1;

    // Holds lowercase forms only, so isReservedUsername lowercases its input the same way before
    // the lookup.
    private static final Set<String> USERNAME_BLACKLIST;

    public static final String USERNAME_UNKNOWN = "unknown";
    static {
        // Built from getLowerUserName so the reserved name matches in any letter case; Set.of
        // yields an immutable set.
        USERNAME_BLACKLIST = Set.of(getLowerUserName(USERNAME_UNKNOWN));
    }

    private PssUserType type;

    @AuditIdentifier
    private String username;

    // Lowercase copy of username kept in step by the constructors, updateUsername and update; the
    // unique constraint and compareTo both rely on it.
    private String usernameLower;

    // Derived from usernameLower by calculateUuidForUsernameLower whenever the username is set
    // through those paths, so names differing only in case map to the same UUID.
    private UUID uuid;

    private String displayName;

    private PssUserState state = PssUserState.ENABLED;

    // Starts non-null, and setRfidIds turns null into an empty set, so getRfidId and setRfidId use
    // it without null checks.
    private Set<String> rfidIds = new HashSet<>(2);

    // Left null by the no-argument constructor, and by the copy constructor when the source roles
    // are not loaded; the public constructor sets an empty set.
    private Set<PssRole> roles;

    private Date creationDate;

    private Date lastStateChangeDate;

    private String email;

    private String mobile;

    private String authenticationId;

    private String userProperty;

    @JsonRedact
    private String passwordHash;

    // Ordered oldest first: setPassword appends at the end and trims from the front.
    @JsonRedact
    private String[] passwordHistory;

    private Date lastPasswordChangeDate;

    private boolean temporaryPassword;

    // Bit set of OriginFlag values, changed through addOriginFlag, removeOriginFlag and the plain
    // setter.
    private byte originFlags;

    @AuditField(limited=true)
    private Set<PssUserOrGroup> autoShareWithUsers = new HashSet<>();

    // Inverse of autoShareWithUsers; its getter is mapped with mappedBy, so JPA writes the link
    // only from the owning set on the other account.
    @AuditField(limited=true)
    private Set<PssUserOrGroup> usersWhoAutoShareWithMe = new HashSet<>();

    @AuditField(limited=true)
    private Set<PssUserOrGroup> supervisedUsers = new HashSet<>();

    @AuditField(limited=true)
    private Set<PssUserOrGroup> userGroups = new HashSet<>();

    @AuditField(limited=true)
    private Set<PssUserOrGroup> createVideoSharesFor = new HashSet<>();

    @AuditField(limited=true)
    private Set<PssUserOrGroup> createIncidentSharesFor = new HashSet<>();

    @AuditField(ignore=true)
    private Set<DashboardMessage> hiddenDashboardMessages = new HashSet<>();

    @AuditField(ignore=true)
    private List<WifiNetworkWithStaticIp> wifiNetworks = new ArrayList<>();

    private String externalAppUsername;

    private String externalAppPassword;

    private Silo silo;

    private boolean emailNotification = false;

    private boolean mobileNotification = false;

    private String twoFactorAuthenticationKey;

    private UUID analyticsTrackingId;

    private AnalyticsEnrolmentState analyticsEnrolmentState;

    @AuditField(ignore=true)
    private PssUserStats stats;

    // The transient keyword and the @Transient accessors keep this out of both Java serialization
    // and the database; it lives only on the in-memory instance.
    private transient boolean unlockAccountFlag;

    // Locale.ROOT keeps the result independent of the JVM default locale, so under a Turkish
    // locale "ID" still lowers to "id" and not a dotless form. Null passes through as null.
    public static String getLowerUserName(String user) {
        if (user == null)
            return null;
        return user.toLowerCase(Locale.ROOT);
    }

    // A null entity, or one whose username is null, yields null.
    public static String getLowerUserName(PssUserOrGroup user) {
        if (user == null)
            return null;
        return getLowerUserName(user.getUsername());
    }

    // Used by JPA and by dummy; every field keeps its declared initializer, so roles stays null
    // and state is ENABLED.
    protected PssUserOrGroup() {
    }

    // Null on either side counts as not supervised; otherwise the answer comes from
    // PssLoggedInUser.supervises.
    public static boolean supervisedBy(PssUserOrGroup user, PssLoggedInUser supervisor) {
        if (user == null || supervisor == null)
            return false;
        return supervisor.supervises(user);
    }

    // Copies scalar account data but recomputes usernameLower and uuid from the source username
    // instead of copying them. The relation sets (autoShareWithUsers, userGroups, supervisedUsers
    // and the share sets) are not copied, and neither are silo, originFlags, stats or the
    // analytics fields, so these keep this class's initializers or defaults.
    public PssUserOrGroup(PssUserOrGroup copy) {
        type = copy.type;
        username = copy.username;
        usernameLower = getLowerUserName(copy.username);
        uuid = calculateUuidForUsernameLower(usernameLower);
        passwordHash = copy.passwordHash;
        displayName = copy.displayName;
        creationDate = copy.creationDate;
        state = copy.state;
        rfidIds = new HashSet<>(copy.rfidIds);
        lastStateChangeDate = copy.lastStateChangeDate;
        if (copy.getPasswordHistory() != null) {
            // A new array is filled element by element, so later edits to either account's history
            // array do not show in the other.
            passwordHistory = new String[copy.getPasswordHistory().length];
            System.arraycopy(copy.getPasswordHistory(), 0, passwordHistory, 0, copy.getPasswordHistory().length);
        }
        temporaryPassword = copy.temporaryPassword;
        lastPasswordChangeDate = copy.lastPasswordChangeDate;
        email = copy.email;
        mobile = copy.mobile;
        emailNotification = copy.emailNotification;
        mobileNotification = copy.mobileNotification;
        twoFactorAuthenticationKey = copy.twoFactorAuthenticationKey;
        authenticationId = copy.authenticationId;
        userProperty = copy.userProperty;

        // A fresh empty set, not the source's hidden messages, so the copy starts with none
        // hidden.
        hiddenDashboardMessages = new HashSet<>();
        // Hibernate.isInitialized avoids loading a lazy collection here, which could fail outside
        // an open session; when the source roles are not loaded, roles stays null in the copy.
        if (copy.getRoles() != null && Hibernate.isInitialized(copy.getRoles())) {
            roles = new HashSet<>(copy.getRoles());
        }

        // Same guard for the lazy Wi-Fi list; when the guard skips it, the copy keeps its empty
        // ArrayList initializer.
        if (copy.getWifiNetworks() != null && Hibernate.isInitialized(copy.getWifiNetworks())) {
            wifiNetworks = new ArrayList<>(copy.getWifiNetworks());
        }
    }

    public PssUserOrGroup(PssUserType type, Credentials credentials, String displayName) {
        this.type = type;
        // With null credentials the username becomes the empty string, and usernameLower and uuid
        // follow from it.
        this.username = credentials == null ? "" : credentials.getUsername();
        usernameLower = getLowerUserName(username);
        uuid = calculateUuidForUsernameLower(usernameLower);

        this.displayName = StringUtil.defaultIfEmpty(displayName, "");

        creationDate = new Date();
        state = PssUserState.ENABLED;
        lastStateChangeDate = null;
        roles = new HashSet<>();
        if (credentials != null && credentials.getPassword() != null) {
            // setPassword records the hash in history and stamps lastPasswordChangeDate, but both
            // are overwritten just below: history is reset to null and the change date is set to
            // the creation date, so a new account starts with no history entries.
            this.setPassword(PasswordStorage.createPasswordHash(credentials), true);
        } else {
            // passwordHash is still null at this point, so the empty string differs from it, and
            // setPassword stores it and stamps the date without touching history.
            this.setPassword("", false);
        }

        passwordHistory = null;
        temporaryPassword = false;
        lastPasswordChangeDate = this.getCreationDate();

        hiddenDashboardMessages = new HashSet<>();

        email = null;
        mobile = null;
        emailNotification = false;
        mobileNotification = false;

        // An empty key makes hasTwoFactorAuthenticationKey return false for a new account.
        twoFactorAuthenticationKey = "";

        authenticationId = null;

        userProperty = null;

        analyticsEnrolmentState = AnalyticsEnrolmentState.NotSpecified;
        // A random id for each new account, unrelated to the name-derived uuid.
        analyticsTrackingId = UUID.randomUUID();
    }

    public static PssUserOrGroup user(Credentials credentials, String displayName) {
        return new PssUserOrGroup(PssUserType.USER, credentials, displayName);
    }

    public static PssUserOrGroup group(String groupName, String displayName) {
        // The group name goes through Credentials.forAppUser, so whether the constructor hashes a
        // password depends on what those credentials carry.
        return new PssUserOrGroup(PssUserType.GROUP, Credentials.forAppUser(groupName), displayName);
    }

    public static PssUserOrGroup dummy(long id) {
        return dummy(id, PssUserType.USER);
    }

    // user or group
    public static PssUserOrGroup dummy(long id, PssUserType type) {
        // Builds a bare placeholder with only an id and a type; every other field keeps its
        // initializer, so username, usernameLower, uuid and roles are null.
        PssUserOrGroup result = new PssUserOrGroup();
        result.setId(id);
        result.setType(type);
        return result;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getUsername() {
        return username;
    }

    // Sets only username and leaves usernameLower and uuid as they were; updateUsername is the
    // path that keeps all three in step.
    protected void setUsername(String username) {
        this.username = username;
    }

    @Transient
    public void updateUsername(String newUserName) {
        // Logs only when isTransient() is false and the lowercase form changes, so a case-only
        // rename such as "Alice" to "alice" is not logged.
        if (!this.isTransient() && !StringUtil.areEqual(usernameLower, getLowerUserName(newUserName))) {
            LOG.info("Warning changing username %s -> %s", username, newUserName);
        }
        // The three identity fields are reassigned together; a null name makes usernameLower and
        // uuid null too.
        this.username = newUserName;
        this.usernameLower = getLowerUserName(newUserName);
        this.uuid = calculateUuidForUsernameLower(usernameLower);
    }

    // Limited to 255 characters while username itself is mapped as a CLOB; the unique constraint
    // covers this lowercase copy.
    @NotNull
    @Column(length = 255)
    protected String getUsernameLower() {
        return usernameLower;
    }

    protected void setUsernameLower(String usernameLower) {
        this.usernameLower = usernameLower;
    }

    @Type(UuidUserType.class)
    @NotNull
    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID calculateUuidForUsernameLower(String usernameLower) {
        // nameUUIDFromBytes builds a version 3, MD5-based UUID from the UTF-8 bytes, so the same
        // lowercase name always yields the same UUID on any machine. Null input gives null.
        return usernameLower == null ? null : UUID.nameUUIDFromBytes(usernameLower.getBytes(StandardCharsets.UTF_8));
    }

    @JdbcTypeCode(Types.CLOB)
    public String getPasswordHash() {
        return passwordHash;
    }

    protected void setPasswordHash(String hash) {
        passwordHash = hash;
    }

    @Transient
    public String getPssOnvifAuth() {
        // Derived from passwordHash on every call through PasswordStorage.parseOnvifPssAuth;
        // nothing is stored.
        return PasswordStorage.parseOnvifPssAuth(getPasswordHash());
    }

    @Type(StringArrayUserType.class)
    public String[] getPasswordHistory() {
        return passwordHistory;
    }

    public void setPasswordHistory(String[] passwordHistory) {
        this.passwordHistory = passwordHistory;
    }

    @Transient
    public Collection<String> getRecentPasswordHashes(int maxHashes) {
        // Returns the newest maxHashes entries in oldest-first order; with no history an empty
        // list comes back.
        if (passwordHistory == null)
            return CollectionUtil.list();
        List<String> hashes = Arrays.asList(passwordHistory);
        // With ten stored hashes and maxHashes 3, subList(7, 10) keeps the last three. The list is
        // a view over the stored array from Arrays.asList, not a copy.
        if (hashes.size() > maxHashes) {
            hashes = hashes.subList(hashes.size() - maxHashes, hashes.size());
        }
        return hashes;
    }

    @Temporal(TemporalType.TIMESTAMP)
    public Date getLastPasswordChangeDate() {
        return lastPasswordChangeDate;
    }

    public void setLastPasswordChangeDate(Date lastPasswordChangeDate) {
        this.lastPasswordChangeDate = lastPasswordChangeDate;
    }

    public boolean isTemporaryPassword() {
        return temporaryPassword;
    }

    public void setTemporaryPassword(boolean temporaryPassword) {
        this.temporaryPassword = temporaryPassword;
    }

    @JdbcTypeCode(Types.CLOB)
    @NotNull
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @NotNull
    public PssUserState getState() {
        return state;
    }

    protected void setState(PssUserState state) {
        this.state = state;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pss_user_roles", 
        joinColumns = @JoinColumn(name = "pss_user_id", nullable = false), 
        inverseJoinColumns = @JoinColumn(name = "pss_role_id", nullable = false))
    public Set<PssRole> getRoles() {
        return roles;
    }

    protected void setRoles(Set<PssRole> roles) {
        this.roles = roles;
    }

    public Set<PssRole> roles() {
        // Read-only view over roles: changes made through addRole or removeRole show up in it, but
        // callers cannot modify it.
        return Collections.unmodifiableSet(roles);
    }

    // Owning side of the auto-share link: rows in user_auto_share_user are written from this set,
    // and usersWhoAutoShareWithMe reads the same rows from the other direction.
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_auto_share_user", 
        inverseJoinColumns = @JoinColumn(name = "share_with_user_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getAutoShareWithUsers() {
        return autoShareWithUsers;
    }

    public void setAutoShareWithUsers(Set<PssUserOrGroup> autoShareUsers) {
        this.autoShareWithUsers = autoShareUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY, mappedBy = "autoShareWithUsers")
    public Set<PssUserOrGroup> getUsersWhoAutoShareWithMe() {
        return usersWhoAutoShareWithMe;
    }

    public void setUsersWhoAutoShareWithMe(Set<PssUserOrGroup> usersWhoAutoShareWithMe) {
        this.usersWhoAutoShareWithMe = usersWhoAutoShareWithMe;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_create_video_shares_for", 
        inverseJoinColumns = @JoinColumn(name = "share_with_user_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getCreateVideoSharesFor() {
        return createVideoSharesFor;
    }

    public void setCreateVideoSharesFor(Set<PssUserOrGroup> users) {
        this.createVideoSharesFor = users;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_create_incident_shares_for", 
        inverseJoinColumns = @JoinColumn(name = "share_with_user_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getCreateIncidentSharesFor() {
        return createIncidentSharesFor;
    }

    public void setCreateIncidentSharesFor(Set<PssUserOrGroup> users) {
        this.createIncidentSharesFor = users;
    }


    // Owning side of the supervision link; each row in user_supervised_user pairs this account's
    // user_id with a supervised_user_id.
    @ManyToMany(targetEntity = PssUserOrGroup.class, fetch = FetchType.LAZY)
    @JoinTable(name = "user_supervised_user", 
        inverseJoinColumns = @JoinColumn(name = "supervised_user_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getSupervisedUsers() {
        return supervisedUsers;
    }

    public void setSupervisedUsers(Set<PssUserOrGroup> supervisedUsers) {
        this.supervisedUsers = supervisedUsers;
    }

    @NotNull
    public Date getCreationDate() {
        return creationDate;
    }

    protected void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public Date getLastStateChangeDate() {
        return lastStateChangeDate;
    }

    protected void setLastStateChangeDate(Date date) {
        this.lastStateChangeDate = date;
    }

    // Loaded eagerly, unlike the other collections, so getRfidId can be read without a lazy load;
    // each entry is its own indexed row, and the column rejects nulls.
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "pss_user_rfid_id", joinColumns = @JoinColumn(name = "pss_user_id"), indexes = @Index(name = "idx_pss_user_rfid_id", columnList = "rfid_id"))
    @Column(name = "rfid_id", length = MAX_RFID_LEN, nullable = false)
    @NotNull
    public Set<String> getRfidIds() {
        return rfidIds;
    }

    public void setRfidIds(Set<String> rfidIds) {
        this.rfidIds = rfidIds != null ? rfidIds : new HashSet<>();
    }

    @Transient
    public String getRfidId() {
        // Presents the set as one comma-separated string in sorted order; for example {"B7", "A1"}
        // becomes "A1,B7".
        return joinRfidIds(rfidIds);
    }

    @Transient
    public void setRfidId(String rfidId) {
        // Clears and refills the existing set rather than replacing it, so the same collection
        // instance is kept. A null or blank input leaves the set empty.
        getRfidIds().clear();
        getRfidIds().addAll(splitRfidIds(rfidId));
    }

    public static String joinRfidIds(Collection<String> rfidIds) {
        if (rfidIds == null)
            return "";
        // Sorting makes the joined text independent of HashSet iteration order, so equal sets join
        // to the same string. Null gives the empty string.
        return rfidIds.stream().sorted().collect(Collectors.joining(","));
    }

    public static Set<String> splitRfidIds(String rfidId) {
        if (rfidId == null)
            return new HashSet<>();
        // Each comma-separated part is trimmed, empty parts are dropped and the rest go through
        // StringUtil.truncate with MAX_RFID_LEN; for example " A1, ,B7 " yields {"A1", "B7"}.
        // Duplicates collapse because the result is a set.
        return Arrays.stream(rfidId.split(",")).map(String::trim)
                .filter(s -> !StringUtil.isEmpty(s)).map(s -> StringUtil.truncate(s, MAX_RFID_LEN))
                .collect(Collectors.toSet());
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "pss_user_hidden_messages", 
        inverseJoinColumns = @JoinColumn(name = "message_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<DashboardMessage> getHiddenDashboardMessages() {
        return hiddenDashboardMessages;
    }

    protected void setHiddenDashboardMessages(Set<DashboardMessage> dashboardMessages) {
        this.hiddenDashboardMessages = dashboardMessages;
    }

    // @OrderColumn stores each entry's position in idx, so the list keeps its order across
    // reloads.
    @ElementCollection
    @JoinTable(name = "pss_user_wifi_networks", joinColumns = @JoinColumn(name = "pss_user_id", nullable=false))
    @OrderColumn(name = "idx", nullable=false)
    public List<WifiNetworkWithStaticIp> getWifiNetworks() {
        return wifiNetworks;
    }

    public void setWifiNetworks(List<WifiNetworkWithStaticIp> networkList) {
        this.wifiNetworks = networkList;
    }

    public byte getOriginFlags() {
        return originFlags;
    }

    public void setOriginFlags(byte originFlags) {
        this.originFlags = originFlags;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getExternalAppUsername() {
        return externalAppUsername;
    }

    public void setExternalAppUsername(String externalAppUsername) {
        this.externalAppUsername = externalAppUsername;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getExternalAppPassword() {
        return externalAppPassword;
    }

    public void setExternalAppPassword(String externalAppPassword) {
        this.externalAppPassword = externalAppPassword;
    }

    // Lazy many-to-one through silo_id; update overwrites this reference on every call, so passing
    // null there clears it.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "silo_id")
    public Silo getSilo() {
        return silo;
    }
    public void setSilo(Silo silo) {
        this.silo = silo;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    // Capped at 254 characters by the column definition, unlike the CLOB-mapped contact fields.
    @Column(length=254)
    public String getAuthenticationId() {
        return authenticationId;
    }

    public void setAuthenticationId(String authenticationId) {
        this.authenticationId = authenticationId;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getUserProperty() {
        return userProperty;
    }

    public void setUserProperty(String userProperty) {
        this.userProperty = userProperty;
    }

    public boolean isEmailNotification() {
        return emailNotification;
    }

    public void setEmailNotification(boolean emailNotification) {
        this.emailNotification = emailNotification;
    }

    public boolean isMobileNotification() {
        return mobileNotification;
    }

    public void setMobileNotification(boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    @JdbcTypeCode(Types.CLOB)
    public String getTwoFactorAuthenticationKey() {
        return twoFactorAuthenticationKey;
    }

    public void setTwoFactorAuthenticationKey(String authKey) {
        this.twoFactorAuthenticationKey = authKey;
    }

    @Transient
    public boolean hasTwoFactorAuthenticationKey() {
        // Null and empty both count as no key.
        return !StringUtil.isEmpty(this.twoFactorAuthenticationKey);
    }

    // Transient methods.
    @Transient
    public void setPassword(String hash, boolean addPasswordHashToHistory) {
        // Nothing changes when the hash equals the current one, so setting the same password again
        // leaves history and the change date alone. hash must not be null, since equals is called
        // on it.
        if (!hash.equals(passwordHash)) {
            if (addPasswordHashToHistory) {
                // The history is rebuilt as a new array: the new hash is appended and, if that
                // makes eleven entries, index 0 (the oldest) is removed.
                List<String> history = CollectionUtil.list(getPasswordHistory() != null ? getPasswordHistory() : new String[0]);
                history.add(hash);
                if (history.size() > PASSWORD_HISTORY_MAX_LENGTH) {
                    history.remove(0);
                }
                setPasswordHistory(history.toArray(new String[history.size()]));
            }
            // Stamped whenever the hash actually changes, whether or not it went into history.
            setLastPasswordChangeDate(new Date());
            setPasswordHash(hash);
        }
    }

    @Transient
    public void reinstate() {
        // Only the state, an empty role set and the current silo are passed, so update re-enables
        // the account, removes every role and keeps the silo; every null argument leaves its field
        // unchanged.
        update(null, null, false, null, PssUserState.ENABLED, null, new HashSet<PssRole>(), null, null, null, getSilo(), null, null, null, null, null);
        // Runs after update, so it overrides the empty array that updateState sets when a user
        // leaves DELETED; the history ends up null.
        setPasswordHistory(null);
    }

    @Transient
    public void updateState(PssUserState newState) {
        // A null state is ignored, and setting the current state again keeps lastStateChangeDate
        // as it was.
        if (newState == null) {
            return;
        }
        if (state != newState) {
            // Reads as (current is DELETED) != (new is DELETED), so it is true only when a user
            // enters or leaves DELETED; ENABLED to DISABLED keeps the history, and groups never
            // have it cleared here.
            if (this.isUser() && this.getState() == PssUserState.DELETED != (newState == PssUserState.DELETED)) {
                // user is switching to/from the deleted state, clear the password history.
                this.passwordHistory = new String[0];
            }
            this.lastStateChangeDate = new Date();
            this.state = newState;
        }
    }

    @Transient
    public void update(String newUserName, String newPasswordHash, boolean addPasswordHashToHistory, String newDisplayName,
            PssUserState newState, String newRfidId, Collection<PssRole> newRoles, Boolean isTemporaryPassword, String email, String mobile, Silo newSilo, Boolean emailNotification,
            Boolean mobileNotification, String twoFactorAuthenticationKey, String authenticationId, String userProperty) {

        // Each non-null argument goes to its matching setter and null means leave unchanged, for
        // every field but the silo. A differing username goes through updateUsername so
        // usernameLower and uuid follow it.
        if (newUserName != null && !StringUtil.areEqual(newUserName, username)) {
            updateUsername(newUserName);
        }
        if (newPasswordHash != null) {
            setPassword(newPasswordHash, addPasswordHashToHistory);
        }
        if (newDisplayName != null) {
            setDisplayName(newDisplayName);
        }
        if (newRfidId != null) {
            setRfidId(newRfidId);
        }
        if (newState != null) {
            updateState(newState);
        }
        if (newRoles != null) {
            // updateRoles empties roles before adding the new ones, so an empty collection removes
            // every role.
            updateRoles(newRoles);
        }
        if (isTemporaryPassword != null) {
            setTemporaryPassword(isTemporaryPassword);
        }
        if (email != null) {
            setEmail(email);
        }
        if (mobile != null) {
            setMobile(mobile);
        }
        if (emailNotification != null) {
            setEmailNotification(emailNotification);
        }
        if (mobileNotification != null) {
            setMobileNotification(mobileNotification);
        }
        if (twoFactorAuthenticationKey != null) {
            setTwoFactorAuthenticationKey(twoFactorAuthenticationKey);
        }
        if (authenticationId != null) {
            setAuthenticationId(authenticationId);
        }
        if (userProperty != null) {
            setUserProperty(userProperty);
        }

        // Unconditional, unlike the fields above: a null newSilo clears the silo reference.
        setSilo(newSilo);
    }

    @Transient
    public boolean hasRolesChanged(Collection<PssRole> newRoles) {
        // True when CollectionUtil.matches reports that the current roles and newRoles differ.
        return !CollectionUtil.matches(roles, newRoles);
    }

    @Transient
    public void setDeleted() {
        // Does not compare with the current state or touch password history; the change date is
        // restamped even when the account is already DELETED.
        this.lastStateChangeDate = new Date();
        this.state = PssUserState.DELETED;
    }

    @Transient
    public boolean isDeleted() {
        return state == PssUserState.DELETED;
    }

    @Transient
    public boolean isEnabled() {
        return state == PssUserState.ENABLED;
    }

    @Transient
    public boolean addRole(PssRole role) {
        // Returns false when the role was already present, as Set.add does.
        return roles.add(role);
    }

    @Transient
    public boolean removeRole(PssRole role) {
        return roles.remove(role);
    }

    @Transient
    public void updateRoles(Collection<PssRole> pssRoles) {
        // remove all existing roles.
        Set<PssRole> oldRoles = new HashSet<>(roles);
        // Iterates a copy, so removeRole can shrink roles without a
        // ConcurrentModificationException.
        for (PssRole g : oldRoles) {
            this.removeRole(g);
        }
        // add the new roles.
        for (PssRole g : pssRoles) {
            this.addRole(g);
        }
    }

    @Transient
    public void removeAllRoles() {
        roles.clear();
    }

    @Override
    public String toString() {
        return toName(username, displayName);
    }

    public static String toName(String username, String displayName) {
        // An empty display name, or one equal to the username, gives just the username; otherwise
        // "jdoe" with "John Doe" gives "jdoe (John Doe)".
        if (StringUtil.isEmpty(displayName) || displayName.equals(username)) {
            return username;
        }
        return username + " (" + displayName + ")";
    }

    @Transient
    public String getChanges(PssUserOrGroup newUser) {
        // Treats this instance as the old state and newUser as the new one, writing one JSON
        // property per differing field and returning null when nothing differs. For a changed
        // collection the full new list of names is written, not a diff. The password hash, email,
        // mobile, two-factor key, authentication id, user property and analytics state are
        // reported only as a true flag, never by value.
        boolean updated = false;
        StringWriter s = new StringWriter();
        try (JsonWriter writer = new JsonWriter(s)) {
            writer.beginObject();

            // writeDifference takes the new value before the old one, as in every call below.
            if (!StringUtil.areEqual(this.username, newUser.username)) {
                updated = true;
                JsonUtil.writeDifference("username", newUser.username, this.username, writer);
            }
            if (!StringUtil.areEqual(this.displayName, newUser.displayName)) {
                updated = true;
                JsonUtil.writeDifference("displayName", newUser.displayName, this.displayName, writer);
            }
            if (!StringUtil.areEqual(this.passwordHash, newUser.passwordHash)) {
                updated = true;
                writer.name("passwordHashUpdated");
                writer.value(true);
            }
            if (!ObjectUtil.areEqual(this.rfidIds, newUser.rfidIds)) {
                updated = true;
                JsonUtil.writeDifference("rfid", newUser.getRfidId(), this.getRfidId(), writer);
            }
            if (this.state != newUser.getState()) {
                updated = true;
                JsonUtil.writeDifference("state", newUser.state.toString(), this.state.toString(), writer);
            }
            // Each lazy collection is compared only when newUser's copy is initialized, which
            // avoids a lazy load; a collection not loaded on newUser is treated as unchanged.
            if (Hibernate.isInitialized(newUser.getRoles())) {
                if (!this.roles.equals(newUser.getRoles())) {
                    updated = true;
                    writer.name("roles");
                    writer.beginArray();
                    for (PssRole group : newUser.roles) {
                        writer.value(group.getName());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getUserGroups())) {
                if (!this.userGroups.equals(newUser.getUserGroups())) {
                    updated = true;
                    writer.name("groups");
                    writer.beginArray();
                    for (PssUserOrGroup group : newUser.userGroups) {
                        writer.value(group.getUsername());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getAutoShareWithUsers())) {
                if (!this.autoShareWithUsers.equals(newUser.getAutoShareWithUsers())) {
                    updated = true;
                    writer.name("autoShareUsers");
                    writer.beginArray();
                    for (PssUserOrGroup u : newUser.getAutoShareWithUsers()) {
                        writer.value(u.toString());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getCreateVideoSharesFor())) {
                if (!this.createVideoSharesFor.equals(newUser.getCreateVideoSharesFor())) {
                    updated = true;
                    writer.name("createVideoSharesFor");
                    writer.beginArray();
                    for (PssUserOrGroup u : newUser.getCreateVideoSharesFor()) {
                        writer.value(u.toString());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getCreateIncidentSharesFor())) {
                if (!this.createIncidentSharesFor.equals(newUser.getCreateIncidentSharesFor())) {
                    updated = true;
                    writer.name("createIncidentSharesFor");
                    writer.beginArray();
                    for (PssUserOrGroup u : newUser.getCreateIncidentSharesFor()) {
                        writer.value(u.toString());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getSupervisedUsers())) {
                if (!this.supervisedUsers.equals(newUser.getSupervisedUsers())) {
                    updated = true;
                    writer.name("supervisedUsers");
                    writer.beginArray();
                    for (PssUserOrGroup u : newUser.getSupervisedUsers()) {
                        writer.value(u.toString());
                    }
                    writer.endArray();
                }
            }
            if (Hibernate.isInitialized(newUser.getWifiNetworks())) {
                if (!this.wifiNetworks.equals(newUser.getWifiNetworks())) {
                    updated = true;
                    writer.name("networks");
                    writer.beginArray();
                    for (WifiNetworkWithStaticIp n : newUser.getWifiNetworks()) {
                        writer.value(n.toString());
                    }
                    writer.endArray();
                }
            }
            if (!StringUtil.areEqual(this.email, newUser.email)) {
                updated = true;
                writer.name("email");
                writer.value(true);
            }
            if (!StringUtil.areEqual(this.mobile, newUser.mobile)) {
                updated = true;
                writer.name("mobile");
                writer.value(true);
            }
            if (!ObjectUtil.areEqual(this.silo, newUser.getSilo())) {
                updated = true;
                // Concatenating with "" turns a null silo into the text "null", so writeDifference
                // gets a string on both sides.
                JsonUtil.writeDifference("silo", "" + newUser.silo, "" + this.silo, writer);
            }
            if (this.emailNotification != newUser.emailNotification) {
                updated = true;
                JsonUtil.writeDifference("emailNotification", newUser.emailNotification, this.emailNotification, writer);
            }
            if (this.mobileNotification != newUser.mobileNotification) {
                updated = true;
                JsonUtil.writeDifference("mobileNotification", newUser.mobileNotification, this.mobileNotification, writer);
            }
            if (!StringUtil.areEqual(this.twoFactorAuthenticationKey, newUser.twoFactorAuthenticationKey)) {
                updated = true;
                writer.name("twoFactorAuthenticationKey");
                writer.value(true);
            }
            if (!StringUtil.areEqual(this.authenticationId, newUser.authenticationId)) {
                updated = true;
                writer.name("authenticationId");
                writer.value(true);
            }
            if (!StringUtil.areEqual(this.userProperty, newUser.userProperty)) {
                updated = true;
                writer.name("userProperty");
                writer.value(true);
            }
            if (this.analyticsEnrolmentState != newUser.analyticsEnrolmentState) {
                updated = true;
                writer.name("analyticsEnrolmentState");
                writer.value(true);
            }

            writer.endObject();
        } catch (IOException e) {
            LOG.warn("getChanges(): Could not create json.", e);
        }

        // updated is the only signal of change, so an empty JSON object is never returned.
        return updated ? s.toString() : null;
    }

    @Override
    public int compareTo(PssUserOrGroup o) {
        // Ordering ignores letter case because it uses usernameLower. A null argument ranks this
        // instance after it, and a null usernameLower here ranks after any non-null one and equal
        // to another null.
        if (o == null)
            return 1;
        if (usernameLower == null)
            return o.usernameLower == null ? 0 : 1;
        return usernameLower.compareTo(o.usernameLower);
    }

    // Orders by usernameLower in natural String order, matching compareTo when both names are
    // non-null.
    public static final Comparator<PssUserOrGroup> COMPARATOR = Comparator.comparing(c -> c.usernameLower);

    @Transient
    public void addOriginFlag(OriginFlag flag) {
        // The compound assignment narrows the int result back to byte; with flags 1, adding
        // auto_provisioned gives 17.
        this.originFlags |= flag.value;
    }

    @Transient
    public boolean hasOriginFlag(OriginFlag flag) {
        // True when the flag's bit is set; with flags 17, auto_provisioned (16) tests true and
        // auto_resurrected_by_sso (32) false.
        return (this.originFlags & flag.value) != 0;
    }

    @Transient
    public void removeOriginFlag(OriginFlag flag) {
        // ~flag.value clears only that bit; with flags 17, removing replicated (1) leaves 16.
        this.originFlags &= ~flag.value;
    }

    public static boolean isReservedUsername(String username) {
        // Compares the lowercase form, so "Unknown" and "UNKNOWN" are both reserved.
        return USERNAME_BLACKLIST.contains(getLowerUserName(username));
    }

    // Links an account to the groups it belongs to: user_id is this entity and group_id the group.
    // getChanges reports this set under "groups".
    @ManyToMany(targetEntity=PssUserOrGroup.class, fetch = FetchType.LAZY)
    @JoinTable(name = "pss_user_parent_group", 
        inverseJoinColumns = @JoinColumn(name = "group_id"), 
        joinColumns = @JoinColumn(name = "user_id"))
    public Set<PssUserOrGroup> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(Set<PssUserOrGroup> userGroups) {
        this.userGroups = userGroups;
    }

    @NotNull
    public PssUserType getType() {
        return type;
    }

    protected void setType(PssUserType type) {
        this.type = type;
    }

    @Transient
    public boolean isUser() {
        return getType() == PssUserType.USER;
    }

    @Transient
    public boolean isGroup() {
        return getType() == PssUserType.GROUP;
    }

    @Transient
    public AuditEntry.EventType eventTypeAdd() {
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_ADD : AuditEntry.EventType.PSS_USER_ADD;
    }

    @Transient
    public AuditEntry.EventType eventTypeUpdate() {
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_UPDATE : AuditEntry.EventType.PSS_USER_UPDATE;
    }

    @Transient
    public AuditEntry.EventType eventTypeDelete() {
        return isGroup() ? AuditEntry.EventType.PSS_USER_GROUP_DELETE : AuditEntry.EventType.PSS_USER_DELETE;
    }

    @Transient
    public String eventEntityName() {
        // For example a group named "ops" gives "Group (ops)".
        return (isGroup() ? "Group" : "User") + " (" + getUsername() + ")";
    }

    @Transient
    public void updateType(PssUserType newType) {
        // Same type is a no-op, so nothing is cleared when the type does not change.
        if (getType() == newType) {
            return;
        }
        switch (newType) {
        // Becoming a group strips the password hash, history and change date, RFID ids, two-factor
        // key, email, mobile, both notification switches, external app login, authentication id
        // and user property, and empties hidden dashboard messages.
        case GROUP:
            setPasswordHash(null);
            setPasswordHistory(new String[0]);
            setLastPasswordChangeDate(null);
            setRfidId(null);
            setTwoFactorAuthenticationKey(null);
            setEmail(null);
            setMobile(null);
            setEmailNotification(false);
            setMobileNotification(false);
            setExternalAppPassword(null);
            setExternalAppUsername(null);
            setAuthenticationId(null);
            setUserProperty(null);
            hiddenDashboardMessages.clear();
            break;

        // Becoming a user changes only the type; every other field is left as it was.
        case USER:
            break;

        default:
            break;
        }
        setType(newType);
    }

    @OneToOne(fetch = FetchType.LAZY, mappedBy = "user")
    public PssUserStats getStats() {
        return stats;
    }

    public void setStats(PssUserStats stats) {
        this.stats = stats;
    }

    @Transient
    public boolean getUnlockAccountFlag() {
        return unlockAccountFlag;
    }

    @Transient
    public void setUnlockAccountFlag(boolean unlock) {
        this.unlockAccountFlag = unlock;
    }

    @Type(UuidUserType.class)
    @NotNull
    public UUID getAnalyticsTrackingId() {
        return analyticsTrackingId;
    }

    public void setAnalyticsTrackingId(UUID analyticsTrackingId) {
        this.analyticsTrackingId = analyticsTrackingId;
    }

    @NotNull
    public AnalyticsEnrolmentState getAnalyticsEnrolmentState() {
        return analyticsEnrolmentState;
    }

    public void setAnalyticsEnrolmentState(AnalyticsEnrolmentState analyticsEnrolmentState) {
        this.analyticsEnrolmentState = analyticsEnrolmentState;
    }

    @Transient
    public boolean isTrackableWithAnalytics() {
        // Requires a user, not a group, in ENABLED state whose enrolment state's canGatherData()
        // returns true.
        return isUser() && getState() == PssUserState.ENABLED && analyticsEnrolmentState.canGatherData();
    }
}
