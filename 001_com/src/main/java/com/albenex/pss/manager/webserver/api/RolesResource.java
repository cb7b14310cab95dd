/*
 * Serves the /roles endpoints. Numeric ids are routed to a per-role sub-resource, and roles are
 * created from a DTO. Roles can be listed with an optional case-insensitive name filter, or
 * returned as a blank or cloned template. Every permission can be listed with whether the caller
 * may assign it, and posted JSON text is returned as a named file download. Reads use a read-only
 * Hibernate context that try-with-resources closes. Writes go through roleLogic with the audit
 * session. The class annotation asks for ROLES_VIEW, and several methods declare their own
 * permission lists.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.webserver.api.dto.PssPermissionAdto;
import com.albenex.pss.manager.webserver.api.dto.PssRoleAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(PssPermission.ROLES_VIEW)
@Path("/roles")
public class RolesResource extends PssRootResource {

    @Path("/{roleId:\\d+}")
    public RoleResource getRoleResource(@PathParam("roleId") long roleId) {
        // The path pattern accepts digits only, so negative ids never reach here; id 0 is refused
        // by returning no sub-resource.
        if (roleId == 0) return null;
        return new RoleResource(getResourceContext(), roleId);
    }

    @POST
    @PssPermissionRequired(PssPermission.ROLES_EDIT)
    public PssRoleAdto createPssRole(PssRoleAdto roleAdto) {
        // Placeholder name, empty second field and type NONE are only starting values; the DTO is
        // copied onto the role next, then the role is saved, and the response is built from the
        // saved role with its permissions read back.
        PssRole role = new PssRole("New Role", "", PssRole.PssRoleType.NONE);
        RoleResource.updatePssRoleEntityFromDto(this, role, roleAdto);
        Logic logic = getLogic();
        logic.roleLogic().updatePssRole(role, getAuditSession());
        return new PssRoleAdto(role, true, logic.roleLogic().getPermissionsForRole(role), getAssignablePermissions(),
                getLowestAssignableRoleTier(), logic.passwordComplexityLogic().isAlternateComplexityAvailable());
    }

    @GET
    @PssPermissionRequired({PssPermission.ROLES_VIEW, PssPermission.USER_VIEW_SUPERVISED, PssPermission.USER_VIEW_ALL,
            PssPermission.USER_GROUP_VIEW_SUPERVISED, PssPermission.USER_GROUP_VIEW_ALL})
    public List<PssRoleAdto> getRoles(@QueryParam("name") String name) {
        List<PssRoleAdto> roleAdtos = new ArrayList<>();
        // Lowercasing once here and lowercasing each role name below makes the match
        // case-insensitive, so "adm" matches "System Administrator"; a null or empty name keeps
        // every role.
        if (StringUtil.isNotEmpty(name)) name = name.toLowerCase();
        // Computed once outside the loop because it is the same for every role; the lowest
        // assignable tier is still fetched per role.
        Set<PssPermission> assignablePermissions = getAssignablePermissions();
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<PssRole> roles = ctxt.db.pssRoles.getPssRoles();
            for (PssRole role : roles) {
                if (StringUtil.isNotEmpty(name) && !role.getName().toLowerCase().contains(name)) continue;
                // List entries pass false for both flags, while create and template pass true and
                // the real alternate-complexity availability.
                roleAdtos.add(new PssRoleAdto(role, false, getLogic().roleLogic().getPermissionsForRole(role),
                        assignablePermissions, getLowestAssignableRoleTier(), false));
            }
        }
        return roleAdtos;
    }

    @GET
    @Path("/template")
    public PssRoleAdto getTemplateRole(@QueryParam("cloneId")Long sourceRoleId) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            PssRole pssRole;
            if (sourceRoleId != null) {
                // A clone source must exist and not be deleted, otherwise the request fails with
                // 400 and names the id.
                pssRole = ctxt.db.pssRoles.getNonDeletedById(sourceRoleId);
                if (pssRole == null) throw badRequest("source role id " + sourceRoleId + " not found");
            } else {
                pssRole = new PssRole("", "", PssRole.PssRoleType.NONE);
            }
            PssRoleAdto adto = new PssRoleAdto(pssRole, true,
                    getLogic().roleLogic().getPermissionsForRole(pssRole), getAssignablePermissions(),
                    getLowestAssignableRoleTier(), getLogic().passwordComplexityLogic().isAlternateComplexityAvailable());
            // Clearing id, name and predefined turns the result into an unsaved role. With cloneId
            // 7 the client gets role 7's permissions and settings under an empty name, ready to be
            // POSTed as a new role.
            adto.id = null;
            adto.name = "";
            adto.predefined = false;
            return adto;
        }
    }

    @GET
    @Path("/permissions")
    @PssPermissionRequired({PssPermission.ROLES_VIEW, PssPermission.USER_VIEW_PERM_REPORT_ALL, PssPermission.USER_GROUP_VIEW_PERM_REPORT_ALL,
            PssPermission.USER_VIEW_PERM_REPORT_SUPERVISED, PssPermission.USER_GROUP_VIEW_PERM_REPORT_SUPERVISED})
    public List<PssPermissionAdto> getAllPermissions() {
        List<PssPermission> permissions = PssPermission.getPermissions();
        PssSubject subject = getAuthenticatedSubject();
        Logic logic = getLogic();
        List<PssPermissionAdto> result = new ArrayList<>(permissions.size());
        for (PssPermission perm : permissions) {
            // With no authenticated subject every permission is reported as not assignable; the
            // list keeps the order of PssPermission.getPermissions().
            result.add(new PssPermissionAdto(perm, subject != null && logic.roleLogic().canAssignPermission(subject, perm)));
        }
        return result;
    }

    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("export")
    public Response export(@FormParam("data") String data, @FormParam("name") String name) {
        // A new formatter per call because SimpleDateFormat is not thread-safe; the pattern puts
        // time (HHmmss) before date (ddMMyyyy) in the server's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
        Date date = new Date();
        // The role name passes through toSafeFileName before it is placed in the file name.
        String fileName = "role-" + StringUtil.toSafeFileName(name) + "-" + dateFormat.format(date) + ".json";
        // The posted data is returned unchanged as the file body; the audit entry records both the
        // role name and the generated file name.
        return createFileDownloadResponseWithAuditTemplateAndParams(data, fileName, AuditTemplateType.PSS_ROLE_EXPORT, name, fileName);
    }
}
