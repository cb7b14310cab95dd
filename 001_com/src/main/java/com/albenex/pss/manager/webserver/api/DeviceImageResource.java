/*
 * REST sub-resource for one device image, addressed by its numeric id, supporting read, update and
 * delete. Each handler loads the image through a read-only context. The edit handlers then check
 * the type-specific edit permission before changing the image and saving it through the device
 * image logic with the audit session. The static createJson and updateFromAdto are shared with
 * DeviceImagesResource to build responses and apply client input.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

@PssPermissionRequired(
    {
        PssPermission.DEVICE_IMAGES_VIEW,
        PssPermission.DOCK_CONTROLLER_IMAGES_VIEW,
        PssPermission.EDGE_CONTROLLER_IMAGES_VIEW
    }
)
public class DeviceImageResource extends PssSubResource {
    private final long id;

    public DeviceImageResource(PssResourceContext ctxt, long id) {
        super(ctxt);
        this.id = id;
    }

    @GET
    public DeviceImageAdto getDeviceImageResource() {
        return createJson(this, findDeviceImage(id));
    }

    @PUT
    @PssPermissionRequired(
        {
            PssPermission.DEVICE_IMAGES_EDIT,
            PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
            PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
            PssPermission.VEHICLE_IMAGES_EDIT
        }
    )
    public DeviceImageAdto update(DeviceImageAdto adto) {
        // Throws 404 for an unknown id and 403 when the caller lacks edit permission for this
        // image's type.
        DeviceImage image = findEditableDeviceImage(id);
        updateFromAdto(image, adto);
        deviceLogic().images().updateDeviceImage(image, getAuditSession());
        return createJson(this, image);
    }

    @DELETE
    @PssPermissionRequired(
        {
            PssPermission.DEVICE_IMAGES_EDIT,
            PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
            PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
            PssPermission.VEHICLE_IMAGES_EDIT
        }
    )
    public void deleteDeviceImage() {
        DeviceImage deviceImage = findEditableDeviceImage(id);
        // Default images are refused with 400 before anything is changed.
        if (deviceImage.getIsDefault())
            throw badRequest("Default device images cannot be deleted");
        deviceImage.delete();
        // The deletion is saved through the same updateDeviceImage call used for edits, with the
        // audit session.
        deviceLogic().images().updateDeviceImage(deviceImage, getAuditSession());
        // purge image file
        getLogic().addAttachedFilePurgeTask();
    }

    private DeviceImage findDeviceImage(long id) {
        // The context is closed on return, so the entity is used after the context that loaded it
        // has closed.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            DeviceImage deviceImage = ctxt.db.deviceImages.getById(id);

            // An unknown id becomes a 404 response.
            if (deviceImage == null)
                throw new WebApplicationException(Response.Status.NOT_FOUND);
            return deviceImage;
        }
    }

    private DeviceImage findEditableDeviceImage(long id) {
        DeviceImage deviceImage = findDeviceImage(id);
        // Passing true checks the edit permission for the image's type rather than the view
        // permission.
        if (!DeviceImagesResource.hasPermissionsForImage(this, deviceImage, true))
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        return deviceImage;
    }

    public static DeviceImageAdto createJson(PssResource resource, DeviceImage image) {
        DeviceImageAdto adto = new DeviceImageAdto(image);
        // readOnly is true when the caller lacks edit permission for this image's type.
        adto.readOnly = !DeviceImagesResource.hasPermissionsForImage(resource, image, true);
        // For example, if the type supports auto-default and the firmware-use-latest-by-default
        // setting is on, this is false; in every other case it is true.
        adto.canEditDefault = !image.getImageType().supportsAutoDefault() || !resource.getLogic().getSettings().getFirmwareUseLatestByDefault();
        return adto;
    }

    public static void updateFromAdto(DeviceImage image, DeviceImageAdto adto) {
        // An empty name is rejected with 400 before any field is written, so the image is left
        // untouched.
        if (StringUtil.isEmpty(adto.name))
            throw new WebApplicationException(
                Response.status(Response.Status.BAD_REQUEST).entity("Device image name cannot be null").build()
            );
        image.setName(adto.name);
        image.setIsDefault(adto.isDefault);
    }
}
