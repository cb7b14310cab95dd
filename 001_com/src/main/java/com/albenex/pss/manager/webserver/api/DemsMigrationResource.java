/*
 * Imports videos from a DEMS migration in two calls. POST /dems/import checks the request and
 * finds or configures the camera device. It then finds or creates the VideoFile record, reserves
 * space for it in the target FileSpace, stores duration, resolution, codecs and hash, and returns
 * the file's path and id; with dryRun it runs the same checks but rolls back instead of saving.
 * POST /dems/import-complete then marks the file's content as present, wraps it in a new incident,
 * optionally storing evidence XML as a custom field, and logs an audit entry. Apart from a missing
 * body, every outcome is returned as a DemsImportStatus rather than thrown.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.DownloadFileName;
import com.albenex.pss.manager.metadata.CustomFieldMetadata;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.GeoLocation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldFamily;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.DemsImportVideoAdto;
import com.albenex.pss.manager.webserver.api.dto.DemsImportVideoResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DemsImportVideoResponseAdto.DemsImportStatus;
import com.albenex.pss.manager.webserver.api.dto.DemsMoveCompleteAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.springframework.stereotype.Controller;

@Controller
@Path("/dems")
@PssPermissionRequired(type = ApiAuthType.DIGEST, value = {PssPermission.DEMS_MIGRATION, PssPermission.ASSET_IMPORT})
public class DemsMigrationResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();
    // Scale for durations and frame timing on a VideoFile: 2.5 s becomes ceil(2.5 * 90000) =
    // 225000, and 25 fps gives 90000 / 25 = 3600 per frame.
    private static final int CLOCK_TIME = 90000;

    // X accepts either Z or a numeric offset, so the parsed start keeps its zone until it is
    // turned into an instant.
    private static final DateTimeFormatter REVEAL_TIMESTAMP_FORMATTER =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssX");

    @POST
    @Path("/import")
    public DemsImportVideoResponseAdto startVideoMigration(final DemsImportVideoAdto data,
                                                          @QueryParam("dryRun") boolean dryRun) {
        // Only a missing body is thrown; every later problem is answered with a status in the
        // response.
        if (data == null) {
            throw noData();
        }

        if (data.operator == null) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.NO_OPERATOR);
        }

        // The sanitized name becomes the record's name and local name; the unsanitized
        // data.fileName is kept later as the original name.
        String fileName = FileUtil.sanitizeFilename(data.fileName);
        Device device = null;
        PssUserOrGroup operator = null;

        // The target FileSpace comes from settings by path before any DB work; missing, deleted or
        // evacuating spaces are refused up front.
        FileSpace fs = getLogic().getSettings().getFileSpaceCollection().getFileSpaceWithPath(data.targetFilespace);
        if (fs == null || fs.isDeleted()) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.FILESPACE_DOES_NOT_EXIST);
        }

        if (fs.isEvacuate()) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.FILESPACE_EVACUATING);
        }

        // Retrieve device and user from DB
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            try {
                if (data.operator != null) {
                    // Unknown user or group names raise PssWebApplicationException, which is
                    // turned into OPERATOR_DOES_NOT_EXIST below.
                    operator = sanitizeUserOrGroupFromDto(UserNameAdto.forUserName(data.operator), false);
                }
            } catch (PssWebApplicationException ex) {
                LOG.warn("User or group does not exist: " + data.operator);
                return new DemsImportVideoResponseAdto(DemsImportStatus.OPERATOR_DOES_NOT_EXIST);
            }

            // With no camera id the device stays null and is created from data.cameraId further
            // down.
            if (!StringUtil.isEmpty(data.cameraId)) {
                device = ctxt.db.devices.find(data.cameraId);
            }
        }

        // FileSpace is encrypted, can't import into here
        if (fs.getEncryptionKey() != null) {
            // Checked before any device is configured, so an import into an encrypted space
            // creates nothing.
            return new DemsImportVideoResponseAdto(DemsImportStatus.FILESPACE_ENCRYPTED);
        }

        if (device == null) {
            if (dryRun) {
                // During dry run, we do not import the specified camera
                device = new Device(data.cameraId, 0);
            } else {
                // Outside a dry run the unknown camera is configured as a real device, so later
                // files from the same camera find it in the lookup above.
                DeviceMetadata deviceMetadata = new DeviceMetadata(data.cameraId, data.cameraId, 0, false);
                device = getLogic().configureDevice(deviceMetadata);
            }
        }

        ZonedDateTime startTime = ZonedDateTime.parse(data.startTime, REVEAL_TIMESTAMP_FORMATTER);
        Date startTimestamp = Date.from(startTime.toInstant());
        // End is start plus duration in milliseconds, truncated by the cast: 2.5 s adds 2500 ms.
        Date endTimestamp = Date.from(startTime.plus((long) (data.duration * 1000), ChronoUnit.MILLIS).toInstant());

        // One-element array so the lambda below can record its decision; it is only set in real
        // runs.
        boolean[] proceed = {false};
        VideoFile vf = null;
        // localName is the key used to find an earlier record of this file for the device.
        String localName = DownloadFileName.fromDeviceFileName(fileName);

        // Do read only db access while we figure out how to proceed
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // A transient device, such as the one built in dry run, is not stored, so the lookup
            // is skipped and vf stays null.
            if (!device.isTransient()) {
                vf = ctxt.db.videoFiles.find(device, localName, true, false);
            }
        }

        // A record deleted earlier is not revived by a new import.
        if (vf != null && vf.getDeletionTimeStamp() != null) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.VIDEO_DELETED);
        }

        // Captured before vf is replaced below, to choose SUCCESS_EXISTING_RECORD at the end.
        boolean existingRecord = (vf != null);
        if (dryRun) {
            if (vf == null) {
                vf = new VideoFile(device, localName, fileName, startTimestamp, endTimestamp, operator, false, null, 0,
                        0, operator);
            }
        } else {
            vf = getLogic().videoLogic().saveOrUpdateVideoFileForImportedFile(device, fileName, operator, startTimestamp
                    , endTimestamp, false, null, f -> {
                        // The callback answers true only when the found file's content is not yet
                        // in place, and keeps that answer in proceed.
                        proceed[0] = !f.isContentOkay();
                        return proceed[0];
                    });
        }

        // A file whose content is already in place is reported with its path and id, and no space
        // is reserved.
        if (vf.isContentOkay()) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.ALREADY_IMPORTED, vf.getPath(), vf.getId());
        }

        int audioCodecOrdinal = 0;
        int videoCodecOrdinal = 0;
        // Codecs are optional; a given name must resolve through Codec.forName and is stored as
        // its dbValue, otherwise 0 is kept.
        if (StringUtil.isNotEmpty(data.videoCodec)) {
            Codec codec = Codec.forName(data.videoCodec);
            if (codec == null) {
                return new DemsImportVideoResponseAdto(DemsImportStatus.UNKNOWN_CODEC);
            }
            videoCodecOrdinal = codec.dbValue();
        }
        if (StringUtil.isNotEmpty(data.audioCodec)) {
            Codec codec = Codec.forName(data.audioCodec);
            if (codec == null) {
                return new DemsImportVideoResponseAdto(DemsImportStatus.UNKNOWN_CODEC);
            }
            audioCodecOrdinal = codec.dbValue();
        }
        if (data.duration < 0) {
            return new DemsImportVideoResponseAdto(DemsImportStatus.NEGATIVE_DURATION);
        }
        long duration = (long) Math.ceil(data.duration * CLOCK_TIME); // clock time

        String path;
        FileDigest digest = null;
        // Reservation and record update share this context, so each rollback below also undoes the
        // reservation.
        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            if (vf.getFileSpace() != null) {
                FileSpace currentFs = ctxt.db.fileSpaces.get(vf.getFileSpace());
                // A file already tied to another FileSpace is never moved; the request fails with
                // IN_WRONG_FILESPACE.
                if (!ObjectUtil.areEqual(fs, currentFs)) {
                    LOG.error("Device %s file %s is already reserved in another filespace, cannot reserve in %s", data.cameraId, vf.getName(), fs.getName());
                    ctxt.rollback();
                    return new DemsImportVideoResponseAdto(DemsImportStatus.IN_WRONG_FILESPACE);
                }

                boolean success = reserveSpace(ctxt, fs, vf, data.fileSize);
                if (!success) {
                    LOG.error("Could not reserve space in FileSpace " + fs.getName() + ", FileSpace is full.");
                    ctxt.rollback();
                    return new DemsImportVideoResponseAdto(DemsImportStatus.FILESPACE_FULL);
                }

                LOG.warn("Device %s file %s  has already been allocated the correct FileSpace, proceeding...", data.cameraId, vf.getName());
            } else {
                // Allocate space on the requested FileSpace

                boolean success = reserveSpace(ctxt, fs, vf, data.fileSize);
                if (!success) {
                    LOG.error("Could not reserve space in FileSpace " + fs.getName() + ", FileSpace is full.");
                    ctxt.rollback();
                    return new DemsImportVideoResponseAdto(DemsImportStatus.FILESPACE_FULL);
                }
            }

            // The hash is read as hex and stored as a SHA-256 download digest; a bad hex string is
            // only logged, and the import goes on without a digest.
            if (data.hash != null) {
                try {
                    byte[] digestBytes = Hex.decodeHex(data.hash.toCharArray());
                    digest = new FileDigest(FileDigest.WhenCreated.DOWNLOAD, Digest.DigestType.SHA_256, digestBytes);
                } catch (DecoderException ex) {
                    LOG.error(ex, "Could not import digest for migrated file %s, expected hash to be a hex string");
                }
            }

            if (!dryRun) {
                // Changes go to the record fetched by id in this context, not to vf from the
                // earlier call, so this commit saves them.
                VideoFile v = ctxt.db.videoFiles.get(vf.getId().longValue());

                v.setFileSpaceAllocation(fs, data.fileSize);
                updateRevealVideoFile(v, fs, duration, data.resolutionWidth, data.resolutionHeight, videoCodecOrdinal,
                        audioCodecOrdinal, digest, data.framesPerSecond);
                // Keeps the client's unsanitized name next to the sanitized one used as the record
                // name.
                v.setOriginalNameIfDifferentToName(data.fileName);
                v.setDownloadTimeStamp(DateUtil.getNow());

                path = v.getPath();
                ctxt.commit();
            } else {
                // In dry run the allocation is set on vf only to get the path, and the rollback
                // discards the reservation.
                vf.setFileSpaceAllocation(fs, data.fileSize);
                path = vf.getPath();
                ctxt.rollback();
            }
        }

        return new DemsImportVideoResponseAdto(existingRecord ? DemsImportStatus.SUCCESS_EXISTING_RECORD : DemsImportStatus.SUCCESS, path, vf.getId());
    }

    // Passes the file's current size, or 0 when none is set, together with the new size; callers
    // treat false as a full FileSpace.
    private static boolean reserveSpace(PssHibernateThreadContext ctxt, FileSpace fs, VideoFile v, long fileSize) {
        return ctxt.db.fileSpaces.increaseFilespaceReservation(
                fs,
                v.getSize() == null ? 0 : v.getSize(),
                fileSize);
    }

    // Only non-null values overwrite the record. Frame timing is truncated to an int: 30 fps gives
    // 90000 / 30 = 3000, and 29.97 fps gives 3003.
    private static void updateRevealVideoFile(VideoFile vf, FileSpace fs, Long duration, Integer resolutionWidth,
                                              Integer resolutionHeight, Integer videoCodec, Integer audioCodec,
                                              FileDigest digest, Double fps) {
        if (digest != null) {
            vf.addDigest(digest);
        }

        vf.setFileSpace(fs);

        if (duration != null) {
            vf.setDuration(duration);
        }

        if (resolutionWidth != null) {
            vf.setFrameWidth(resolutionWidth);
        }

        if (resolutionHeight != null) {
            vf.setFrameHeight(resolutionHeight);
        }

        if (fps != null) {
            vf.setTicksPerFrame((int) (CLOCK_TIME / fps));
        }

        if (videoCodec != null) {
            vf.setVideoCodec(videoCodec);
        }

        if (audioCodec != null) {
            vf.setAudioCodec(audioCodec);
        }

    }

    @POST
    @Path("/import-complete")
    public void completeVideoMigration(final DemsMoveCompleteAdto data) {
        // Read inside the context so the audit entry written after it closes can use them.
        VideoFile vf;
        String vfName;
        Device vfDevice;
        AuditUser affectedUser;
        FileDigest vfDigest;

        try (PssHibernateThreadContext ctxt = getLogic().getOuterContext(true)) {
            vf = ctxt.db.videoFiles.get(data.videoFileId);

            vfName = vf.getName();
            vfDevice = vf.getDevice();
            affectedUser = ctxt.db.auditUsers.findOrCreate(vf.getOperator(), null);
            vfDigest = vf.findVideoFileDigest(Digest.DigestType.SHA_256, FileDigest.WhenCreated.DOWNLOAD);

            // A repeated completion ends here with a rollback, so no second incident or audit
            // entry is made.
            if (vf.isContentOkay()) {
                ctxt.rollback();
                return;
            }

            vf.setContentOkay(true);
            vf.setContentLocal(true);

            PssUserOrGroup owner = vf.getOwner();

            createIncidentForVideoImport(vf, owner, data.evidenceXml, data.customFieldName);

            // Commit all the changes to DB
            ctxt.commit();
        }

        // Logged only after the commit, so a completion that fails before committing leaves no
        // audit entry.
        addAuditEntry(vf, vfName, vfDevice, affectedUser, vfDigest);
    }

    private void createIncidentForVideoImport(VideoFile vf, PssUserOrGroup owner, String evidenceXmlContent, String customFieldName) {
        Logic logic = getLogic();

        Incident incident = new Incident(null, owner, null);
        // One clip covering the whole file, from its start to its end timestamp, is the incident's
        // only content.
        IncidentVideoClip clip = new IncidentVideoClip(vf.getDevice(), vf.getStartTimeStamp(), vf.getEndTimeStamp(), List.of(vf),0 , 0);
        incident.addClip(clip);

        // Evidence XML is stored only when both the XML and the field name are given, as a text
        // value of that incident field.
        if (StringUtil.isNotEmpty(evidenceXmlContent) && StringUtil.isNotEmpty(customFieldName)) {
            CustomField evidenceXmlCustomField = findOrCreateCustomField(customFieldName);

            Map<CustomField, Variant> currentCustomFieldMap = incident.getProperties();
            currentCustomFieldMap.put(evidenceXmlCustomField, Variant.text(evidenceXmlContent));

            incident.update((GeoLocation) null, null, currentCustomFieldMap, null);
        }

        logic.updateIncident(incident, null, getAuditSession(), null, vf.getDevice(), null);
    }

    private CustomField findOrCreateCustomField(String customFieldName) {
        // Template text field with the given name; customFieldsLogic returns the matching incident
        // field for this metadata or creates one from it.
        CustomField evidenceXml = new CustomTextField(CustomField.CustomFieldFieldType.USER_DEFINED, CustomField.CustomFieldPurpose.INCIDENT, customFieldName, -1, false, null, 10, null, null, -1, -1, -1, CustomField.FieldColumnWidth.WIDE);
        CustomFieldMetadata metadata = new CustomFieldMetadata(evidenceXml);

        return getLogic().customFieldsLogic().findOrCreateCustomField(CustomFieldFamily.INCIDENT_ALL, metadata);
    }

    private void addAuditEntry(VideoFile vf, String name, Device device, AuditUser affectedUser, FileDigest digest) {
        String message = "DEMS file " + name + " is migrated successfully.";

        AuditEntry auditEntry = new AuditEntry(new Date(), EventType.IMPORT_FILE_METADATA, getAuditSession(), message);

        // The digest bytes are attached only when the file carries a SHA-256 download digest.
        if (digest != null) {
            auditEntry.setDigest(digest.getDigest());
        }
        auditEntry.setAffectedVideoFile(vf);
        auditEntry.setAffectedUser(affectedUser);
        auditEntry.setAffectedDevice(device);
        getLogic().log(auditEntry);
    }

}
