/*
 * Serves the theme-resource REST endpoints. It lists one entry per theme resource type, accepts
 * uploaded files, sets or clears the file for a type, and reads, writes and exports the style
 * settings. Stored resources are read in a read-only Hibernate context. Any change is then passed
 * to the theme resource logic after that context has closed. Style settings are read and written
 * through the settings resource's locked helpers. Clients first register an upload with
 * create-attachment and then send the resulting file id to the PUT for a type.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.themeResource.ThemeResourceLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ThemeConfig;
import com.albenex.pss.manager.model.ThemeResource;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeResourceAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleAdto;
import com.albenex.pss.manager.webserver.api.dto.ThemeStyleConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.util.Objects;
import org.springframework.stereotype.Controller;

@Controller
@Path("/theme-resources")
@PssPermissionRequired(PssPermission.THEME_RESOURCES_VIEW)
public class ThemeResourcesResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();
    /**
     * Pretty-printing Gson, used only to serialize the style config for export.
     */
    private static final Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(true);

    @GET
    public List<ThemeResourceAdto> getThemeResources() {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            List<ThemeResource> themeResources = ctxt.db.themeResources.findAll();
            List<ThemeResourceAdto> adtoList = new ArrayList<>();
            // Yields one entry per enum constant, in declaration order, even for types with no
            // stored row; those entries get a null resource. If several rows share a type, the
            // first in findAll order wins.
            for (ThemeResource.ThemeResourceType type : ThemeResource.ThemeResourceType.values()) {
                ThemeResource resource = themeResources.stream().filter(r -> r.getResourceType() == type).findFirst().orElse(null);
                adtoList.add(new ThemeResourceAdto(type, resource));
            }
            return adtoList;
        }
    }

    @POST
    @Path("/create-attachment")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
        // Registers the upload as a themed-resource attachment; its file id is later sent to
        // updateThemeResource.
        return createAttachedFile(data, AttachedFile.AttachmentType.THEMED_RESOURCE);
    }

    @PUT
    @Path("/{type}")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public ThemeResourceAdto updateThemeResource(@PathParam("type") ThemeResource.ThemeResourceType type, ThemeResourceAdto adto) {
        if (type == null) {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
        if (adto == null) {
            throw noData();
        }
        // A body without a resource type is accepted; only one that conflicts with the path is
        // rejected.
        if (adto.resourceType != null && adto.resourceType != type) {
            throw badRequest("Resource type in path does not match resource type in data");
        }
        ThemeResource resource;
        boolean delete;
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            resource = ctxt.db.themeResources.getByResourceType(type);
            // A missing file id means the resource for this type is being cleared, so the name is
            // not checked in that case.
            delete = adto.fileId == null;
            if (!delete) {
                if (resource == null) {
                    resource = new ThemeResource(type);
                }
                if (StringUtil.isEmpty(adto.name)) {
                    throw badRequest("Theme resource name cannot be blank");
                }
                resource.setName(adto.name);
                // A new file is attached and validated only when it differs from the current one.
                // Re-sending the same id changes just the name, and the bouncycastle equality
                // check copes with null ids.
                if (resource.getImageFile() == null || !Objects.areEqual(adto.fileId, resource.getImageFile().getId())) {
                    AttachedFile af = attachUploadedFile(adto.fileId);
                    try {
                        getLogic().themeResourceLogic().validateThemeResourceFile(type, af);
                    } catch (ThemeResourceLogic.InvalidThemeResourceException e) {
                        // A failed validation is logged and reported under the
                        // errorBadThemeResourceFile key with the validator's message.
                        LOG.error(e, "Cannot validate %s file %s", type, af.getOriginalFileName());
                        throw new PssWebApplicationException("errorBadThemeResourceFile", e.getMessage());
                    }
                    resource.setImageFile(af);
                }
            }
        }
        // The resource is null only when clearing a type that has no stored row, and then there is
        // nothing to update.
        if (resource != null) {
            // Runs after the read-only context is closed, with the delete flag deciding between
            // saving and removing.
            getLogic().themeResourceLogic().updateThemeResource(resource, getAuditSession(), delete);
        }
        // After a delete the response carries the type with a null resource.
        return new ThemeResourceAdto(type, delete ? null : resource);
    }

    @GET
    @Path("/style")
    public ThemeStyleConfigAdto getStyleSettings() {
        // Callers without edit permission still get the settings, but with the read-only flag set.
        boolean readOnly = !hasPermission(PssPermission.THEME_RESOURCES_EDIT);
        return SettingsResource.withLocked(this, s -> getLogic().themeResourceLogic().getThemeStyleSettings(s, readOnly));
    }

    @PUT
    @Path("/style")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public ThemeStyleConfigAdto putStyleSettings(ThemeStyleConfigAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }
        // The cleaned or default style is computed before the settings lock is taken, so the
        // updater only assigns it.
        ThemeStyleAdto clean = getLogic().themeResourceLogic().getCleanOrDefault(adto.config);
        SettingsResource.updateSettings(this, adto, updater -> {
            ThemeConfig config = updater.getThemeConfig();
            config.style = clean;
        });
        // Change notification fires only after the settings update has been applied.
        getLogic().themeResourceLogic().triggerThemeResourceConfigChanged();
        return getStyleSettings();
    }


    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    @Path("/style/export")
    @PssPermissionRequired(PssPermission.THEME_RESOURCES_EDIT)
    public Response exportStyleSettings() {
        String fileName = "theme-style.json";
        return SettingsResource.withLocked(this, s -> {
            // Read-only is false here because the endpoint already requires edit permission.
            ThemeStyleConfigAdto adto = getLogic().themeResourceLogic().getThemeStyleSettings(s, false);
            // Only the config part is exported, as UTF-8 JSON under the fixed name
            // theme-style.json, and the download is audited.
            return createFileDownloadResponse(StringUtil.toUtf8(gson.toJson(adto.config)), fileName, AuditTemplateType.THEME_RESOURCE_EXPORTED);
        });
    }
}
