/*
 * Exposes REST endpoints to list, create, update and delete file containers. Create and update
 * both go through validateFileContainerAdto, which rejects a missing body, a name already held by
 * another stored container, and fields the container type needs but lacks. Only after that is the
 * DTO copied onto an entity and committed in a Hibernate thread context. Delete does not remove
 * the row: it stamps a deletion time, and it is refused while any non-deleted file space still
 * points at the container.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.filestore.S3ConnectionParams;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileContainer.FileContainerType;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.webserver.api.dto.FileContainerAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.STORAGE_CONFIG_VIEW)
public class FileContainersResource extends PssSubResource {

    public FileContainersResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<FileContainerAdto> getFileContainers() {
        // Every container the storage logic returns is wrapped in a DTO; nothing is filtered at
        // this level.
        return this.getLogic().fileStorageLogic().getFileContainers()
                .stream().map(fc -> new FileContainerAdto(fc)).collect(Collectors.toList());
    }

    @POST
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public FileContainerAdto createFileContainer(FileContainerAdto fcAdto) {
        // Validation must come first: it turns a null body into a 400 and guarantees a non-null
        // type before type is read on the next lines.
        this.validateFileContainerAdto(fcAdto);
        if (fcAdto.type == FileContainerType.STANDARD_FILE_SYSTEM) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Can't create standard file system").build());
        }
        // Licensed object-store types are refused with 401 and the missing feature attached,
        // before any entity is created.
        if (fcAdto.type.requiresObjectStoreLicence() && !PssOptionalFeature.hasObjectStorage()) {
            throw new PssWebApplicationException(Response.Status.UNAUTHORIZED, "errorNoLicence", PssOptionalFeature.OBJECT_STORAGE);
        }
        FileContainer fileContainer = new FileContainer();
        fcAdto.updateEntity(fileContainer);
        // The context is closed by try-with-resources; save and commit happen inside it so the
        // returned DTO is built from the persisted entity.
        try (PssHibernateThreadContext ctxt = this.getLogic().getContext()) {
            ctxt.db.fileContainers.save(fileContainer);
            ctxt.commit();
        }
        return new FileContainerAdto(fileContainer);
    }

    @PUT
    @Path("/{id:\\d+}")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public FileContainerAdto updateFileContainer(@PathParam("id") long id, FileContainerAdto fcAdto) {
        // The path id overrides any id in the body, so the duplicate-name check skips this very
        // container. For example, saving container 5 under its current name passes because the
        // matching row has id 5. The null guard leaves the 400 to validation instead of throwing a
        // NullPointerException here.
        if (fcAdto != null) {
            fcAdto.id = id;
        }
        this.validateFileContainerAdto(fcAdto);
        try (PssHibernateThreadContext ctxt = this.getLogic().getContext()) {
            // Validation has already closed its read-only context; this write context is opened
            // separately.
            FileContainer fileContainer = ctxt.db.fileContainers.get(id);
            if (fileContainer == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            } else if (fileContainer.getDeletionTimeStamp() != null) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Can't update deleted file container").build());
            }
            // The entity is modified inside the open context and persisted by commit. The storage
            // logic is notified only after commit, so it sees the committed state.
            fcAdto.updateEntity(fileContainer);
            ctxt.commit();
            this.getLogic().fileStorageLogic().fileContainerUpdated(fileContainer);
            return new FileContainerAdto(fileContainer);
        }
    }

    @DELETE
    @Path("/{id:\\d+}")
    @PssPermissionRequired(PssPermission.STORAGE_CONFIG_EDIT)
    public void deleteFileContainer(@PathParam("id") long id) {
        try (PssHibernateThreadContext ctxt = this.getLogic().getContext()) {
            FileContainer fileContainer = ctxt.db.fileContainers.get(id);
            if (fileContainer == null) {
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            }
            // Check whether the filecontainer is in use before allowing it to be deleted.
            for (FileSpace fs : this.getLogic().getSettings().getFileSpaces()) {
                // Ids are compared as long values, and file spaces marked deleted are ignored.
                // Because this check runs first, an in-use standard container reports the in-use
                // error rather than the standard-type one.
                if (!fs.isDeleted() && fs.getFileContainer().getId().longValue() == id) {
                    throw new PssWebApplicationException("errorFileContainerInUse");
                }
            }
            if (fileContainer.getType() == FileContainerType.STANDARD_FILE_SYSTEM) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Cannot delete standard filesystem").build());
            }
            // Soft delete: the row stays, and the timestamp is what later blocks updates.
            fileContainer.setDeletionTimeStamp(new Date());
            ctxt.commit();
        }
    }

    /**
     * Checks run in a fixed order: null body, duplicate name, missing name, missing type, then the
     * fields each type requires. The first failure is thrown.
     */
    private void validateFileContainerAdto(FileContainerAdto adto) {
        if (adto == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No adto provided").build());
        }
        try (PssHibernateThreadContext ctxt = this.getLogic().getReadOnlyContext()) {
            List<FileContainer> fileContainers = ctxt.db.fileContainers.findAll();
            for (FileContainer fc : fileContainers) {
                // A clash counts only when the names match and the ids differ. On create the id is
                // whatever the client sent, usually null, so any equal name is rejected.
                if (StringUtil.areEqual(fc.getName(), adto.name) && !fc.getId().equals(adto.id)) {
                    throw new PssWebApplicationException("errorFileContainerDuplicateContainerName");
                }
            }
        }
        if (adto.name == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container name").build());
        }
        if (adto.type == null) {
            throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container type").build());
        }
        // Only the three cloud types need a bucket and an endpoint; the other types pass with just
        // a name and type.
        if (adto.type == FileContainerType.OBJECT_STORE_S3 || adto.type == FileContainerType.BLOB_STORE_AZURE || adto.type == FileContainerType.OBJECT_STORE_GCP) {
            if (StringUtil.isEmpty(adto.bucketName)) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container bucket name").build());
            }
            if (StringUtil.isEmpty(adto.endpoint)) {
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container endpoint").build());
            }

            if (adto.type == FileContainerType.OBJECT_STORE_GCP) {
                if (StringUtil.isEmpty(adto.secret)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container secret").build());
                } else if (!StringUtil.areEqual(adto.secret, "-(noChange)-") && !StringUtil.areEqual(adto.secret, "gcp-iam-role") && !isValidJSON(adto.secret)) {
                    throw new PssWebApplicationException("errorFileContainerInvalidGcpKey");
                }
                if (StringUtil.isEmpty(adto.projectId)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container project id").build());
                }
                if (StringUtil.isEmpty(adto.location)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container location").build());
                }
            } else {
                // S3 and Azure containers authenticate with a key and secret pair instead of a
                // project and location.
                if (StringUtil.isEmpty(adto.key)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container key").build());
                }
                if (StringUtil.isEmpty(adto.secret)) {
                    throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Missing file container secret").build());
                }
            }

            // For S3 the endpoint must let S3ConnectionParams derive a region; a null region is
            // rejected.
            if (adto.type == FileContainerType.OBJECT_STORE_S3 && S3ConnectionParams.getRegionFromEndpoint(adto.endpoint) == null) {
                throw new PssWebApplicationException("errorFileContainerInvalidEndpoint");
            }
        }
    }

    /**
     * Returns true only for a JSON object. An array, or a primitive such as 42, returns false, and
     * malformed text is caught and also returns false.
     */
    boolean isValidJSON(String content) {
        try {
            JsonElement json = JsonParser.parseString(content);
            return json.isJsonObject();
        } catch (JsonSyntaxException e) {
            return false;
        }
    }
}
