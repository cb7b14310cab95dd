/*
 * Role entity holding its flags, assignment tier, permission set and default device profiles,
 * mapped through annotated getters. Editing works with a separate copy: getChanges compares this
 * role with the copy to build a JSON record of the fields that differ, and update(PssRole) copies
 * the copy's values in, refilling this role's own collections in place. Permissions go to their
 * own table as numbers through PermissionConverter, and isAdmin, isPredefined and isAvailable are
 * worked out from roleType and state.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.stream.JsonWriter;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.io.IOException;
import java.io.StringWriter;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * A named set of permissions that users and groups hold (pss_user_roles). Its permissions are
 * stored by their dbOrdinal in pss_role_permission. The administrators role is predefined: it
 * holds every permission without storing them, and its permissions can't be edited. A lower
 * assignment tier is more privileged: a user may only hand out roles of his own tier or above.
 */
@Entity
@Table(name = "pss_role")
public class PssRole extends SerializableReplicatableHibernateEntity {

	private static final long serialVersionUID = 1L;

	private static final Log LOG = Log.makeLog();

	/**
	 * Tiers run from 1, the most privileged and the tier an administrators role starts with, to
	 * 10, where other new roles start.
	 */
	public static final int MIN_ASSIGNMENT_TIER = 1;
	public static final int MAX_ASSIGNMENT_TIER = 10;
	/**
	 * The tier of a new role: the least privileged one.
	 */
	public static final int DEFAULT_ASSIGNMENT_TIER = MAX_ASSIGNMENT_TIER;

	/**
	 * Stored by ordinal. Deleted roles are kept, so that the audit log can still name them.
	 */
	public enum PssRoleState {
		/**
		 * Stored by ordinal, so ENABLED is 0 and DELETED is 1; new states must go at the end.
		 */
		ENABLED, DELETED
	}

	/**
	 * Stored by ordinal; the role lists show ADMINISTRATORS first (descending order).
	 */
	public enum PssRoleType {
		/**
		 * NONE is 0 and ADMINISTRATORS 1, so sorting on the stored value in descending order puts
		 * administrators first.
		 */
		NONE, ADMINISTRATORS
	}

	private String name;
	private String description;
	private PssRoleState state = PssRoleState.ENABLED;
	private PssRoleType roleType;
	private UUID roleUuid;
	private Long centralRoleId;
	private boolean requiresAlternatePassword;
	private boolean addNewUsersToThisRole;
	private boolean requiresElevation;
	private boolean requiresLoginByEmail;
	private RoleTwoFactorAuthenticationType twoFactorAuthenticationType;
	/**
	 * Starts at the least privileged tier; the constructor lowers it to 1 for an administrators
	 * role.
	 */
	private int roleAssignmentTier = DEFAULT_ASSIGNMENT_TIER;
	private Set<PssPermission> permissions = new HashSet<>();
	private List<DeviceProfile> defaultDeviceProfiles = new ArrayList<>();

	/**
	 * For JPA.
	 */
	protected PssRole() {
	}

	public PssRole(String name, String description, PssRoleType roleType) {
		this.name = name;
		this.description = description;
		this.roleType = roleType;
		// Each new role gets a fresh random UUID; the JPA constructor leaves it to be loaded from
		// the row.
		this.roleUuid = UUID.randomUUID();
		if (roleType == PssRoleType.ADMINISTRATORS) {
			roleAssignmentTier = MIN_ASSIGNMENT_TIER;
		}
	}

	@NotNull
	@Column(length = 255)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@NotNull
	public PssRoleState getState() {
		return state;
	}

	/**
	 * Protected, so outside the package and subclasses the state changes only through setDeleted
	 * or update; the persistence layer uses it when loading, as the mapping is on the getters.
	 */
	protected void setState(PssRoleState state) {
		this.state = state;
	}

	@NotNull
	public PssRoleType getRoleType() {
		return roleType;
	}

	protected void setRoleType(PssRoleType roleType) {
		this.roleType = roleType;
	}

	@Type(UuidUserType.class)
	public UUID getRoleUuid() {
		return roleUuid;
	}

	public void setRoleUuid(UUID roleUuid) {
		this.roleUuid = roleUuid;
	}

	/**
	 * The id of the role on the central server that this role is replicated from, if any.
	 */
	public Long getCentralRoleId() {
		return centralRoleId;
	}

	public void setCentralRoleId(Long centralRoleId) {
		this.centralRoleId = centralRoleId;
	}

	public boolean getRequiresAlternatePassword() {
		return requiresAlternatePassword;
	}

	public void setRequiresAlternatePassword(boolean requiresAlternatePassword) {
		this.requiresAlternatePassword = requiresAlternatePassword;
	}

	public boolean isAddNewUsersToThisRole() {
		return addNewUsersToThisRole;
	}

	public void setAddNewUsersToThisRole(boolean addNewUsersToThisRole) {
		this.addNewUsersToThisRole = addNewUsersToThisRole;
	}

	public boolean getRequiresElevation() {
		return requiresElevation;
	}

	public void setRequiresElevation(boolean requiresElevation) {
		this.requiresElevation = requiresElevation;
	}

	public boolean isRequiresLoginByEmail() {
		return requiresLoginByEmail;
	}

	public void setRequiresLoginByEmail(boolean requiresLoginByEmail) {
		this.requiresLoginByEmail = requiresLoginByEmail;
	}

	public RoleTwoFactorAuthenticationType getTwoFactorAuthenticationType() {
		return twoFactorAuthenticationType;
	}

	public void setTwoFactorAuthenticationType(RoleTwoFactorAuthenticationType twoFactorAuthenticationType) {
		this.twoFactorAuthenticationType = twoFactorAuthenticationType;
	}

	public int getRoleAssignmentTier() {
		return roleAssignmentTier;
	}

	public void setRoleAssignmentTier(int roleAssignmentTier) {
		this.roleAssignmentTier = roleAssignmentTier;
	}

	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "pss_role_permission", joinColumns = @JoinColumn(name = "role_id", nullable = false))
	@Column(name = "permission", nullable = false)
	@Convert(converter = PermissionConverter.class)
	public Set<PssPermission> getPermissions() {
		// Returns the live set, not a copy, so changes made through it are saved with the role.
		return permissions;
	}

	protected void setPermissions(Set<PssPermission> permissions) {
		this.permissions = permissions;
	}

	public void addPermissions(PssPermission... newPermissions) {
		// A set ignores permissions already present, so repeating one is harmless; with no
		// arguments nothing changes.
		permissions.addAll(Arrays.asList(newPermissions));
	}

	@ManyToMany(fetch = FetchType.LAZY)
	@JoinTable(name = "pss_role_device_profile",
		joinColumns = @JoinColumn(name = "pss_role_id", nullable = false),
		inverseJoinColumns = @JoinColumn(name = "device_profile_id", nullable = false))
	public List<DeviceProfile> getDefaultDeviceProfiles() {
		return defaultDeviceProfiles;
	}

	protected void setDefaultDeviceProfiles(List<DeviceProfile> defaultDeviceProfiles) {
		this.defaultDeviceProfiles = defaultDeviceProfiles;
	}

	@Transient
	public boolean isAdmin() {
		return roleType == PssRoleType.ADMINISTRATORS;
	}

	/**
	 * Built in: it can't be deleted and only its name, description, elevation and password rule
	 * can change.
	 */
	@Transient
	public boolean isPredefined() {
		// With the two role types there are, NONE is the only one that isn't predefined, so this
		// agrees with isAdmin.
		return roleType != PssRoleType.NONE;
	}

	@Transient
	public boolean isDeleted() {
		return state == PssRoleState.DELETED;
	}

	/**
	 * A role that grants its permissions: one that isn't deleted.
	 */
	@Transient
	public boolean isAvailable() {
		return !isDeleted();
	}

	/**
	 * Deleting only changes the state; the name, permissions and profiles are kept.
	 */
	public void setDeleted() {
		state = PssRoleState.DELETED;
	}

	/**
	 * Sets every editable field; the permissions are set apart.
	 */
	public void update(String name, String description, PssRoleState state, boolean requiresAlternatePassword,
			boolean addNewUsersToThisRole, List<DeviceProfile> defaultDeviceProfiles,
			RoleTwoFactorAuthenticationType twoFactorAuthenticationType, boolean requiresElevation,
			boolean requiresLoginByEmail, int roleAssignmentTier) {
		this.name = name;
		this.description = description;
		this.state = state;
		this.requiresAlternatePassword = requiresAlternatePassword;
		this.addNewUsersToThisRole = addNewUsersToThisRole;
		// The collection is kept, so that the persistence layer sees the change
		this.defaultDeviceProfiles.clear();
		// A null list leaves the role with no default device profiles rather than failing.
		if (defaultDeviceProfiles != null) {
			this.defaultDeviceProfiles.addAll(defaultDeviceProfiles);
		}
		this.twoFactorAuthenticationType = twoFactorAuthenticationType;
		this.requiresElevation = requiresElevation;
		this.requiresLoginByEmail = requiresLoginByEmail;
		this.roleAssignmentTier = roleAssignmentTier;
	}

	/**
	 * Copies an edited copy of this role, permissions included, onto this one.
	 */
	public void update(PssRole role) {
		// The profiles are copied into a new list first because update clears this role's list
		// before filling it; if role were this one or shared its list, the clear would empty the
		// source as well.
		update(role.name, role.description, role.state, role.requiresAlternatePassword, role.addNewUsersToThisRole,
				new ArrayList<>(role.defaultDeviceProfiles), role.twoFactorAuthenticationType, role.requiresElevation,
				role.requiresLoginByEmail, role.roleAssignmentTier);
		// The same guard for permissions: clearing a set that is also the source would lose every
		// permission, so a shared set is left as it is.
		if (role.permissions != permissions) {
			permissions.clear();
			permissions.addAll(role.permissions);
		}
	}

	/**
	 * The fields that the edited copy changes, as a JSON object, or null when it changes none. The
	 * permissions are audited one by one elsewhere.
	 */
	public String getChanges(PssRole role) {
		boolean updated = false;
		StringWriter s = new StringWriter();
		try (JsonWriter writer = new JsonWriter(s)) {
			writer.beginObject();
			// Each differing field sets updated and adds one entry, passing the edited copy's
			// value before this role's; for example, a copy whose tier is 5 against this role's 10
			// adds roleAssignmentTier with "5" and then "10".
			if (!StringUtil.areEqual(name, role.name)) {
				updated = true;
				JsonUtil.writeDifference("name", role.name, name, writer);
			}
			if (!StringUtil.areEqual(description, role.description)) {
				updated = true;
				JsonUtil.writeDifference("description", role.description, description, writer);
			}
			if (state != role.state) {
				updated = true;
				// Enums and the tier go through String.valueOf, so a null value is written as the
				// text null.
				JsonUtil.writeDifference("state", String.valueOf(role.state), String.valueOf(state), writer);
			}
			if (requiresAlternatePassword != role.requiresAlternatePassword) {
				updated = true;
				JsonUtil.writeDifference("requiresAlternatePassword", role.requiresAlternatePassword, requiresAlternatePassword, writer);
			}
			if (addNewUsersToThisRole != role.addNewUsersToThisRole) {
				updated = true;
				JsonUtil.writeDifference("addNewUsersToThisRole", role.addNewUsersToThisRole, addNewUsersToThisRole, writer);
			}
			// Compared as sets, so the same profiles in another order aren't a change, and
			// DeviceProfile equality decides sameness; only the copy's profile names are written,
			// with no earlier value.
			if (!new HashSet<>(defaultDeviceProfiles).equals(new HashSet<>(role.defaultDeviceProfiles))) {
				updated = true;
				writer.name("defaultDeviceProfiles");
				writer.beginArray();
				for (DeviceProfile profile : role.defaultDeviceProfiles) {
					writer.value(profile.getName());
				}
				writer.endArray();
			}
			if (!ObjectUtil.areEqual(twoFactorAuthenticationType, role.twoFactorAuthenticationType)) {
				updated = true;
				JsonUtil.writeDifference("twoFactorAuthenticationType", String.valueOf(role.twoFactorAuthenticationType),
						String.valueOf(twoFactorAuthenticationType), writer);
			}
			if (requiresElevation != role.requiresElevation) {
				updated = true;
				JsonUtil.writeDifference("requiresElevation", role.requiresElevation, requiresElevation, writer);
			}
			if (requiresLoginByEmail != role.requiresLoginByEmail) {
				updated = true;
				JsonUtil.writeDifference("requiresLoginByEmail", role.requiresLoginByEmail, requiresLoginByEmail, writer);
			}
			if (roleAssignmentTier != role.roleAssignmentTier) {
				updated = true;
				JsonUtil.writeDifference("roleAssignmentTier", String.valueOf(role.roleAssignmentTier),
						String.valueOf(roleAssignmentTier), writer);
			}
			writer.endObject();
		} catch (IOException e) {
			// The error is logged and the method goes on to return whatever text was written,
			// provided a field had differed.
			LOG.warn("getChanges(): Could not create json.", e);
		}
		return updated ? s.toString() : null;
	}

	@Override
	public String toString() {
		// Only the name, so two roles with the same name print alike.
		return name;
	}

	/**
	 * Stores a permission as its dbOrdinal; an unknown number reads back as null.
	 */
	public static class PermissionConverter implements AttributeConverter<PssPermission, Integer> {
		@Override
		public Integer convertToDatabaseColumn(PssPermission permission) {
			// Null passes through both ways; saving the explicit dbOrdinal instead of the enum
			// position means reordering the constants leaves stored rows readable as long as each
			// keeps its dbOrdinal.
			return permission == null ? null : permission.dbOrdinal;
		}

		@Override
		public PssPermission convertToEntityAttribute(Integer dbOrdinal) {
			return dbOrdinal == null ? null : PssPermission.fromDbOrdinal(dbOrdinal);
		}
	}
}
