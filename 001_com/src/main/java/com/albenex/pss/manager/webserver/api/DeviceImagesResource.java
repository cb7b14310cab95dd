/*
 * Collection-level REST resource for device images. It routes numeric ids to DeviceImageResource,
 * lists images filtered by groups of image types, creates an image record from an uploaded
 * attachment, and offers upload-progress subscriptions on a feed. The flow is: create-attachment
 * defines an attached file, the file is uploaded, and a POST on the collection turns the
 * attachment's parsed image file into a DeviceImage. DeviceImageSubscription buffers the latest
 * status and result and hands them to the feed as a single event. It also holds shared helpers for
 * per-type permission checks and for mapping image access exceptions to web errors.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileUploadMetadataAdto;
import com.albenex.pss.manager.webserver.api.dto.AttachedFileWithMetadata;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.apache.cxf.jaxrs.model.wadl.Description;

@PssPermissionRequired(
    {
        PssPermission.DEVICE_IMAGES_VIEW,
        PssPermission.DOCK_CONTROLLER_IMAGES_VIEW,
        PssPermission.EDGE_CONTROLLER_IMAGES_VIEW,
        PssPermission.VEHICLE_IMAGES_VIEW
    }
)
public class DeviceImagesResource extends PssSubResource {

    // Used only to log unexpected failures while reading an image file.
    private static final Log LOG = Log.makeLog();

    public DeviceImagesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @Path("/{deviceImageId:\\d+}")
    public DeviceImageResource getPssGroupResource(@PathParam("deviceImageId") long deviceImageId) {
        // The path pattern admits only digits; id 0 returns null, which JAX-RS answers with 404.
        return deviceImageId != 0 ? new DeviceImageResource(getResourceContext(), deviceImageId) : null;
    }

    @POST
    @PssPermissionRequired(
        {
            PssPermission.DEVICE_IMAGES_EDIT,
            PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
            PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
            PssPermission.VEHICLE_IMAGES_EDIT
        }
    )
    public DeviceImageAdto createDeviceImage(DeviceImageAdto adto) {
        // Looks up the attachment named by fileId, together with its metadata, for the current
        // request.
        AttachedFileWithMetadata attachmentMetadata = AttachedFiles.getAttachedFileWithMetadata(getResourceContext().getHttpRequest(), adto.fileId);

        // Both are required: the attachment must exist and must have been parsed as a device image
        // file; otherwise the response is 404.
        if (attachmentMetadata != null && attachmentMetadata.getDeviceImageFile() != null) {
            DeviceImage image = new DeviceImage(attachmentMetadata.getAttachedFile(), attachmentMetadata.getDeviceImageFile());
            // Permission is checked against the type taken from the new image, before anything is
            // saved.
            if (!hasPermissionsForImage(this, image, true))
                throw new WebApplicationException(Response.Status.FORBIDDEN);
            // May throw 400 for an empty name, which also happens before saving.
            DeviceImageResource.updateFromAdto(image, adto);
            deviceLogic().images().updateDeviceImage(image, getAuditSession());
            return DeviceImageResource.createJson(this, image);
        }
        else {
            throw new WebApplicationException(Response.Status.NOT_FOUND);
        }
    }

    @GET
    public List<DeviceImageAdto> getAllImages() {
        // A call with no arguments passes an empty array, which lists images of every type.
        return getDeviceImages();
    }

    @GET
    @Path("/devices")
    public List<DeviceImageAdto> getImagesForDevices() {
        return getDeviceImages(DeviceImage.RECORDER_IMAGE_TYPES);
    }

    @GET
    @Path("/dock-controllers")
    public List<DeviceImageAdto> getDeviceImagesForDockControllers() {
        return getDeviceImages(DeviceImage.DOCK_PLATFORM_TYPES);
    }

    @GET
    @Path("/vehicles")
    public List<DeviceImageAdto> getDeviceImagesForvehicles() {
        return getDeviceImages(DeviceImage.VEHICLE_IMAGE_TYPES);
    }

    @GET
    @Path("/lte")
    public List<DeviceImageAdto> getDeviceImagesForLte() {
        return getDeviceImages(DeviceImage.LTE_IMAGE_TYPES);
    }

    @GET
    @Path("/edge-controllers")
    public List<DeviceImageAdto> getDeviceImagesForEdgeControllers() {
        // A single type is passed as a one-element array.
        return getDeviceImages(DeviceImage.DeviceImageType.edge_controller);
    }

    private List<DeviceImageAdto> getDeviceImages(DeviceImage.DeviceImageType... imageTypes) {
        // Both an explicit null array and a call with no arguments (an empty array) return all
        // images.
        if (imageTypes == null || imageTypes.length == 0)
            imageTypes = new DeviceImage.DeviceImageType[] { null };

        // Results are appended type by type in array order, so a type listed twice would add its
        // images twice.
        List<DeviceImageAdto> deviceImagesAdto = new ArrayList<>();

        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            for (DeviceImage.DeviceImageType imageType : imageTypes) {
                // A null type is the case the comment above uses to return all images.
                List<DeviceImage> images = ctxt.db.deviceImages.getImages(false, imageType, null);
                for (DeviceImage image : images)
                    deviceImagesAdto.add(new DeviceImageAdto(image));
            }
            // The DTOs are built before the context closes, while the entities are still attached
            // to it.
            return deviceImagesAdto;
        }
    }

    @POST
    @Path("/create-attachment")
    @PssPermissionRequired(
        {
            PssPermission.DEVICE_IMAGES_EDIT,
            PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
            PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
            PssPermission.VEHICLE_IMAGES_EDIT
        }
    )
    @Description("Create a new attachment definition and returns the details.  The file can then be posted to /api-upload/attachment/[ID] where [ID] is the id returned in the response.  Note that the Content-Length http header must be sent in the file upload.")
    public AttachedFileUploadMetadataAdto createAttachment(AttachedFileUploadMetadataAdto data) {
        // Creates only the attachment record; the file itself is uploaded separately, as the
        // description says.
        return createAttachedFile(data, AttachedFile.AttachmentType.DEVICE_IMAGE);
    }

    @POST
    @Path("/subscribe")
    @PssPermissionRequired(
        {
            PssPermission.DEVICE_IMAGES_EDIT,
            PssPermission.DOCK_CONTROLLER_IMAGES_EDIT,
            PssPermission.EDGE_CONTROLLER_IMAGES_EDIT,
            PssPermission.VEHICLE_IMAGES_EDIT
        }
    )
    @Operation(summary = "Creates a subscription request for image upload", responses = {
            @ApiResponse(responseCode = "200", description = "Subscription request created.", content = @Content(mediaType = "application/json", array = @ArraySchema(schema = @Schema(implementation = CreateSubscriptionResponseAdto.class)))),
            @ApiResponse(responseCode = "400", description = "Invalid request"),
            @ApiResponse(responseCode = "401", description = "Missing authentication header"),
            @ApiResponse(responseCode = "403", description = "Expired or invalid token")
    })
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        // A missing request body is rejected before any feed is looked up.
        if (data == null)
            throw noData();

        FeedController controller = getFeedController(data.feedId);
        DeviceImageSubscription subscription = new DeviceImageSubscription(controller);
        // The returned id lets the client match later upload events on the feed to this
        // subscription.
        controller.addSubscription(subscription);
        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    public static DeviceImageFile getDeviceImageFile(Logic logic, long imageId) {
        // The two public overloads differ only in the lookup key, a numeric id or a uuid, and both
        // share the same error mapping.
        return getDeviceImageFile(() -> logic.deviceLogic().imageAccess().getDeviceImageFile(imageId));
    }

    public static DeviceImageFile getDeviceImageFile(Logic logic, String imageUuid) {
        return getDeviceImageFile(() -> logic.deviceLogic().imageAccess().getDeviceImageFile(imageUuid));
    }

    // Maps failures to web errors: not found becomes 400 "Invalid image id.", a remote failure
    // becomes ImageFetchException, unreadable and invalid images get their message keys, and
    // anything else is logged and reported as unreadable. The catch for Throwable must stay last.
    private static DeviceImageFile getDeviceImageFile(DeviceImageFileProvider imgProvider) {
        try {
            return imgProvider.getImage();
        }
        catch (DeviceImageAccessLogic.ImageNotFoundException e) {
            throw badRequest("Invalid image id.");
        }
        catch (DeviceImageAccessLogic.RemoteImageException e) {
            throw new ImageFetchException();
        }
        catch (DeviceImageAccessLogic.CannotReadImageException e) {
            throw new PssWebApplicationException("errorUpgradeCannotReadImage");
        }
        catch (InvalidImageException e) {
            throw new PssWebApplicationException("errorUpgradeInvalidImage");
        }
        catch (Throwable t) {
            LOG.error(t, "Unexpected error reading image file");
            throw new PssWebApplicationException("errorUpgradeCannotReadImage");
        }
    }

    // Lets a lambda throw the checked image access exceptions listed here.
    public interface DeviceImageFileProvider {
        DeviceImageFile getImage() throws DeviceImageAccessLogic.ImageNotFoundException, DeviceImageAccessLogic.RemoteImageException, DeviceImageAccessLogic.CannotReadImageException, InvalidImageException;
    }

    // canEdit chooses between the edit and view permission for the type's group. For example, m500
    // with canEdit false needs VEHICLE_IMAGES_VIEW. Any type not listed falls to the default case
    // and is denied.
    static boolean hasPermissionsForImage(PssResource resource, DeviceImage image, boolean canEdit) {
        boolean allowed;
        switch (image.getImageType()) {
            case dock_controller:
            case smart_dock:
                allowed = canEdit ? resource.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_EDIT) : resource.hasPermission(PssPermission.DOCK_CONTROLLER_IMAGES_VIEW);
                break;
            case edge_controller:
                allowed = canEdit ? resource.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_EDIT) : resource.hasPermission(PssPermission.EDGE_CONTROLLER_IMAGES_VIEW);
                break;
            case m500:
            case m500e:
                allowed = canEdit ? resource.hasPermission(PssPermission.VEHICLE_IMAGES_EDIT) : resource.hasPermission(PssPermission.VEHICLE_IMAGES_VIEW);
                break;
            case v700:
            case lte:
            case apk:
            case pss3:
            case pss4:
            case pss4_v500:
            case pss4_v200:
            case pss:
            case svx:
                allowed = canEdit ? resource.hasPermission(PssPermission.DEVICE_IMAGES_EDIT) : resource.hasPermission(PssPermission.DEVICE_IMAGES_VIEW);
                break;
            default:
                allowed = false;
        }
        return allowed;
    }

    static class DeviceImageSubscription extends FeedLogicSubscription {
        /**
         * Starts as PENDING_UPLOAD, so the first event reports that state even before any update
         * arrives.
         */
        private DeviceImageUploadStatus status = DeviceImageUploadStatus.PENDING_UPLOAD;
        private DeviceImageAttachmentUploadResult result;

        public DeviceImageSubscription (FeedController feed) {
            super(feed);
        }

        @Override
        public FeedEventAdto createEvent() {
            // Make sure that we only have one status update in
            // the buffer.
            synchronized (this) {
                // Each field is taken and cleared on its own, so only the latest update of each
                // survives between reads. For example, UPLOADING followed by PROCESSING before a
                // read sends only PROCESSING.
                DeviceImageUploadStatus currentStatus = null;
                DeviceImageAttachmentUploadResult currentResult = null;
                if (this.status != null) {
                    currentStatus = this.status;
                    this.status = null;
                }
                if (this.result != null) {
                    currentResult = this.result;
                    this.result = null;
                }
                if (currentResult != null || currentStatus != null)
                    return new FeedEventAdto.DeviceImageUpload(currentStatus, currentResult);
                // Returns null when nothing has changed since the last event.
                return null;
            }
        }

        /**
         * A null status is ignored; the synchronized method shares its lock with createEvent, so a
         * read never sees a half-written update.
         */
        public synchronized void imageStatusUpdated(DeviceImageUploadStatus status) {
            if (status != null) {
                this.status = status;
                triggerEvent();
            }
        }

        /**
         * A result also sets the status, COMPLETE when a DTO is present and ERROR otherwise, so a
         * result event always carries the matching status.
         */
        public synchronized void imageAttachmentUpdated(DeviceImageAttachmentUploadResult result) {
            if (result != null) {
                this.result = result;
                if (this.result.getSuccessDeviceImageAdto() != null)
                    this.status = DeviceImageUploadStatus.COMPLETE;
                else
                    this.status = DeviceImageUploadStatus.ERROR;
                triggerEvent();
            }
        }
    }

    /**
     * Enumerates the different stages of a device upload.
     */
    public enum DeviceImageUploadStatus {
        // The subscription has been created but the attachment has not yet been uploaded.
        PENDING_UPLOAD,
        // The attachment is uploading. No data is updated in this state, it's just a
        // simple signal to update the UI to reflect the current progress.
        UPLOADING,
        // The uploaded file is being processed by the actual firmware image parsing logic.
        PROCESSING,
        // The upload has been successful.
        COMPLETE,
        // Signals that the upload attempt failed.
        ERROR
    }
}
