/*
 * Handles licence management as a sub-resource that needs licence-view permission, while the
 * operations that change licences need licence-edit. Listing, delete preview, status and
 * machine-info all read from the licence logic returned by getLogic(). The machine-info download
 * calls getLicences and getLicenceStatus and embeds their results in the exported JSON. The delete
 * preview works out what removing one licence would actually lose by discounting features and
 * software assurance that other licences still provide. Uploads are size-capped and passed to
 * addLicence, which also handles dry runs.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.licence.GlobalLicenceExpiryState;
import com.albenex.pss.manager.logic.licence.InvalidLicenceReason;
import com.albenex.pss.manager.logic.licence.LicenceLogic;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.webserver.api.dto.PssDeviceLicenceAdto;
import com.albenex.pss.manager.webserver.api.dto.PssGlobalLicenceStatusAdto;
import com.albenex.pss.manager.webserver.api.dto.PssLicenceAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.IoUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@PssPermissionRequired(PssPermission.LICENCES_VIEW)
public class LicencesResource extends PssSubResource {

    LicencesResource(PssResourceContext resourceContext) {
        super(resourceContext);
    }

    @GET
    public List<PssLicenceAdto> getLicences() {
        // Each licence status is wrapped with the current settings and sorted by PssLicenceAdto's
        // natural ordering. The list is collected so the loop below can set flags on the same
        // objects it compares against.
        List<PssLicenceAdto> licences = getLogic().licenceLogic().getLicences().stream().map((l) -> new PssLicenceAdto(l, getLogic().getSettings())).sorted().collect(Collectors.toList());
        for (PssLicenceAdto adto : licences) {
            // feature only licences are only shown if there's no higher level 'real' licence
            adto.showInExpiryPanel = adto.expiryDate != null;
            // A licence with an expiry date, no positive device licence count and no object
            // storage capacity is treated as feature-only. It is hidden if any non-expiring
            // licence carries all of its features. Example: an expiring licence with features {A}
            // and zero counts is hidden when a perpetual licence has {A, B}, but not when it has
            // only {B}.
            if (adto.showInExpiryPanel && !adto.deviceLicences.stream().anyMatch(x -> x.licenceCount > 0) && adto.objectStorageCapacity <= 0) {
                licences.forEach(x -> {
                    // The licence being checked never matches itself here, because the outer
                    // condition requires its expiryDate to be non-null.
                    if (x.expiryDate == null && x.features.containsAll(adto.features)) {
                        adto.showInExpiryPanel = false;
                    }
                });
            }
        }
        return licences;
    }

    @GET
    @Path("{id:\\d+}/delete")
    @PssPermissionRequired(PssPermission.LICENCES_EDIT)
    public PssLicenceAdto getDeletedLicence(@PathParam("id") long id) {
        // Gathers two things from every licence except the one being deleted: the union of their
        // features, and whether any of them has software assurance ending in the future.
        PssLicenceAdto licence = null;
        Set<PssOptionalFeature> features = new HashSet<>();
        boolean otherSWA = false;
        for (PssLicenceStatus ls : getLogic().licenceLogic().getLicences()) {
            // ls.id is a boxed value, so equals compares it against the auto-boxed long by value.
            if (ls.id.equals(id)) {
                licence = new PssLicenceAdto(ls, getLogic().getSettings());
            } else {
                features.addAll(ls.features.features);
                if (ls.features.softwareAssuranceEndDate != null && ls.features.softwareAssuranceEndDate.after(new Date()))
                    otherSWA = true;
            }
        }

        // An id that matches no licence is reported with the errorLicenceNotFound message.
        if (licence == null)
            throw new PssWebApplicationException("errorLicenceNotFound");
        // if there's another active (non expired) licence that has a swa, ignore the swa
        if (licence.softwareAssuranceEndDate == null || !licence.softwareAssuranceEndDate.after(new Date()) || otherSWA)
            licence.softwareAssuranceEndDate = null;
        // if there's another licence with the same feature, ignore the feature
        if (!features.isEmpty()) {
            List<PssOptionalFeature> deletedFeatures = licence.features.stream().filter((l) -> {
                return features.stream().noneMatch((f) -> l.equals(f));
            }).collect(Collectors.toList());
            licence.features = deletedFeatures;
        }

        return licence;
    }

    @DELETE
    @Path("{id:\\d+}")
    @PssPermissionRequired(PssPermission.LICENCES_EDIT)
    public void deleteLicence(@PathParam("id") long id) {
        getLogic().licenceLogic().deleteLicence(id, getAuditSession());
    }

    @GET
    @Path("machine-info")
    public Response downloadMachineInfo() {
        // The machine info is turned into a JSON tree so extra properties can be added to its
        // object before it is serialised.
        Gson gson = MetadataGsonBuilder.getIncidentMetadataExportGson();
        PssLicenceMachineInfo machineInfo = getLogic().licenceLogic().getMachineInfo(null);
        JsonElement machineJsonTree = gson.toJsonTree(machineInfo);
        JsonObject machineObject = machineJsonTree.getAsJsonObject();
        // Calls the status and list endpoints directly, so the download holds the same data those
        // endpoints return, including the showInExpiryPanel flags.
        machineObject.add("licenceStatus", gson.toJsonTree(getLicenceStatus()));
        machineObject.add("licences", gson.toJsonTree(getLicences()));

        WebServerConfig webServerConfig = getLogic().getSettings().vdsSettings().getWebServerConfig();
        PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddressOrFallback();
        // The file name uses the host from the configured public web address, or from its
        // fallback. For example, a host pss01 gives System-info-pss01.txt.
        String webserverPublicHost = publicAddressConfig.parse().host;
        String filename = "System-info-" + webserverPublicHost + ".txt";
        // Serialises the tree with the added properties and builds the download through the
        // inherited helper, together with the machine-info audit template.
        return createFileDownloadResponse(machineJsonTree.toString(), filename, AuditTemplateType.MACHINE_INFO_DOWNLOADED);
    }

    @GET
    @Path("status")
    public PssGlobalLicenceStatusAdto getLicenceStatus() {
        LicenceLogic licenceLogic = getLogic().licenceLogic();
        GlobalLicenceExpiryState state = licenceLogic.getGlobalLicenceExpiryState();
        PssGlobalLicenceStatusAdto result = new PssGlobalLicenceStatusAdto();
        result.features = new ArrayList<>(licenceLogic.getLicencedFeatures());
        result.incompatibleFeatures = new ArrayList<>(licenceLogic.getIncompatibleFeatures());
        // The reason passed for counting depends on whether the licence logic is in connect mode,
        // so the counts shown are the effective ones for that mode.
        result.deviceLicences = PssDeviceLicenceAdto.fromDeviceLicences(licenceLogic.getDeviceLicenceCounts(), licenceLogic.getUnknownDeviceLicences(), getLogic().deviceLogic().getLicenceManager(),
                licenceLogic.inConnectMode() ? PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_CONNECT : PssDeviceLicenceAdto.GetDeviceLicenceCountReason.EFFECTIVE_IN_STANDARD);
        // The notification flag comes from whether the global expiry state is expiring soon; the
        // pending expiry date is copied unchanged.
        result.showExpiryNotification = state.expiryState.isExpiringSoon();
        result.pendingExpiryDate = state.pendingExpiryDate;
        result.objectStorageCapacity = licenceLogic.getObjectStorageCapacity();
        result.objectStorageSpaceUsed = licenceLogic.getObjectStorageSpaceUsed();
        result.assetImportUserCapacity = licenceLogic.getAssetImportUserCapacity();
        result.assetImportUserCapacityUsed = licenceLogic.getAssetImportUserCapacityUsed();
        result.assetImportUserCapacityBreach = licenceLogic.isAssetImportUserBreach();
        result.centralManagerBreach = licenceLogic.getCentralManagerBreach();
        result.streamingBreach = licenceLogic.getStreamingBreach();
        result.softwareAssuranceEndDate = licenceLogic.getSoftwareAssuranceEndDate();
        result.isConnect = licenceLogic.inConnectMode();
        return result;
    }

    @POST
    @PssPermissionRequired(PssPermission.LICENCES_EDIT)
    public PssLicenceAdto addLicence(InputStream licenceInputStream, @QueryParam("dryRun") boolean dryRun, @QueryParam("customerName") String customerName) throws IOException {
        // Reads the upload with a limit of 1024 * 1024, and a null result is taken as too large.
        String licenceEnvelope = IoUtil.readLicenceInputStream(licenceInputStream, 1024 * 1024);
        if (licenceEnvelope == null)
            licenceEnvelope = InvalidLicenceReason.FILE_TOO_LARGE.toString();
        // dryRun is false when the query parameter is absent, and customerName is null when it is
        // absent.
        PssLicenceStatus s = getLogic().licenceLogic().addLicence(licenceEnvelope, customerName, dryRun, getAuditSession());
        return new PssLicenceAdto(s, getLogic().getSettings());
    }
}
