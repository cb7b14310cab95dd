/*
 * Holds a role's configuration in a JAXB-mapped form that can be written to and read from XML, and
 * applies it back onto a role entity. The constructor takes a snapshot of a PssRole, and
 * updateEntity later writes the stored values into an existing PssRole, so data goes from role to
 * metadata and then to role. Both steps take a RoleMetadataReconciliationMode, which decides
 * whether the central role id is carried over. Permissions are held as sorted integer dbOrdinal
 * values, not as PssPermission objects.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.RoleTwoFactorAuthenticationType;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/*
 * This is a cut-down copy of the metadata file for a role defined on the central server.
 */
@XmlRootElement
public class RoleMetadata
{

    /*
     * Where role metadata is created before role configuration is replicated from central, the central id is not known
     * and we therefore use the default value of 0.
     */
    public long centralId;

    @XmlElement
    public UUID uuid;

    @XmlElement
    public String name;

    @XmlElement
    public String description;

    /**
     * Mapped through PssRoleStateAdapter below, which hands the enum class to
     * JaxbUtil.CaseInsensitiveEnumAdapter.
     */
    @XmlElement
    @XmlJavaTypeAdapter(PssRoleStateAdapter.class)
    public PssRole.PssRoleState state;

    @XmlElement
    @XmlJavaTypeAdapter(PssRoleTypeAdapter.class)
    private PssRole.PssRoleType groupType;

    @XmlElement
    private boolean requiresAlternatePassword;

    @XmlElement
    private boolean addNewUsersToThisGroup;

    /**
     * Each value is written as one <permission> element inside a wrapper element. Stays null when
     * the constructor skipped permissions, and updateEntity then leaves the role with none.
     */
    @XmlElementWrapper
    @XmlElement(name = "permission")
    private List<Integer> permissions;

    /**
     * The first default profile of family VB, or null if there is none; the full list is kept
     * separately below.
     */
    @XmlElement
    private UUID defaultDeviceProfileUuid;

    /**
     * UUIDs of all default device profiles in the role's own order. The constructor sets an empty
     * list, not null, when the role has none.
     */
    @XmlElementWrapper
    @XmlElement(name = "deviceProfileUuid")
    private List<UUID> defaultDeviceProfileUuids;

    @XmlElement
    @XmlJavaTypeAdapter(RoleTwoFactorAuthenticationTypeAdapter.class)
    private RoleTwoFactorAuthenticationType twoFactorAuthenticationType;

    @XmlElement
    private boolean requiresEscalation;

    @XmlElement
    private boolean requiresLoginByEmail;

    @XmlElement
    private int roleAssignmentTier;

    /**
     * JAXB creates XmlJavaTypeAdapter classes through a no-argument constructor, so each of these
     * subclasses fixes its enum class in one.
     */
    private static class PssRoleStateAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<PssRole.PssRoleState>
    {
        public PssRoleStateAdapter()
        {
            super(PssRole.PssRoleState.class);
        }
    }

    private static class PssRoleTypeAdapter extends JaxbUtil.CaseInsensitiveEnumAdapter<PssRole.PssRoleType>
    {
        public PssRoleTypeAdapter()
        {
            super(PssRole.PssRoleType.class);
        }
    }

    private static class RoleTwoFactorAuthenticationTypeAdapter
            extends JaxbUtil.CaseInsensitiveEnumAdapter<RoleTwoFactorAuthenticationType>
    {
        public RoleTwoFactorAuthenticationTypeAdapter()
        {
            super(RoleTwoFactorAuthenticationType.class);
        }
    }

    /**
     * No-argument constructor used by JAXB when unmarshalling.
     */
    protected RoleMetadata()
    {

    }

    public RoleMetadata(PssRole role, RoleMetadataReconciliationMode reconciliationMode)
    {
        // In UUID mode centralId keeps its default of 0.
        if (reconciliationMode == RoleMetadataReconciliationMode.CENTRAL_ID)
            centralId = role.getId();
        uuid = role.getRoleUuid();
        name = role.getName();
        state = role.getState();
        groupType = role.getRoleType();
        description = role.getDescription();
        requiresAlternatePassword = role.getRequiresAlternatePassword();
        addNewUsersToThisGroup = role.isAddNewUsersToThisRole();
        if (role.getDefaultDeviceProfiles() != null && !role.getDefaultDeviceProfiles().isEmpty())
        {
            // For example, profiles [A (non-VB), B (VB), C (VB)] give defaultDeviceProfileUuid B
            // and defaultDeviceProfileUuids [A, B, C].
            defaultDeviceProfileUuid = role.getDefaultDeviceProfiles().stream()
                    .filter(profile -> profile.getFamily() == DeviceProfileFamily.VB).map(profile -> profile.getUuid()).findFirst().orElse(null);
            defaultDeviceProfileUuids = role.getDefaultDeviceProfiles().stream().map(x -> x.getUuid()).collect(Collectors.toList());
        }
        else
        {
            defaultDeviceProfileUuid = null;
            defaultDeviceProfileUuids = new ArrayList<>();
        }
        twoFactorAuthenticationType = role.getTwoFactorAuthenticationType();
        requiresEscalation = role.getRequiresElevation();
        requiresLoginByEmail = role.isRequiresLoginByEmail();
        roleAssignmentTier = role.getRoleAssignmentTier();
        // Permissions are exported only for non-deleted roles of type NONE; for any other role the
        // list stays null.
        if (state != PssRole.PssRoleState.DELETED && groupType == PssRole.PssRoleType.NONE)
        {
            permissions = new ArrayList<>();
            for (PssPermission p : role.getPermissions())
            {
                // Null entries are skipped, so the list holds only real ordinals.
                if (p != null)
                    permissions.add(p.dbOrdinal);
            }
            // Sorting makes the output independent of the iteration order of getPermissions(),
            // e.g. ordinals 7, 2, 5 become [2, 5, 7].
            Collections.sort(permissions);
        }
    }

    public long getCentralId()
    {
        return centralId;
    }

    public String getName()
    {
        return name;
    }

    public PssRole.PssRoleState getState()
    {
        return state;
    }

    public PssRole.PssRoleType getGroupType()
    {
        return groupType;
    }

    public UUID getDefaultDeviceProfileUuid()
    {
        return defaultDeviceProfileUuid;
    }

    public List<UUID> getDefaultDeviceProfileUuids()
    {
        return defaultDeviceProfileUuids;
    }

    @SuppressWarnings("unlikely-arg-type")
    public void updateEntity(PssRole entity, List<DeviceProfile> defaultDeviceProfiles,
            RoleMetadataReconciliationMode reconciliationMode)
    {
        // Checked only when assertions are enabled; the role type itself is not passed to update,
        // so a mismatch would go unnoticed otherwise.
        assert entity.getRoleType() == groupType;
        // An absent list is replaced with an empty one, so update always receives a list.
        if (defaultDeviceProfiles == null)
            defaultDeviceProfiles = new ArrayList<>();
        entity.update(name, description, state, requiresAlternatePassword, addNewUsersToThisGroup, defaultDeviceProfiles,
                twoFactorAuthenticationType, requiresEscalation, requiresLoginByEmail, roleAssignmentTier);

        // In case our centralId has changed, we resynchronize at this point.
        if (reconciliationMode == RoleMetadataReconciliationMode.CENTRAL_ID)
            entity.setCentralRoleId(centralId);
        // The UUID is copied in both reconciliation modes, unlike the central id.
        entity.setRoleUuid(uuid);
        // Clearing first makes the entity end with exactly the stored permissions. An admin role,
        // or metadata with null permissions, ends with none.
        entity.getPermissions().clear();
        if (permissions != null && !entity.isAdmin())
        {
            for (Integer dbOrdinal : permissions)
            {
                // Ordinals that fromDbOrdinal maps to null are dropped instead of being added.
                PssPermission p = PssPermission.fromDbOrdinal(dbOrdinal);
                if (p != null)
                    entity.getPermissions().add(p);
            }
        }
    }

}
