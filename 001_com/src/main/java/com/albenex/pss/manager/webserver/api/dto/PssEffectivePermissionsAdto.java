/*
 * Collects a user's effective access for the API: permissions, roles, groups, wifi networks,
 * device profiles and export profiles, plus a default wifi profile and two role markers. The
 * permission, role and group lists start empty, while the network, device profile and export
 * profile lists start null until a caller fills them. toString turns the whole object into a
 * readable, indented, multi-line summary. In that summary, each entry appears on one line with the
 * names of the roles, groups or sources that granted it.
 */
package com.albenex.pss.manager.webserver.api.dto;

import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import static java.util.stream.Collectors.joining;

@XmlRootElement(name = "PssEffectivePermissionsAdto")
public class PssEffectivePermissionsAdto {

    /**
     * Starts as an empty mutable list, so callers can add entries directly without creating the
     * list first.
     */
    @ArraySchema(
            schema = @Schema(implementation = PssPermissionAdto.class, description = "List of permissions the user has access to")
    )
    public List<PssPermissionAdto> permissions = new ArrayList<PssPermissionAdto>();

    @ArraySchema(
            schema = @Schema(implementation = PssRoleAdto.class, description = "List of roles the user is part of")
    )
    public List<PssRoleAdto> roles = new ArrayList<PssRoleAdto>();

    @ArraySchema(
            schema = @Schema(implementation = PssUserOrGroupAdto.class, description = "List of groups the user is part of")
    )
    public List<PssUserOrGroupAdto> groups = new ArrayList<PssUserOrGroupAdto>();

    /**
     * Starts null; in toString a null list prints as an empty networks section.
     */
    @ArraySchema(
            schema = @Schema(implementation = UserWifiNetworkAdto.class, description = "List of wifi networks the user has access to")
    )
    public List<UserWifiNetworkAdto> networks;

    /**
     * Starts null. In toString, each entry is printed through its defaultProfile, so that profile
     * and its roles list must be set.
     */
    @ArraySchema(
            schema = @Schema(implementation = EffectivePermissionsDeviceProfilesAdto.class, description = "List of device profiles the user has access to")
    )
    public List<EffectivePermissionsDeviceProfilesAdto> deviceProfiles;

    @Schema(implementation = WifiProfileAdto.class, description = "Default wifi networks the user has access to")
    public WifiProfileAdto defaultWifiProfile;

    /**
     * Starts null. When it stays null, toString prints roleAnyPermittedExportProfile in the export
     * profiles section.
     */
    @ArraySchema(
            schema = @Schema(implementation = UserExportProfileAdto.class, description = "List of export profiles the user has access to")
    )
    public List<UserExportProfileAdto> exportProfiles;

    @Schema(implementation = PssRoleAdto.class, description = "Lowest assignment tier the user has")
    public PssRoleAdto roleAssignmentTier;

    @Schema(implementation = PssRoleAdto.class, description = "Role that has the permission to see any permitted export profile")
    public PssRoleAdto roleAnyPermittedExportProfile;

    /**
     * Builds one labelled block per list, each line shaped as "'name' via 'a','b',". For example,
     * a permission described as View that was granted by roles A and B prints as "    'View' via
     * 'A','B',". A null source list prints "(undefined)" in place of the names, and a null list
     * leaves its block empty.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PssEffectivePermissionsAdto: {\n");

        sb.append("  permissions: {\n");
        // Each permission's sourceRoles is streamed with no null check, so every listed permission
        // needs a non-null sourceRoles here.
        if (permissions != null)
            permissions.forEach(p -> {
                sb.append("    '").append(p.description).append("' via ")
                        .append(p.sourceRoles.stream().map(r -> "'" + r.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        sb.append("  }\n");

        sb.append("  roles: {\n");
        if (roles != null)
            roles.forEach(r -> {
                sb.append("    '").append(r.name).append("' via ")
                        .append(r.sourceGroups == null? "(undefined)" : r.sourceGroups.stream().map(sg -> "'" + sg.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        sb.append("  }\n");

        sb.append("  groups: {\n");
        if (groups != null)
            groups.forEach(g -> {
                // Groups are labelled by username rather than by name.
                sb.append("    '").append(g.username).append("' via ")
                        .append(g.sourceGroups == null? "(undefined)" : g.sourceGroups.stream().map(sg -> "'" + sg.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        sb.append("  }\n");

        sb.append("  networks: {\n");
        if (networks != null)
            networks.forEach(n -> {
                sb.append("    '").append(n.ssid).append("' via ")
                        .append(n.sources == null? "(undefined)" : n.sources.stream().map(src -> "'" + src.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        sb.append("  }\n");

        sb.append("  deviceProfiles: {\n");
        if (deviceProfiles != null)
            deviceProfiles.forEach(dp -> {
                // Device profiles are labelled by their default profile's name and credited to
                // that profile's roles rather than to a sources list.
                sb.append("    '").append(dp.defaultProfile.name).append("' via ")
                        .append(dp.defaultProfile.roles.stream().map(role -> "'" + role.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        sb.append("  }\n");

        sb.append("  exportProfiles: {\n");
        // The else branch runs only when exportProfiles is null and roleAnyPermittedExportProfile
        // is set. It writes that role as the section's single line, credited to its source groups.
        if (exportProfiles != null)
            exportProfiles.forEach(dp -> {
                sb.append("    '").append(dp.exportProfile.name).append("' via ")
                        .append(dp.sources == null? "(undefined)" : dp.sources.stream().map(src -> "'" + src.name + "'").collect(joining(",")))
                        .append(",\n");
            });
        else if (roleAnyPermittedExportProfile != null)
        sb.append("    '").append(roleAnyPermittedExportProfile.name).append("' via ")
                .append(roleAnyPermittedExportProfile.sourceGroups == null? "(undefined)" : roleAnyPermittedExportProfile.sourceGroups.stream().map(sg -> "'" + sg.name + "'").collect(joining(",")))
                .append(",\n");
        sb.append("  }\n");

        sb.append("}\n");
        return sb.toString();
    }

}
