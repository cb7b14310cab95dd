/*
 * Serves a REST sub-resource that reads and edits which configuration categories are exported for
 * replacement or merging, writes the current configuration for those categories to an XML
 * download, and imports such a file back. Export walks the stored replace and merge category sets,
 * turns each category into metadata elements through fetchMetadataElement, and marshals them with
 * JAXB together with a schema fingerprint. Import unmarshals the file and rejects it unless the
 * fingerprint matches this server's. It then wraps each element alone via
 * buildConfigurationMetadata and hands it to the replication logic. ImportResultsAdto folds the
 * per-category results, and auditImportResults records them unless the run is a dry run.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.vds.replication.ConfigMetadataManager;
import com.albenex.pss.manager.metadata.AuditLogsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.AutoHashingConfigurationMetadataElement;
import com.albenex.pss.manager.metadata.ConfigMetadataXml;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationVersionMetadata;
import com.albenex.pss.manager.metadata.CustomFieldsConfigurationMetadata;
import com.albenex.pss.manager.metadata.DeviceProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ExportProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.ExportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.FootageDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.ImportProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.IncidentsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.KeyConfigurationMetadata;
import com.albenex.pss.manager.metadata.PasswordComplexityConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.metadata.ReportsDeletionPolicyConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleConfigurationMetadata;
import com.albenex.pss.manager.metadata.RoleMetadataReconciliationMode;
import com.albenex.pss.manager.metadata.VehicleNetworkProfileConfigurationMetadata;
import com.albenex.pss.manager.metadata.WifiProfileConfigurationMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.ImportExportConfig;
import com.albenex.pss.manager.model.ImportExportConfigAllowedActions;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.dto.ImportExportConfigAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Class-level permission; each endpoint below also names the permissions it requires.
 */
@PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_VIEW)
public class ImportExportConfigResource extends PssSubResource
{
    private static final Log LOG = Log.makeLog();

    public ImportExportConfigResource(PssResourceContext ctxt)
    {
        super(ctxt);
    }

    @GET
    @PssPermissionRequired({PssPermission.IMPORT_EXPORT_CONFIG_VIEW, PssPermission.IMPORT_EXPORT_CONFIG_IMPORT,
            PssPermission.IMPORT_EXPORT_CONFIG_EXPORT})
    public ImportExportConfigAdto getImportExportConfig()
    {
        // Callers who may view but not edit get the same data flagged read-only; the GET itself is
        // reachable with view, import or export permission.
        boolean readOnly = !hasPermission(PssPermission.IMPORT_EXPORT_CONFIG_EDIT);

        // Allowed actions are built from the current visit outside the settings lambda, so only
        // the DTO construction runs inside withLocked.
        ImportExportConfigAllowedActions allowedActions = new ImportExportConfigAllowedActions(getVisit());
        return SettingsResource.withLocked(this, s -> new ImportExportConfigAdto(s, readOnly, allowedActions));
    }

    @PUT
    @PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_EDIT)
    public ImportExportConfigAdto updateImportExportConfig(ImportExportConfigAdto adto)
    {
        // The lambda receives the settings to change; it builds a copy of the current
        // import/export config rather than mutating the stored one, then stores the copy.
        SettingsResource.updateSettings(this, adto, settings ->
        {
            ImportExportConfig currentSettings = settings.getImportExportConfig();
            ImportExportConfig newSettings = new ImportExportConfig(currentSettings);

            // Only items marked REPLACE whose type is listed in REPLACE_TYPES survive; items with
            // another import type or a type not allowed for replacing are dropped without error,
            // and repeated types collapse in the set. The merge set below is built the same way
            // from MERGE items and MERGE_TYPES, so a type sent twice with both import types can
            // land in both sets if both lists allow it.
            newSettings.setReplace(adto.configExportItems.stream()
                    .filter(cma -> cma.importType == ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.REPLACE &&
                            ImportExportConfigAdto.REPLACE_TYPES.contains(cma.type))
                    .map(cma -> cma.type)
                    .collect(Collectors.toSet()));
            newSettings.setMerge(adto.configExportItems.stream()
                    .filter(cma -> cma.importType == ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.MERGE &&
                            ImportExportConfigAdto.MERGE_TYPES.contains(cma.type))
                    .map(cma -> cma.type)
                    .collect(Collectors.toSet()));

            settings.setImportExportConfig(newSettings);
        });
        // Re-reads through the GET path so the response reflects the stored settings and the
        // caller's current permissions, not the submitted DTO.
        return getImportExportConfig();
    }

    @GET
    @Path("export")
    @Produces(MediaType.APPLICATION_XML)
    @PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_EXPORT)
    public Response exportAsXml()
    {
        // Settings are read once here; the same category sets drive both the metadata gathering
        // and the audit target names.
        ImportExportConfig currentSettings = getLogic().getSettings().getImportExportConfig();
        try
        {
            ConfigMetadataXml xml = new ConfigMetadataXml();

            // Only CUSTOM_FIELDS and DEVICE_PROFILES use this version metadata, to pick a
            // compatibility level for their export.
            ConfigurationVersionMetadata versionMetadata = getLogic().replicationLogic().getCurrentConfigurationMetadata();
            // Get the 'replace' metadata
            for (ImportExportConfig.ConfigurationMetadataType type : currentSettings.getReplace())
            {
                List<AutoHashingConfigurationMetadataElement> meta = fetchMetadataElement(getLogic(), type, versionMetadata);
                // fetchMetadataElement returns null for a category it has no case for, which is
                // skipped rather than failing the export.
                if (meta != null)
                {
                    xml.replace.addAll(meta);
                }
            }
            // Get the 'merge' metadata
            for (ImportExportConfig.ConfigurationMetadataType type : currentSettings.getMerge())
            {
                List<AutoHashingConfigurationMetadataElement> meta = fetchMetadataElement(getLogic(), type, versionMetadata);
                if (meta != null)
                {
                    xml.merge.addAll(meta);
                }
            }

            // The same timestamp goes into the XML and into the filename, so both name the same
            // moment.
            xml.exportDate = new Date();
            xml.version = Version.getApplicationVersionLabel();
            // Import compares this fingerprint for equality, so a file only loads on a server
            // whose schema fingerprint matches.
            xml.versionFingerprint = getLogic().getSchemaFingerprint();

            // A new JAXB context is created per export; formatted output makes the marshaller
            // indent the XML.
            JAXBContext context = JAXBContext.newInstance(ConfigMetadataXml.class);
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            marshaller.marshal(xml, baos);

            // The pattern gives hours, minutes and seconds, a dash, then day, month and four-digit
            // year; an export at 14:05:09 starts the stamp with 140509, and the name joins server
            // identifier, reported version and stamp with underscores.
            DateFormat dateFormat = new SimpleDateFormat("HHmmss-ddMMyyyy");
            String filename = getLogic().getSettings().getServerIdentifier() + "_" + Version.getVdsReportedVersion() + "_" +
                    dateFormat.format(xml.exportDate) + ".xml";

            // Display names of the categories; which of the two lists is non-empty picks the audit
            // template below: both, replace only, merge only, or neither, the last case still
            // producing a file that holds only the date, version and fingerprint.
            String replaceTargets = systemConfigTargetCListNames(currentSettings.getReplace());
            String mergeTargets = systemConfigTargetCListNames(currentSettings.getMerge());

            if(!replaceTargets.isEmpty() && !mergeTargets.isEmpty())
            {
                // The audit template parameters start with the filename, followed by the target
                // lists that template refers to.
                return createFileDownloadResponseWithAuditTemplateAndParams(baos.toByteArray(), filename,
                        AuditTemplateType.IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE_AND_MERGABLE, filename, replaceTargets,
                        mergeTargets);
            }

            if(!replaceTargets.isEmpty())
            {
                return createFileDownloadResponseWithAuditTemplateAndParams(baos.toByteArray(), filename,
                        AuditTemplateType.IMPORT_EXPORT_CONFIG_EXPORTED_REPLACABLE, filename, replaceTargets);
            }

            if(!mergeTargets.isEmpty())
            {
                return createFileDownloadResponseWithAuditTemplateAndParams(baos.toByteArray(), filename,
                        AuditTemplateType.IMPORT_EXPORT_CONFIG_EXPORTED_MERGABLE, filename, mergeTargets);
            }
            return createFileDownloadResponseWithAuditTemplateAndParams(baos.toByteArray(), filename,
                    AuditTemplateType.IMPORT_EXPORT_CONFIG_EXPORTED_SYSTEM, filename);
        } catch (JAXBException e)
        {
            // Only JAXB failures are mapped to a client-facing error key here; the details stay in
            // the log.
            LOG.error(e, "There was a problem exporting the system settings.");
            throw new PssWebApplicationException("importExportExportError_failedToGenerateXml");
        }
    }

    @POST
    @Path("import")
    @Consumes(MediaType.APPLICATION_XML)
    @PssPermissionRequired(PssPermission.IMPORT_EXPORT_CONFIG_IMPORT)
    public ImportResultsAdto importFromXml(String xml, @QueryParam("dryRun") boolean dryRun)
    {
        ConfigMetadataXml metadataXml;
        try
        {
            JAXBContext context = JAXBContext.newInstance(ConfigMetadataXml.class);
            Unmarshaller um = context.createUnmarshaller();
            // Any JAXB, parser setup or SAX failure becomes the same invalid-XML error, so the
            // caller does not learn which step failed.
            metadataXml = (ConfigMetadataXml) JaxbUtil.secureUnmarshal(um, xml);
        } catch (JAXBException | ParserConfigurationException | SAXException e)
        {
            throw new PssWebApplicationException("importExportImportError_invalidXml");
        }

        // A file exported by a server with a different schema fingerprint is refused before
        // anything is imported.
        if(!StringUtil.areEqual(metadataXml.versionFingerprint, getLogic().getSchemaFingerprint()))
        {
            throw new PssWebApplicationException("importExportImportError_incompatibleVersion");
        }

        ImportResultsAdto importResultsAdto = new ImportResultsAdto();
        // The mode is passed down to the replication logic; this method treats both modes the same
        // except that the audit entry is written only for a real import.
        ReplicationLogic.ImportMode importMode = dryRun ?
                        ReplicationLogic.ImportMode.CONFIG_IMPORT_DRYRUN : ReplicationLogic.ImportMode.CONFIG_IMPORT;
        // Each replace element is imported on its own: buildConfigurationMetadata gets a
        // one-element list, so each call carries a single category. A DELETION_POLICY export
        // contributes five elements and thus five separate import calls. All replace elements are
        // processed before any merge element.
        for (AutoHashingConfigurationMetadataElement elm : metadataXml.replace)
        {
            ConfigurationMetadata replaceMetadata = buildConfigurationMetadata(List.of(elm));
            List<ReplicationLogic.ImportResult> replaceResults;
            try
            {
                replaceResults = getLogic().replicationLogic().importConfigurationMetadata(replaceMetadata,
                        null, importMode);
            } catch (ScrambleKeyMissingException e)
            {
                LOG.error(e, "There was a problem exporting the system config due to a missing scramble key.");
                throw new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "importExportImportError_serviceUnavailable");
            } catch (EncryptionFailureException e)
            {
                LOG.error(e, "There was a problem exporting the system config due to an encryption service failure.");
                throw new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "importExportImportError_serviceUnavailable");
            }
            // Results are folded into importResultsAdto, which combines a result with earlier ones
            // for the same category.
            importResultsAdto.addResults(ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.REPLACE,
                    replaceResults);
        }

        for (AutoHashingConfigurationMetadataElement elm : metadataXml.merge)
        {
            ConfigurationMetadata mergeMetadata = buildConfigurationMetadata(List.of(elm));
            List<ReplicationLogic.ImportResult> mergeResults;
            try
            {
                // Same call and failure handling as the replace loop, so a merge failure also
                // aborts after every replace element has already been imported.
                mergeResults = getLogic().replicationLogic().importConfigurationMetadata(mergeMetadata, null, importMode);
            } catch (ScrambleKeyMissingException e)
            {
                LOG.error(e, "There was a problem exporting the system config due to a missing scramble key.");
                throw new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "importExportImportError_serviceUnavailable");
            } catch (EncryptionFailureException e)
            {
                LOG.error(e, "There was a problem exporting the system config due to an encryption service failure.");
                throw new PssWebApplicationException(Response.Status.SERVICE_UNAVAILABLE, "importExportImportError_serviceUnavailable");
            }

            importResultsAdto.addResults(ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.MERGE, mergeResults);
        }
        if(!dryRun)
        {
            auditImportResults(importResultsAdto);
        }
        return importResultsAdto;
    }
    /**
     * Maps a configuration category to the metadata elements exported for it, each produced by a
     * new ConfigMetadataManager over the given logic. Every case returns an immutable List.of
     * list, which throws NullPointerException if a getter returns null; DELETION_POLICY yields
     * five elements, one per deletion policy kind, and roles are read in UUID reconciliation mode.
     * A category with no case falls out of the switch to null, which the export loop skips.
     */
    private List<AutoHashingConfigurationMetadataElement> fetchMetadataElement(Logic logic,
            ImportExportConfig.ConfigurationMetadataType type, ConfigurationVersionMetadata versions)
    {
        ConfigMetadataManager metadataManager = new ConfigMetadataManager(logic);
        switch (type){
            case SHAREABLE_DEVICE_KEYS:
                return List.of(metadataManager.getKeyMetadata());
            case ROLES:
                return List.of(metadataManager.getRoleMetadata(RoleMetadataReconciliationMode.UUID));
            case PASSWORD_COMPLEXITY:
                return List.of(metadataManager.getPasswordComplexityMetadata());
            case DELETION_POLICY:
                return List.of(metadataManager.getExportsDeletionPolicyMetadata(), metadataManager.getFootageDeletionPolicyMetadata(),
                        metadataManager.getIncidentsDeletionPolicyMetadata(), metadataManager.getReportsDeletionPolicyMetadata(),
                        metadataManager.getAuditLogsDeletionPolicyMetadata());
            case IMPORT_PROFILES:
                return List.of(metadataManager.getImportProfilesMetadata());
            case EXPORT_PROFILES:
                return List.of(metadataManager.getExportProfilesMetadata());
            case CUSTOM_FIELDS:
                // Reads the compat level from the current version metadata, so versions and its
                // customFields entry must be non-null for this category; the same holds for
                // deviceProfiles below.
                return List.of(metadataManager.getCustomFieldsMetadata(versions.customFields.getCompat()));
            case DEVICE_PROFILES:
                return List.of(metadataManager.getDeviceProfileMetadata(versions.deviceProfiles.getCompat()));
            case WIFI_PROFILES:
                return List.of(metadataManager.getWifiProfileMetadata());
            case VN_PROFILES:
                return List.of(metadataManager.getVehicleNetworkProfileMetadata());
        }
        return null;
    }
    /**
     * Places each element into the ConfigurationMetadata field matching its runtime class. The
     * checks run in order and stop at the first match. The import path always passes a single
     * element, so only one of these fields is assigned per call. If two elements of the same class
     * are given, the later one wins, and an element of an unlisted class is ignored.
     */
    private ConfigurationMetadata buildConfigurationMetadata(Collection<AutoHashingConfigurationMetadataElement> metadataElements)
    {
        ConfigurationMetadata configurationMetadata = new ConfigurationMetadata();
        for (AutoHashingConfigurationMetadataElement metadataElement : metadataElements)
        {
            if(metadataElement instanceof KeyConfigurationMetadata)
            {
                configurationMetadata.keyConfiguration = (KeyConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof RoleConfigurationMetadata)
            {
                configurationMetadata.roles = (RoleConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof ExportsDeletionPolicyConfigurationMetadata)
            {
                configurationMetadata.exportDeletionPolicy = (ExportsDeletionPolicyConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof PasswordComplexityConfigurationMetadata)
            {
                configurationMetadata.passwordComplexity = (PasswordComplexityConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof FootageDeletionPolicyConfigurationMetadata)
            {
                configurationMetadata.footageDeletionPolicy = (FootageDeletionPolicyConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof IncidentsDeletionPolicyConfigurationMetadata)
            {
                configurationMetadata.incidentDeletionPolicy = (IncidentsDeletionPolicyConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof ReportsDeletionPolicyConfigurationMetadata)
            {
                configurationMetadata.reportDeletionPolicy = (ReportsDeletionPolicyConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof ImportProfileConfigurationMetadata)
            {
                configurationMetadata.importProfiles = (ImportProfileConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof ExportProfileConfigurationMetadata)
            {
                configurationMetadata.exportProfiles = (ExportProfileConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof CustomFieldsConfigurationMetadata)
            {
                configurationMetadata.customFields = (CustomFieldsConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof DeviceProfileConfigurationMetadata)
            {
                configurationMetadata.deviceProfiles = (DeviceProfileConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof WifiProfileConfigurationMetadata)
            {
                configurationMetadata.wifiProfiles = (WifiProfileConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof VehicleNetworkProfileConfigurationMetadata)
            {
                configurationMetadata.vehicleNetworkProfiles = (VehicleNetworkProfileConfigurationMetadata) metadataElement;
            }
            else if(metadataElement instanceof AuditLogsDeletionPolicyConfigurationMetadata)
            {
                configurationMetadata.auditLogsDeletionPolicy = (AuditLogsDeletionPolicyConfigurationMetadata) metadataElement;
            }
        }
        return configurationMetadata;
    }

    /**
     * Builds one audit message from the folded results: for replace and then merge, it splits
     * categories into succeeded and failed sets by isError and names each set with
     * systemConfigTargetCListNames. Because the sets are keyed by category, a category with
     * several results can appear in both. For example, one successful ROLES replace with no bundle
     * label gives "Replaced ROLES successfully. ". An entry is logged even when both result sets
     * are empty, with empty text.
     */
    private void auditImportResults(ImportResultsAdto results)
    {
        StringBuilder auditMsg = new StringBuilder();
        if(!CollectionUtil.isEmpty(results.replaceResults))
        {
            Set<ImportExportConfig.ConfigurationMetadataType> replaceSuccess = new HashSet<>();
            Set<ImportExportConfig.ConfigurationMetadataType> replaceErrors = new HashSet<>();
            results.replaceResults.forEach(r ->
            {
                if(r.isError)
                {
                    replaceErrors.add(r.type);
                }
                else
                {
                    replaceSuccess.add(r.type);
                }
            });
            if(replaceSuccess.size() > 0)
            {
                auditMsg.append("Replaced ").append(systemConfigTargetCListNames(replaceSuccess))
                        .append(" successfully. ");
            }
            if(replaceErrors.size() > 0)
            {
                auditMsg.append(systemConfigTargetCListNames(replaceErrors))
                        .append(" could not be replaced. ");
            }
        }
        if(!CollectionUtil.isEmpty(results.mergeResults))
        {
            Set<ImportExportConfig.ConfigurationMetadataType> mergeSuccess = new HashSet<>();
            Set<ImportExportConfig.ConfigurationMetadataType> mergeErrors = new HashSet<>();
            results.mergeResults.forEach(r ->
            {
                if (r.isError)
                {
                    mergeErrors.add(r.type);
                }
                else
                {
                    mergeSuccess.add(r.type);
                }
            });
            if (mergeSuccess.size() > 0)
            {
                auditMsg.append("Merged ").append(systemConfigTargetCListNames(mergeSuccess))
                        .append(" successfully. ");
            }
            if (mergeErrors.size() > 0)
            {
                auditMsg.append(systemConfigTargetCListNames(mergeErrors))
                        .append(" could not be merged.");
            }
        }
        AuditEntry entry = AuditLog.event(getAuditSession(), AuditEntry.EventType.IMPORT_EXPORT_CONFIG_IMPORTED, auditMsg.toString());
        getLogic().log(entry);
    }

    /**
     * Turns categories into display names: the key SystemConfigTarget_ plus the enum name, e.g.
     * SystemConfigTarget_ROLES for ROLES, is looked up in the default UI bundle when it is a valid
     * key, otherwise the raw enum name is used. Names are collected into a set before
     * StringUtil.cList joins them, so two categories with the same label appear once and the order
     * follows the HashSet, not the enum.
     */
    private String systemConfigTargetCListNames(Set<ImportExportConfig.ConfigurationMetadataType> types)
    {
        UiBundle.Accessor uiBundle = getDefaultUiBundle();
        return StringUtil.cList(types.stream().map(t ->
        {
            String possibleKey = "SystemConfigTarget_" + t.name();
            return UiBundle.isValidKey(possibleKey) ?
                    uiBundle.getString(UiBundle.Key.valueOf(possibleKey)) : t.name();
        }).collect(Collectors.toSet()));
    }

    /**
     * Response body for import: results are split by whether they came from replace or merge
     * elements. The seen map spans both kinds and all calls, so the latest result for a category
     * carries the combined error state and counts of every earlier result for that category.
     */
    public static class ImportResultsAdto
    {
        /**
         * Package-private sets filled only through addResults; auditImportResults reads them
         * directly.
         */
        Set<ReplicationLogic.ImportResult> replaceResults;
        Set<ReplicationLogic.ImportResult> mergeResults;
        /**
         * Latest result per category, used to fold each new result with the ones before it; marked
         * transient so Java serialization skips it.
         */
        private transient HashMap<ImportExportConfig.ConfigurationMetadataType, ReplicationLogic.ImportResult> seen = new HashMap<>();

        ImportResultsAdto()
        {
            this.replaceResults = new HashSet<>();
            this.mergeResults = new HashSet<>();
        }

        /**
         * Null results are ignored. For each result whose category was seen before, the new result
         * object is updated in place: isError is ORed with the earlier one, an empty error key is
         * taken from the earlier result, and stats are summed or, when the new result has none,
         * the earlier stats object itself is taken. Example: replace reports ROLES added 2, then
         * merge reports ROLES added 3, so the merge result ends with added 5 and becomes the
         * latest. The earlier result object is not modified here, so the sets hold each step while
         * the last one holds the totals.
         */
        public void addResults(ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType importType, List<ReplicationLogic.ImportResult> results)
        {
            if(results == null)
            {
                return;
            }
            for (ReplicationLogic.ImportResult result : results)
            {
                ReplicationLogic.ImportResult currentResult = seen.get(result.type);
                if(currentResult != null)
                {
                    // Once any result for a category failed, every later result for it is marked
                    // as failed too.
                    result.isError |= currentResult.isError;
                    if(result.isError && StringUtil.isEmpty(result.errorKey))
                    {
                        result.errorKey = currentResult.errorKey;
                    }
                    if(result.stats == null && currentResult.stats != null)
                    {
                        result.stats = currentResult.stats;
                    }
                    else if(result.stats != null && currentResult.stats != null)
                    {
                        result.stats.added += currentResult.stats.added;
                        result.stats.updated += currentResult.stats.updated;
                        result.stats.deleted += currentResult.stats.deleted;
                        result.stats.skipped += currentResult.stats.skipped;
                    }
                    seen.replace(result.type, result);
                }
                else
                {
                    seen.put(result.type, result);
                }

                // A result with an import type other than REPLACE or MERGE still updates seen but
                // goes into neither set.
                if(importType == ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.REPLACE)
                {
                    replaceResults.add(result);
                }
                else if(importType == ImportExportConfigAdto.ImportConfigMetadataAdto.ImportType.MERGE)
                {
                    mergeResults.add(result);
                }
            }
        }
    }

}
