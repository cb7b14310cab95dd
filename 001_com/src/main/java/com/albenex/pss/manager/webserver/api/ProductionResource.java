/*
 * Provides production-line endpoints. create-eeprom builds an EEPROM image with the MkPss2Eeprom
 * tool and makes sure a device record exists for the device id the tool reports. import records a
 * video file's metadata, audits it, and then streams the request body into the device through
 * ImportFileUtil. check-serial finds a device by serial, checks that it sits at the requested dock
 * controller, sends any device previously touch-assigned at that location back to base, and starts
 * a production touch assign for the operator. The static activeTouchAssign map links these calls:
 * check-serial writes to it, and the touch-assign initiator's badge callbacks clear it.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.util.MkPss2Eeprom;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
@Path("/production")
public class ProductionResource extends PssRootResource {
    
    private static final Log LOG = Log.makeLog();
    
    /**
     * Maps a location's toString text to the device last put into touch assign there. Being
     * static, it is shared by every instance and by concurrent requests, hence the
     * ConcurrentHashMap.
     */
    private static final ConcurrentHashMap<String, DeviceController> activeTouchAssign = 
        new ConcurrentHashMap<>();
    
    @POST
    @Path("/create-eeprom")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/octet-stream")
    public byte[] getSerialBlob(CreateEepromAdto request) {
        // Validation runs first, so a null body or a missing serial is rejected before the tool is
        // prepared.
        validateCreateEeprom(request);
       
        MkPss2Eeprom mkpss2eeprom;
        String serialNumber;
        try {
            // The constructor reports a missing executable as FileNotFoundException, which becomes
            // a 500.
            mkpss2eeprom = new MkPss2Eeprom();
            serialNumber = null;
        } catch (FileNotFoundException ex) {
            LOG.error(ex, "Failed to find mkpss2eeprom executable");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
            
        try {
            // serialNumber takes precedence. A body with both serialNumber and serialNumber2
            // builds a v1 image, although validation still demanded versionMax because
            // serialNumber2 was present.
            if (request.serialNumber != null) {
                serialNumber = request.serialNumber;
                mkpss2eeprom.mkEepromV1(request.serialNumber);
            } else {
                serialNumber = request.serialNumber2;
                mkpss2eeprom.mkEepromV2(request.serialNumber2, request.versionMax);
            }
        } catch (MkPss2Eeprom.MkPss2EepromException ex) {
            LOG.error(ex, "Failure while making eeprom for %s", serialNumber);
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        } finally {
            // The tool's stderr is logged at error level on success and on failure alike, since
            // this runs in finally.
            LOG.error("\n### MKPSS2EEPROM STDERR ###\n%s", mkpss2eeprom.getStdErr());
        }
        
        // read \ create device in manager database
        Device device;
        // The read-only context is closed before configureDevice runs, so lookup and creation
        // happen as separate steps.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            device = ctxt.db.devices.find(mkpss2eeprom.getDid());
            if (device != null) {
                LOG.info("Device %s already exists in database", mkpss2eeprom.getDid());
            }
        }
        if (device == null) {
            // The did reported by the tool fills both of the first two metadata fields.
            DeviceMetadata deviceMetadata = new DeviceMetadata(mkpss2eeprom.getDid(), 
                mkpss2eeprom.getDid(), 0, false);
            device = getLogic().configureDevice(deviceMetadata);
            if (device == null) {
                LOG.error("Failed to create device record in database");
                throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
            }
        }
        
        // The image bytes are returned whether the device record was found or newly created.
        return mkpss2eeprom.getEeprom();
    }
    
    private void validateCreateEeprom(CreateEepromAdto adto) {
        // Rules: a null body gives noData(). Without serialNumber2, serialNumber is required. With
        // serialNumber2, versionMax is required. For example, {serialNumber2:"A"} with no
        // versionMax gives 400.
        if (adto == null) {
            throw noData();
        }

        if (adto.serialNumber2 == null) {
            if (adto.serialNumber == null) {
                throw badRequest("No serial number in request");
            }
        } else {
            if (adto.versionMax == null) {
                throw badRequest("No max version in request");
            }
        }
    }
    
    /**
     * Request body for create-eeprom. serialNumber selects the v1 image; serialNumber2 together
     * with versionMax selects v2.
     */
    public static class CreateEepromAdto {
        public String serialNumber;
        public String serialNumber2;
        public Integer versionMax;
    }
    
    @POST
    @Path("/import")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    public void importVideo(@QueryParam("deviceId") String deviceId,
            @QueryParam("filename") String rawFilename,
            InputStream videoContent) 
    {
        if (StringUtil.isEmpty(deviceId)) {
            String error = "No device id";
            LOG.error(error);
            throw badRequest(error);
        }
        
        final Logic logic = getLogic();
        // The device must already have a controller here, even though the transfer below uses
        // findOrAddDeviceController.
        final DeviceController dc = logic.deviceLogic().findDeviceController(deviceId);
        if (dc == null) {
            throw badRequest("Device not found");
        }
        
        // The empty check runs after sanitizing, so a name that sanitizes to empty is rejected as
        // well.
        String filename = FileUtil.sanitizeFilename(rawFilename);
        if (StringUtil.isEmpty(filename)) {
            String error = "No filename";
            LOG.error(error);
            throw badRequest(error);
        }
        
        final Date startTime = new Date();
        final Device device = dc.getDevice();
        assert device != null;
        
        // A one-element array lets the lambda record its decision. It stays false unless the
        // callback runs and finds the file's content not okay, and the same value is returned to
        // the save logic.
        boolean[] proceed = {false};
        VideoFile videoFile = getLogic().videoLogic().saveOrUpdateVideoFileForImportedFile(
            device, filename, null, startTime, null, false, null, vf -> {
            proceed[0] = !vf.isContentOkay();
            return proceed[0];
        });
        
        // A file whose content is already okay ends the call here, with no audit entry and no read
        // of the body.
        if (!proceed[0]) {
            LOG.warn("File already exists %s %s", filename, device);
            return;
        }
        String message = String.format(
            "Production test: %s metadata is imported successfully", filename);
        
        // The audit entry is written before the transfer, so the metadata import is recorded even
        // if the transfer later fails.
        AuditEntry auditEntry = new AuditEntry(startTime, AuditEntry.EventType.IMPORT_FILE_METADATA, 
            AuditSession.SYSTEM, message);
        auditEntry.setAffectedVideoFile(videoFile);
        auditEntry.setAffectedDevice(device);
        getLogic().log(auditEntry);
        
        // when import has been successfully audited, transfer contents
        HttpServletRequest request = getHttpRequest();
        // A value of -1 means the client sent no length, and importFile needs an exact byte count.
        long length = request.getContentLengthLong();
        if (length == -1) {
            String error = "Uploads must specify Content-Length header";
            LOG.error(error);
            throw badRequest(error);
        }
        
        try {
            DeviceController deviceController = logic.deviceLogic().findOrAddDeviceController(deviceId);
            DownloadImpl importFile = ImportFileUtil.importFile(deviceController, 
                videoFile.getName(), length, videoContent, null, null, null);
            // A state other than done maps FileTooLarge to 413 and every other abandon cause to
            // 500, with the import status in the response body.
            if (importFile.getState() != DownloadState.sDone) {
                if (importFile.getAbandonCause() == DownloadStatus.AbandonCause.FileTooLarge) {
                    String error = "Import video too large";
                    LOG.error(error);
                    throw new WebApplicationException(Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE)
                        .entity(error).build());
                } else {
                    String error = String.format("Failed to import video, import status %s", 
                        importFile.getStatus());
                    LOG.error(error);
                    throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                        .entity(error).build());
                }
            }
        } catch (InterruptedException ex) {
            String error = "Upload interrupted";
            LOG.error(ex, error);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                .entity(error).build());
        }
    }
    
    @POST
    @Path("/check-serial")
    public SerialCheckResultAdto checkSerialNumber(SerialCheckAdto data) {
        // Find the device by serial, check it is docked at the requested dock controller,
        // return any device still active at that location, then start a touch assign for the operator
        final Logic logic = getLogic();
        // Scans all devices and takes the first whose serial matches.
        DeviceController controller = logic.deviceLogic().getAllDevices().stream()
            .filter(dc -> StringUtil.areEqual(data.serial, dc.getSerialNumber()))
            .findFirst().orElse(null);
        if (controller == null) {
            return serialCheckError("No device with serial " + data.serial);
        }
        
        final AuditLocation currentLocation = controller.getCurrentDeviceLocation();
        // A null location means the device is not currently connected.
        if (currentLocation == null) {
            return serialCheckError("Device with serial " + data.serial + " is not connected to VideoManager");
        }

        // The dock controller id in the request must match the device's current dock, otherwise an
        // error naming the actual location is returned.
        if (!StringUtil.areEqual(data.dockControllerId, currentLocation.getDockControllerDid())) {
            return serialCheckError("Device with serial " + data.serial + " is connected at a different location"
                + " (" + currentLocation + ")");
        }
        
        final String location = currentLocation.toString();
        DeviceController currentlyActiveAtLocation = activeTouchAssign.get(location);
        // Any device previously assigned at this location is sent back to base before the new one
        // takes its place.
        if (currentlyActiveAtLocation != null) {
            LOG.info("Returning %s to base", currentlyActiveAtLocation.getDid());
            currentlyActiveAtLocation.requestReturnToBase(true, true, false);
        }
        
        // The device is recorded before the operator check, so an unknown operator still leaves
        // this device as the active one at the location.
        activeTouchAssign.put(location, controller);
        
        PssUserOrGroup operator = logic.userAndGroupLogic().findPssUser(data.operator);
        if (operator == null) {
            return serialCheckError("User " + data.operator + " does not exist");
        }
        
        try {
            // Waits the configured time before starting the touch assign; the log text ties this
            // wait to the previous device returning. The wait happens even when no previous device
            // was found.
            Thread.sleep(logic.getInitSettings().getProductionSerialCheckWaitTimeMs());
        } catch (InterruptedException ex) {
            LOG.error("Interrupted while waiting for previous device to return", ex);
            return serialCheckError("Error while checking device");
        }
        
        // The initiator carries the location, so its badge callbacks can clear the matching map
        // entry.
        deviceLogic().productionMode_touchAssignDevice(controller, operator, 
            new ProductionTouchAssignInitiator(location), getAuditSession());
        
        SerialCheckResultAdto response = new SerialCheckResultAdto();
        response.found = true;
        return response;
    }
    
    /**
     * Error results sleep for the same configured time as a success, and an interrupt during that
     * sleep is ignored.
     */
    private SerialCheckResultAdto serialCheckError(String error) {
        SerialCheckResultAdto result = new SerialCheckResultAdto();
        result.error = error;
        try {
            Thread.sleep(getLogic().getInitSettings().getProductionSerialCheckWaitTimeMs());
        } catch (InterruptedException ex) { }
        return result;
    }
    
    /**
     * Touch-assign initiator for production checks. It accepts any device, reports itself as
     * local, uses the production beep duration as the badge-collection timeout, and on badge
     * removal or return drops the map entry for its location. Its other notifications do nothing.
     */
    private class ProductionTouchAssignInitiator implements TouchAssignInitiator<DeviceController> {
        String location;
        Instant start;
        ProductionTouchAssignInitiator(String location) {
            this.location = location;
            // The start time is fixed when the initiator is created, just before the touch assign
            // begins.
            this.start = DateUtil.getInstant();
        }
        
        @Override
        public String getName() {
            return "production-test-serial-check";
        }

        @Override
        public Instant getStartTime() {
            return start;
        }

        @Override
        public boolean isDeviceInScope(DeviceController device) {
            return true;
        }

        @Override
        public long getCollectBadgeTimeoutMs() {
            return getLogic().getInitSettings().getProductionSerialCheckBeepDurationMs();
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public void notifyAssignSuccessful() {
        }

        @Override
        public void notifyFailed() {
        }

        @Override
        public void notifyBadgeRemoved(DeviceController device) {
            // Removes the location's entry whichever device it currently maps to.
            activeTouchAssign.remove(location);
        }

        @Override
        public void notifyBadgeReturned(DeviceController device) {
            activeTouchAssign.remove(location);
        }
        
        @Override
        public void notifySuccess() {
        }
    }
    
    /**
     * check-serial request: the device serial, the dock controller id it must be docked at, and
     * the user name passed to findPssUser.
     */
    public static class SerialCheckAdto {
        String serial;
        String dockControllerId;
        String operator;
    }
    
    /**
     * found is true only on the success path. Every early return sets error instead.
     */
    public static class SerialCheckResultAdto {
        boolean found;
        String error;
    }
    
}
