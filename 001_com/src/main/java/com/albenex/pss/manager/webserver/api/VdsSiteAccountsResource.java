/*
 * Serves the REST endpoints under /sites for site accounts and their edge controllers: it lists,
 * reads, creates, updates and marks sites as deleted, starts firmware upgrades and network or
 * Wi-Fi changes on connected controllers, produces signed change-request files for download, and
 * opens feed subscriptions that stream site changes. Per-site endpoints first resolve the live
 * VdsSiteController through getSite and then check a VdsSiteAccountAllowedActions built for the
 * current visit, answering 404 for an unknown site and 403 for one that is not visible. Creation
 * and update share updateAccount. All three configuration endpoints share
 * createPlatformChangeRequest, which writes an audit entry and assembles script commands through
 * buildCommand. The nested subscription sends one full snapshot on its first event and afterwards
 * only the deltas collected from site-change callbacks.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vds.VdsSiteManager;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.ConfigIncludeOption;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CreateSubscriptionResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceImageAdto;
import com.albenex.pss.manager.webserver.api.dto.EdgeControllersettingsAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.UpgradeRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteAccountAdto;
import com.albenex.pss.manager.webserver.api.feed.FeedController;
import com.albenex.pss.manager.webserver.api.feed.FeedLogicSubscription;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.changes.Command;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.json.Transport;
import com.google.gson.Gson;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.FormParam;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.springframework.stereotype.Controller;

import static com.albenex.pss.i18n.UiBundle.Key.AuditCreateNewSite;
import static com.albenex.pss.i18n.UiBundle.Key.AuditUpdateSite;
import static com.albenex.pss.manager.auth.PssPermission.LOGIN_SETTINGS_VIEW;
import static com.albenex.pss.manager.auth.PssPermission.RECORDER_UPGRADE_FIRMWARE;
import static com.albenex.pss.manager.auth.PssPermission.VDS_SITE_ACCESS;
import static com.albenex.pss.manager.auth.PssPermission.VDS_SITE_EDIT_NETWORK_CONFIG;
import static com.albenex.pss.manager.auth.PssPermission.VDS_SITE_GENERATE_NETWORK_CONFIG;
import static com.albenex.pss.manager.auth.PssPermission.VDS_SITE_LIST;
import static com.albenex.pss.manager.model.AuditEntry.EventType.EDGECONTROLLER_CONFIGURE;
import static com.albenex.pss.manager.model.AuditEntry.EventType.SITE_CREATE;
import static com.albenex.pss.manager.model.AuditEntry.EventType.SITE_DELETE;
import static com.albenex.pss.manager.model.AuditEntry.EventType.SITE_UPDATE;
import static com.albenex.pss.manager.model.ConfigIncludeOption.CLEAR;
import static com.albenex.pss.manager.model.ConfigIncludeOption.DONTINCLUDE;
import static com.albenex.pss.manager.model.ConfigIncludeOption.INCLUDE;
import static com.albenex.pss.manager.model.DeviceImage.DeviceImageType.edge_controller;
import static com.albenex.pss.util.StringUtil.isEmpty;
import static com.albenex.pss.util.StringUtil.isNotEmpty;
import static com.albenex.pss.util.StringUtil.toSafeFileName;
import static com.albenex.pss.util.json.Transport.VERSION;
import static jakarta.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED;

@Controller
@Path("/sites")
@PssPermissionRequired(VDS_SITE_LIST)
public class VdsSiteAccountsResource extends PssRootResource {
    private static final Log LOG = Log.makeLog();

    /**
     * Timeout in milliseconds passed to VdsClientSession.initiateUpgrade for both firmware
     * upgrades and configuration pushes; 10_000 gives the controller 10 seconds to answer.
     */
    private static final long MAX_UPGRADE_REQUEST_TIME_MS = 10_000;

    /**
     * The path pattern only matches digits. getSite can return null; the verification step turns
     * that into a 404 and a site hidden from this visit into a 403, before any DTO is built.
     */
    @GET
    @Path("/{siteId:\\d+}")
    public VdsSiteAccountAdto getSiteAccount(@PathParam("siteId") long siteId){
        VdsSiteController site = getSite(siteId);
        return createAdto(getLogic(), site, getAllowedActionAndVerify(site));
    }

    /**
     * Returns the allowed actions only for an existing, visible site. The inner call already
     * throws on a null or invisible site, so callers can rely on the result being visible.
     */
    private VdsSiteAccountAllowedActions getAllowedActionAndVerify(VdsSiteController site){
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);
        if(!allowedActions.isVisible()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return allowedActions;
    }

    /**
     * The allowed actions are built with a null site, so they describe rights that are not tied to
     * any particular site. The template is seeded with the global auto-fetch footage setting and
     * serves as the starting point for a new site.
     */
    @GET
    @Path("/template")
    public VdsSiteAccountAdto getTemplateSiteAccount(){
        Logic logic = getLogic();
        VdsSiteAccountAllowedActions allowedActions = new VdsSiteAccountAllowedActions(null, getVisit());
        return VdsSiteAccountAdto.makeTemplate(logic.getSettings().getVdsAutoFetchFootage(), allowedActions);
    }

    /**
     * A null siteId makes updateAccount take its create branch.
     */
    @POST
    public VdsSiteAccountAdto createSiteAccount(VdsSiteAccountAdto adto){
        return updateAccount(null, adto);
    }

    @PUT
    @Path("/{siteId:\\d+}")
    public VdsSiteAccountAdto updateSiteAccount(@PathParam("siteId") long siteId, VdsSiteAccountAdto adto){
        return updateAccount(siteId, adto);
    }

    /**
     * Deletion only changes the account state to DELETED; the account is not removed. A second
     * delete of an already deleted site returns without writing or auditing anything.
     */
    @DELETE
    @Path("/{siteId:\\d+}")
    public void deleteSiteAccount(@PathParam("siteId") long siteId){
        VdsSiteController site = getSite(siteId);
        if (!getAllowedActionsForVisibleSite(site).canDelete()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }

        if(site.getAccount().isDeleted()){
            // Nothing to do
            return;
        }

        // A new VdsSiteAccount is built from the current account and given its id, and only its
        // state is changed. The account object held by the controller is therefore not modified
        // here, while the copied id makes updateVdsSite address the existing site.
        VdsSiteAccount siteAccount = new VdsSiteAccount(site.getAccount());
        siteAccount.copyIdFrom(site.getAccount());
        siteAccount.setState(VdsSiteAccount.VdsSiteState.DELETED);

        getLogic().updateVdsSite(siteAccount, false, getAuditSession());
        // The audit entry is written after the update, using the name read from the controller's
        // account.
        getLogic().log(AuditLog.event(getAuditSession(), SITE_DELETE, getDefaultUiBundle().formatString(UiBundle.Key.AuditDeleteSite, site.getAccount().getName())));
    }

    /**
     * Shared by create and update. The edit right comes from allowed actions built with no site.
     * Lookups run in a read-only context that is closed before anything is written, and the audit
     * comparison needs a snapshot taken before any field is changed.
     */
    private VdsSiteAccountAdto updateAccount(Long siteId, VdsSiteAccountAdto adto){
        VdsSiteAccountAllowedActions allowedActions = new VdsSiteAccountAllowedActions(null, getVisit());
        if(!allowedActions.canEdit()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        if(adto == null){
            throw new WebApplicationException(Response.Status.BAD_REQUEST);
        }

        VdsSiteAccount siteAccount;
        VdsSiteBandwidthRule bandwidthRule;

        try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()){
            // Identifiers must be unique across accounts. When updating site 7, an existing
            // account with the same identifier passes only if it is site 7 itself; if it is site
            // 9, the request fails with errorSiteDuplicateIdentifier. On create (siteId null), any
            // match fails.
            VdsSiteAccount accountWithSameIdentifier = ctxt.db.vdsSiteAccounts.find(adto.identifier);
            if(accountWithSameIdentifier != null && (siteId == null || siteId.longValue() != accountWithSameIdentifier.getId().longValue())){
                throw new PssWebApplicationException("errorSiteDuplicateIdentifier");
            }

            // If a siteId is given but no account is found for it, siteAccount stays null and the
            // request falls into the create branch below.
            siteAccount = siteId != null ? ctxt.db.vdsSiteAccounts.find(siteId) : null;

            // A missing bandwidthRuleId gives a null rule. Because the update call always asks for
            // the bandwidth rule to be updated, that null is passed on for existing sites as well.
            if(adto.bandwidthRuleId != null){
                bandwidthRule = ctxt.db.vdsSiteBandwidthRules.getById(adto.bandwidthRuleId);
            } else {
                bandwidthRule = null;
            }
        }

        // newPassword stays null unless isPasswordUpdated accepts the submitted value; the
        // credentials pair the new identifier with the password characters.
        Credentials newPassword = null;
        if(isPasswordUpdated(adto.password)){
            newPassword = Credentials.forAppUser(adto.identifier, adto.password.toCharArray());
        }

        // A deep copy is made by a JSON round trip through the audit Gson before any change is
        // applied, so auditDifference can compare the old and new state. For a new site, the
        // "before" value is null.
        Gson gson = MetadataGsonBuilder.createAuditGson();
        VdsSiteAccount siteAccountClone = siteAccount != null ? gson.fromJson(gson.toJson(siteAccount), VdsSiteAccount.class) : null;
        if(siteAccount == null){
            // Create new account
            if(newPassword == null || adto.autoFetchFootageMode == null){
                // Password required when creating new site
                throw new WebApplicationException(Response.Status.BAD_REQUEST);
            }

            siteAccount = new VdsSiteAccount(null, adto.identifier, adto.name, newPassword, adto.state);
            siteAccount.setAutoFetchFootageMode(adto.autoFetchFootageMode);
            siteAccount.setSiteSecret(adto.siteSecret);
            siteAccount.setBandwidthRule(bandwidthRule);
            siteAccount.setDeleteFootageAfterUpload(adto.deleteFootageAfterUpload != null ? adto.deleteFootageAfterUpload : false);
            // The difference is audited before updateVdsSite persists the account, so the audit
            // entry is written even if persisting then fails.
            getLogic().auditLogic().auditDifference(siteAccountClone, siteAccount, getAuditSession(), SITE_CREATE, AuditCreateNewSite, adto.name);
        } else {
            // Update existing account
            siteAccount.update(
                    null,
                    false, // never edit sync group
                    adto.identifier,
                    newPassword, // if null, password is not updated
                    adto.name,
                    adto.state,
                    adto.autoFetchFootageMode,
                    adto.deleteFootageAfterUpload,
                    true, // update bandwidth rule
                    bandwidthRule,
                    adto.siteSecret != null, // update site secret if present.
                    adto.siteSecret
            );
            getLogic().auditLogic().auditDifference(siteAccountClone, siteAccount, getAuditSession(), SITE_UPDATE, AuditUpdateSite, adto.name);
        }

        // The write uses the same call as deletion. If the account still has no id afterwards, the
        // method returns null instead of a DTO.
        getLogic().updateVdsSite(siteAccount, false, getAuditSession());
        if(siteAccount.getId() == null){
            return null;
        }

        // The DTO is built from the manager's live controller rather than from the account object,
        // so it shows the state the manager now holds.
        VdsSiteController siteController = getManager().getSiteById(siteAccount.getId());

        return createAdto(getLogic(), siteController, allowedActions);
    }

    /**
     * Only sites visible to the visit are returned, each with its own allowed actions. Callers who
     * lack VDS_SITE_LIST get summary-only DTOs.
     */
    @GET
    @PssPermissionRequired({VDS_SITE_LIST, LOGIN_SETTINGS_VIEW})
    public List<VdsSiteAccountAdto> getVdsSites(){
        Logic logic = getLogic();
        List<VdsSiteAccountAdto> results = new ArrayList<>();
        getManager().getSites().forEach(site -> {
            VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForSite(site, getVisit(), getLogic());
            if (allowedActions.isVisible()){
                boolean summaryOnly = !hasPermission(VDS_SITE_LIST);
                results.add(createAdto(logic, site, allowedActions, summaryOnly));
            }
        });
        return results;
    }

    /**
     * allowUpgrade separates callers who may never upgrade this site (403) from sites that merely
     * cannot be upgraded now (errorUpgradeDeviceNotConnected). The assertions state that a site
     * passing canUpgrade has a session and a hardware revision.
     */
    @GET
    @Path("{siteId:\\d+}/compatibleImages")
    @PssPermissionRequired(RECORDER_UPGRADE_FIRMWARE)
    public List<DeviceImageAdto> getCompatibleImages(@PathParam("siteId") long siteId){
        VdsSiteController site = getSite(siteId);
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);
        if(!allowedActions.allowUpgrade()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } else if (!allowedActions.canUpgrade()){
            throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
        }
        VdsClientSession session = site.getSession();
        assert session != null;
        String hwRevision = site.getHwRevision();
        assert hwRevision != null;
        ArrayList<DeviceImageAdto> result = new ArrayList<>();
        // An empty hardware revision yields an empty list rather than an error. Otherwise, only
        // edge_controller images whose hardware requirements fit the site's revision are returned.
        if(!isEmpty(hwRevision)){
            try(PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()){
                for(DeviceImage img : ctxt.db.deviceImages.getImages(false, edge_controller, new DeviceImageHwRequirements(hwRevision, null))){
                    result.add(new DeviceImageAdto(img));
                }
            }
        }
        return result;
    }

    /**
     * Delegates to the proxy manager with the raw request, the visit and the site id, so that a
     * proxied session for the site is authorized. No site lookup happens in this method.
     */
    @Path("/{siteId:\\d+}/proxy/auth")
    @POST
    @PssPermissionRequired(VDS_SITE_ACCESS)
    public void setup(@PathParam("siteId") long siteId){
        getLogic().vdsLogic().getProxyManager().setupAuthorizedSessionForSite(siteId, request, getVisit());
    }

    /**
     * Performs the same permission and connection checks as getCompatibleImages, then validates
     * the chosen image in order: image type, hardware revision, database schema fingerprint,
     * transport version and the auto-upgrade policy. Only then does it send a signed
     * firmware-upgrade request to the live session.
     */
    @Path("{siteId:\\d+}/upgrade")
    @POST
    @PssPermissionRequired(RECORDER_UPGRADE_FIRMWARE)
    public void upgradeEdgeController(@PathParam("siteId") long siteId, UpgradeRequestAdto data){
        VdsSiteController site = getSite(siteId);
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForVisibleSite(site);

        if(!allowedActions.allowUpgrade()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        } else if (!allowedActions.canUpgrade()){
            throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
        }

        if(data == null){
            throw noData();
        }

        // Only an AlbenexDeviceImageFile enters the upgrade path. Any other result, including null
        // (since instanceof is false for null), falls through to the 400 at the end of the method.
        DeviceImageFile rawDeviceImageFile = DeviceImagesResource.getDeviceImageFile(getLogic(), data.imageId);
        if(rawDeviceImageFile instanceof AlbenexDeviceImageFile deviceImageFile){
            String imgId = deviceImageFile.getId();

            VdsClientSession session = site.getSession();
            assert session != null;

            if(!(deviceImageFile.getFileType() == edge_controller)){
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Wrong image type").build());
            }

            if(!deviceImageFile.matchHwRevision(site.getHwRevision())){
                throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Incompatible hardware type").build());
            }

            // The image must list the site's current schema fingerprint among those it can migrate
            // from. An image without any list is rejected in the same way, with
            // errorEcCannotUpgradeDatabase.
            if(deviceImageFile.getSupportedSchemaFingerprints() == null){
                LOG.info("Cannot upgrade %s: image does contain supported fingerprints (probably downgrade to 9.0.0)", site.getName());
                throw new PssWebApplicationException("errorEcCannotUpgradeDatabase");
            } else if(!deviceImageFile.getSupportedSchemaFingerprints().contains(site.getSchemaFingerprint())) {
                LOG.info("Cannot upgrade %s: image cannot upgrade from site fingerprint %s; probably a downgrade", site.getName(), site.getSchemaFingerprint());
                throw new PssWebApplicationException("errorEcCannotUpgradeDatabase");
            }

            // An image whose transport version is higher than this server's Transport.VERSION is
            // refused. A null version passes this check.
            if(deviceImageFile.getVdsTransportVersion() != null && deviceImageFile.getVdsTransportVersion() > VERSION) {
                LOG.info("Cannot upgrade %s: image cannot upgrade to image with VDS transport %s; CVM transport is %s", site.getName(), deviceImageFile.getVdsTransportVersion(), VERSION);
                throw new PssWebApplicationException("errorEcCannotUpgradeToNewerThanCvm");
            }

            // With auto-upgrade enabled, the request is refused when isNewerFirmwareVersion holds
            // for the revision's default image against the requested version. Both sides are
            // compared as bare software versions, and the check is skipped if there is no default
            // image.
            if (getLogic().getSettings().isEcAutoUpgradeEnabled()) {
                DeviceImage defaultImage = getLogic().vdsLogic().getDefaultEdgeControllerImageForRevision(site.getHwRevision());
                if (defaultImage != null && DeviceImageLogic.isNewerFirmwareVersion(
                        defaultImage.getBareSoftwareVersion(),
                        DeviceImageLogic.getBareSoftwareVersionFor(deviceImageFile.getVersion()))) {
                    throw new PssWebApplicationException("errorDockControllerWillAutoUpgrade");
                }
            }

            LOG.info("Requesting upgrade site %s %s for image %s %s", site.getName(), site.getIdentifier(), imgId, deviceImageFile.getVersion());
            String desc = "Upgrade to " + imgId;
            String issuer = getLogic().platformLogic().getSystemIssuer();
            // The request has no validity period (null, unlike the 30 days used for config
            // requests) and is addressed to the site's serial number. Its single action is a
            // FirmwareUpgrade naming the image id. It is signed and then wrapped with a submission
            // context string.
            PlatformChangeRequest req = new PlatformChangeRequest(desc, issuer, null, site.getSerialNumber());

            req.add(new FirmwareUpgrade(edge_controller, imgId));

            PlatformChangeRequestEnvelope crEnvelope = getLogic().platformLogic().createSignedPlatformChangeRequest(req);
            PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
            crSubmission.request = crEnvelope;
            crSubmission.submissionContext = "vds-site-account-upgrade";

            // Blocks for at most MAX_UPGRADE_REQUEST_TIME_MS. There are three outcomes: success
            // returns, an offline client maps to errorUpgradeDeviceNotConnected, and any other
            // status becomes a 400 carrying the site's message.
            VdsClientEventResponse siteResult = session.initiateUpgrade(crSubmission, MAX_UPGRADE_REQUEST_TIME_MS);
            if(siteResult.isOk()) {
                LOG.info("Upgrade request succeeded for site %s", site.getIdentifier());
                // Update the auto upgrade status right away for the requested version
                site.evaluateAutoUpgradeStatus(DeviceImageLogic.getBareSoftwareVersionFor(deviceImageFile.getVersion()), "manual upgrade requested");
                return;
            } else if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE){
                LOG.info("Upgrade request failed: site %s offline", site.getIdentifier());
                throw new PssWebApplicationException("errorUpgradeDeviceNotConnected");
            } else {
                LOG.info("Upgrade request failed: site %s %s", site.getIdentifier(), siteResult.getResultMessage());
                throw badRequest("Upgrade initiation failed: " + siteResult.getResultMessage());
            }
        }
        // Reached only when the looked-up file is not an AlbenexDeviceImageFile.
        throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("Image is not an EdgeController image.").build());
    }

    /**
     * Pushes network and/or Wi-Fi settings to a connected controller, without resetting site
     * settings (includeConfig is false). The change request, and its audit entry, is built and
     * signed before the site and its session are looked up, so the audit entry exists even when
     * the site turns out to be offline.
     */
    @POST
    @Path("configToEc")
    @PssPermissionRequired(VDS_SITE_EDIT_NETWORK_CONFIG)
    public void configToEdgeController(EdgeControllersettingsAdto data) throws IOException {
        if(data == null){
            throw noData();
        }
        if(isEmpty(data.serial)){
            throw badRequest("Empty serial number");
        }

        // If both options are DONTINCLUDE there is nothing to send. A null option does not equal
        // DONTINCLUDE, so it passes this check.
        if(data.networkOption == DONTINCLUDE && data.wifiOption == DONTINCLUDE){
            throw new PssWebApplicationException("errorNoChangeRequestOptions");
        }

        // The serial must contain a hyphen, and only the second segment is kept: "EC-12345"
        // becomes "12345", "EC-12-34" becomes "12", and "12345" is rejected. The DTO field is
        // overwritten with the result.
        String [] serialSplit = data.serial.split("-");
        if(serialSplit.length < 2){
            throw badRequest("Invalid serial number format");
        } else {
            data.serial = serialSplit[1];
        }

        PlatformChangeRequest req = createPlatformChangeRequest(
                false,
                data.serial,
                data.networkOption,
                data.wifiOption,
                data.wifiSsid,
                data.wifiPassword,
                data.address,
                data.gateway,
                data.dns1,
                data.dns2,
                data.ntp1,
                data.ntp2);

        PlatformChangeRequestEnvelope envelope = getLogic().platformLogic().createSignedPlatformChangeRequest(req);

        VdsSiteController site = getSite(data.siteId);

        VdsClientSession session = site.getSession();

        if(session == null) {
            throw new PssWebApplicationException("errorConfigDeviceNotConnected");
        }

        PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
        crSubmission.request = envelope;
        crSubmission.submissionContext = "vds-site-account-config";

        LOG.info("Requesting config change site %s %s", site.getName(), site.getIdentifier());

        // Configuration changes travel through the same initiateUpgrade call and timeout as
        // firmware upgrades; only the submission context differs.
        VdsClientEventResponse siteResult = session.initiateUpgrade(crSubmission, MAX_UPGRADE_REQUEST_TIME_MS);
        if(siteResult.isOk()) {
            LOG.info("Config request succeeded for site %s", site.getIdentifier());
            return;
        } else if (siteResult.getResult() == VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE){
            LOG.info("Config request failed: site %s offline", site.getIdentifier());
            throw new PssWebApplicationException("errorConfigDeviceNotConnected");
        } else {
            LOG.info("Config re quest failed: site %s %s", site.getIdentifier(), siteResult.getResultMessage());
            throw badRequest("Config initiation failed: " + siteResult.getResultMessage());
        }
    }

    /**
     * Produces the same change request as configToEdgeController but returns it as a signed file
     * download instead of sending it. Here the serial is trimmed to its second hyphen-separated
     * segment before the options are checked. The file name comes from toSafeFileName of the
     * trimmed serial.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Path("config-download")
    @PssPermissionRequired(VDS_SITE_GENERATE_NETWORK_CONFIG)
    public Response downloadECConfig(
            @FormParam("serial")         String serial,
            @FormParam("wifiOption")     ConfigIncludeOption wifiOption,
            @FormParam("networkOption")  ConfigIncludeOption networkOption,
            @FormParam("wifiSsid")     String wifiSsid,
            @FormParam("wifiPassword")     String wifiPassword,
            @FormParam("address")        String address,
            @FormParam("gateway")        String gateway,
            @FormParam("dns1")           String dns1,
            @FormParam("dns2")           String dns2,
            @FormParam("ntp1")           String ntp1,
            @FormParam("ntp2")           String ntp2
    ) throws IOException {

        if(isEmpty(serial)){
            throw badRequest("Empty serial number");
        }

        String [] serialSplit = serial.split("-");
        if(serialSplit.length < 2){
            throw badRequest("Invalid serial number format");
        } else {
            serial = serialSplit[1];
        }

        if(networkOption == DONTINCLUDE && wifiOption == DONTINCLUDE){
            throw new PssWebApplicationException("errorNoChangeRequestOptions");
        }
        PlatformChangeRequest req = createPlatformChangeRequest(false, serial, networkOption, wifiOption, wifiSsid, wifiPassword, address, gateway, dns1, dns2, ntp1, ntp2);

        String dataString = getLogic().platformLogic().createSignedPlatformChangeRequestString(req);
        String fileName = "configure-ec-" + toSafeFileName(serial) + ".plcr";
        LOG.info("Creating change request for " + serial);
        return createFileDownloadResponse(dataString, fileName, null);
    }

    /**
     * Differs from downloadECConfig in three ways: the serial is used unsplit, there is no check
     * rejecting two DONTINCLUDE options, and includeConfig is true. With both options DONTINCLUDE,
     * the file carries only the reset site settings.
     */
    @POST
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @Consumes(APPLICATION_FORM_URLENCODED)
    @Path("configure-edge-controller")
    @PssPermissionRequired(VDS_SITE_EDIT_NETWORK_CONFIG)
    public Response configureEdgeController(
            @FormParam("serial")         String serial,
            @FormParam("wifiOption")     ConfigIncludeOption wifiOption,
            @FormParam("networkOption")  ConfigIncludeOption networkOption,
            @FormParam("wifiSsid")     String wifiSsid,
            @FormParam("wifiPassword")     String wifiPassword,
            @FormParam("address")        String address,
            @FormParam("gateway")        String gateway,
            @FormParam("dns1")           String dns1,
            @FormParam("dns2")           String dns2,
            @FormParam("ntp1")           String ntp1,
            @FormParam("ntp2")           String ntp2
    ) throws IOException {

        if(isEmpty(serial)){
            throw new PssWebApplicationException("errorNoSerialNumber");
        }

        PlatformChangeRequest req = createPlatformChangeRequest(true, serial, networkOption, wifiOption, wifiSsid, wifiPassword, address, gateway, dns1, dns2, ntp1, ntp2);

        String data = getLogic().platformLogic().createSignedPlatformChangeRequestString(req);
        String fileName = "configure-ec-" + toSafeFileName(serial) + ".plcr";

        return createFileDownloadResponse(data, fileName, null);
    }

    /**
     * Builds the audit text first and logs it, so an entry exists even if a later step throws. It
     * then creates a request valid for 30 days, issued under the audit session's string form and
     * addressed to the serial. Actions are added in fixed order: optional site settings, then the
     * network command, then the Wi-Fi command. The audit text records the SSID but not the Wi-Fi
     * password.
     */
    private PlatformChangeRequest createPlatformChangeRequest(boolean includeConfig, String serialNumber, ConfigIncludeOption networkOption, ConfigIncludeOption wifiOption,
                             String wifiSsid, String wifiPassword, String address, String gateway,
                              String dns1, String dns2, String ntp1, String ntp2) throws IOException {

        StringBuilder auditLog = new StringBuilder("Generating EdgeController config. Serial: ").append(serialNumber);

        if (networkOption == INCLUDE) {
            auditLog.append(", Ip Address: ").append(address);
            auditLog.append(", Gateway: ").append(isEmpty(gateway) ? "NONE" : gateway);
            if (isNotEmpty(dns1)) {
                auditLog.append(", DNS 1: ").append(dns1);
            }
            if (isNotEmpty(dns2)) {
                auditLog.append(", DNS 2: ").append(dns2);
            }
            if (isNotEmpty(ntp1)) {
                auditLog.append(", NTP 1: ").append(ntp1);
            }
            if (isNotEmpty(ntp2)) {
                auditLog.append(", NTP 2: ").append(ntp2);
            }
        } else if (networkOption == CLEAR){
            auditLog.append(", Network Options: None");
        }

        if(wifiOption == INCLUDE) {
            auditLog.append(", Wifi SSID: ").append(wifiSsid);
        } else if (wifiOption == CLEAR){
            auditLog.append(", Wifi Options: None");
        }

        getLogic().log(AuditLog.event(getAuditSession(), EDGECONTROLLER_CONFIGURE, auditLog.toString()));

        TemporalAmount validFor = Duration.ofDays(30);
        PlatformChangeRequest req = new PlatformChangeRequest("configure ec settings", getAuditSession().toString(), validFor, serialNumber);

        if(includeConfig){
            // Site settings come from resetSiteSettings for this serial and are attached only for
            // configureEdgeController.
            SiteSettings siteSettings = getLogic().vdsLogic().resetSiteSettings(serialNumber, getAuditSession());
            req.add(siteSettings);
        }

        // Any option other than DONTINCLUDE, including null, adds a static-IP command. INCLUDE
        // with address A, empty gateway, dns1 D1, empty dns2 and both NTP values empty gives the
        // args set --address A --gateway NONE --dns D1 --ntp NONE. Each non-empty DNS or NTP value
        // adds its own flag pair, and NONE appears only when both are empty.
        if (networkOption != DONTINCLUDE) {
            // Add a command to initiate network changes
            ArrayList<String> args = new ArrayList<>();
            if (networkOption == INCLUDE) {
                args.add("set");
                args.add("--address");
                args.add(address);
                args.add("--gateway");
                args.add(isEmpty(gateway) ? "NONE" : gateway);
                if (isEmpty(dns1) && isEmpty(dns2)) {
                    args.add("--dns");
                    args.add("NONE");
                } else {
                    if (!isEmpty(dns1)) {
                        args.add("--dns");
                        args.add(dns1);
                    }
                    if (!isEmpty(dns2)) {
                        args.add("--dns");
                        args.add(dns2);
                    }
                }
                if (isEmpty(ntp1) && isEmpty(ntp2)) {
                    args.add("--ntp");
                    args.add("NONE");
                } else {
                    if (!isEmpty(ntp1)) {
                        args.add("--ntp");
                        args.add(ntp1);
                    }
                    if (!isEmpty(ntp2)) {
                        args.add("--ntp");
                        args.add(ntp2);
                    }
                }
            } else {
                // Reached for CLEAR and also for a null network option.
                args.add("clear");
            }
            req.add(buildCommand(OsUtil.getEcScriptStaticIpFile(), args.toArray(new String [args.size()])));
        }

        if (wifiOption != DONTINCLUDE) {
            // Add a command to initiate wifi changes
            String[] wifiArgs;
            // INCLUDE passes the SSID and password as positional values after --net; every other
            // non-DONTINCLUDE value, including CLEAR and null, sends disable.
            if (wifiOption == INCLUDE) {
                wifiArgs = new String[]{"enable", "--net", wifiSsid, wifiPassword};
            } else {
                wifiArgs = new String[]{"disable"};
            }

            req.add(buildCommand(OsUtil.getEcScriptWifiFile(), wifiArgs));
        }

        return req;
    }

    /**
     * Wraps a script file as a Command with two base64-encoded files: a generated startCmd and the
     * script itself, stored under its name minus the extension ("name.ext" becomes "name"). The
     * file name must contain a dot, because lastIndexOf returns -1 otherwise and substring then
     * throws.
     */
    private Command buildCommand(File file, String [] args) throws IOException {
        int fileNameSplit = file.getName().lastIndexOf(".");
        String fileName = file.getName().substring(0, fileNameSplit);
        // startCmd runs the installed /usr/libexec/pss/ec-<name>.sh when that file exists on the
        // controller, otherwise the shipped copy in the working directory, and forwards all
        // arguments in both cases.
        String startCmdContent = "if [ -f /usr/libexec/pss/ec-" + fileName + ".sh ]; then /usr/libexec/pss/ec-" + fileName + ".sh \"$@\"; else ./" + fileName + " \"$@\"; fi";
        String startCmdEncoded = Base64.getEncoder().encodeToString(startCmdContent.getBytes());

        Command.File [] files = new Command.File [] {
                new Command.File("startCmd", startCmdEncoded, true),
                new Command.File(fileName, Base64.getEncoder().encodeToString(IoUtil.readFile(file)), true)
        };

        // The command runs ./startCmd with the script arguments, so the choice between installed
        // and shipped script is made on the controller.
        return new Command("./startCmd", args, files, true);
    }

    /**
     * Produces a full DTO, not a summary.
     */
    private static VdsSiteAccountAdto createAdto(Logic logic, VdsSiteController siteController, VdsSiteAccountAllowedActions allowedActions){
        return createAdto(logic, siteController, allowedActions, false);
    }

    /**
     * Every DTO carries the global auto-fetch footage setting together with the per-site allowed
     * actions.
     */
    private static VdsSiteAccountAdto createAdto(Logic logic, VdsSiteController siteController, VdsSiteAccountAllowedActions allowedActions, boolean summaryOnly){
        return new VdsSiteAccountAdto(siteController, logic.getSettings().getVdsAutoFetchFootage(), allowedActions, summaryOnly);
    }

    /**
     * Computes the allowed actions from the site and the visit; the logic argument is not read.
     */
    private static VdsSiteAccountAllowedActions getAllowedActionsForSite(VdsSiteController site, PssVisit visit, Logic logic){
        return new VdsSiteAccountAllowedActions(site, visit);
    }

    /**
     * Converts a missing site into a 404 and a site hidden from this visit into a 403.
     */
    private VdsSiteAccountAllowedActions getAllowedActionsForVisibleSite(VdsSiteController site){
        if(site == null){
            throw new NotFoundException();
        }
        VdsSiteAccountAllowedActions allowedActions = getAllowedActionsForSite(site, getVisit(), getLogic());
        if(!allowedActions.isVisible()){
            throw new WebApplicationException(Response.Status.FORBIDDEN);
        }
        return allowedActions;
    }

    /**
     * Registers a subscription for all sites (siteId null) on the feed named by feedId and returns
     * its id, which identifies the subscription on that feed.
     */
    @PssPermissionRequired(VDS_SITE_LIST)
    @POST
    @Path("subscribe")
    @Produces(MediaType.APPLICATION_JSON)
    public CreateSubscriptionResponseAdto subscribe(CreateSubscriptionRequestAdto data) {
        if(data == null) throw noData();
        FeedController controller = getFeedController(data.feedId);

        VdsSiteAccountSubscription subscription = new VdsSiteAccountSubscription(controller, getLogic(), getVisit(), null);
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * The site must exist and be visible before the subscription is registered. After that, the
     * subscription only reports that one site.
     */
    @Path("{siteId:\\d+}/subscribe")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public CreateSubscriptionResponseAdto siteSubscribe(@PathParam("siteId") long siteId, CreateSubscriptionRequestAdto data) {
        if(data == null) throw noData();

        getAllowedActionAndVerify(getSite(siteId));

        FeedController controller = getFeedController(data.feedId);

        VdsSiteAccountSubscription subscription = new VdsSiteAccountSubscription(controller, getLogic(), getVisit(), siteId);
        controller.addSubscription(subscription);

        return new CreateSubscriptionResponseAdto(subscription.getId());
    }

    /**
     * Every site lookup in this resource goes through the site manager of the VDS logic.
     */
    private VdsSiteManager getManager() {
        return getLogic().vdsLogic().getSiteManager();
    }

    private VdsSiteController getSite(long siteId) {
        return getManager().getSiteById(siteId);
    }

    /**
     * Feed subscription that also listens for site changes. createEvent and the listener callbacks
     * share the collections below and are synchronized so they do not interleave. The first event
     * sends a full snapshot. After that, changes are queued in modifiedItemIds or removedItemIds,
     * triggerEvent is called, and the next createEvent drains the queues.
     */
    private static class VdsSiteAccountSubscription extends FeedLogicSubscription implements PssServerListener.VdsSiteListener {
        private final Logic logic;
        private final PssVisit visit;

        /**
         * True only until the first createEvent, which is the one that sends the full list.
         */
        private boolean doFetch;

        /**
         * False until the first createEvent, so changes that arrive before the snapshot are
         * ignored; the snapshot already reflects them.
         */
        private boolean captureDeltas;
        /**
         * The last DTO sent per site id. It is used to skip updates that are unchanged and to
         * decide whether a deleted site needs a removal entry.
         */
        private HashMap<Long, VdsSiteAccountAdto> visibleItems = new HashMap<>();
        private HashSet<Long> removedItemIds = new HashSet<>();
        private HashSet<Long> modifiedItemIds = new HashSet<>();
        /**
         * Null means all sites; otherwise events are limited to this id.
         */
        private Long siteId;

        public VdsSiteAccountSubscription(FeedController feed, Logic logic, PssVisit visit, Long siteId) {
            super(feed);
            this.logic = logic;
            this.visit = visit;
            this.doFetch = true;
            this.siteId = siteId;
        }

        @Override
        public synchronized FeedEventAdto createEvent() {
            LOG.trace("SessionSubscription.createEvent(); query:%s", this.doFetch);

            // The flags are switched before the snapshot is built, so any change reported from now
            // on is captured as a delta.
            boolean fetch = this.doFetch;
            this.doFetch = false; // Only the first event fetches the full list
            this.captureDeltas = true; // Capture deltas from the first event on

            List<VdsSiteAccountAdto> results = new ArrayList<>();
            List<Long> removeItemIds = new ArrayList<>();

            if(fetch){
                if(this.siteId != null) {
                    VdsSiteController site = this.logic.vdsLogic().getSiteManager().getSiteById(this.siteId);
                    final VdsSiteAccountAdto adto = this.createAdto(site);
                    results.add(adto);
                    // Each site included in the snapshot becomes visible and loses any pending
                    // removal.
                    this.visibleItems.put(site.getId(), adto);
                    this.removedItemIds.remove(site.getId());
                } else {
                    for (VdsSiteController site : this.logic.vdsLogic().getSiteManager().getSites()) {
                        final VdsSiteAccountAdto adto = this.createAdto(site);
                        results.add(adto);
                        this.visibleItems.put(site.getId(), adto);
                        this.removedItemIds.remove(site.getId());
                    }
                }
            }

            // Modified ids already covered by the snapshot are dropped to avoid sending a site
            // twice. The rest are sent with their latest DTO from visibleItems.
            if(!this.modifiedItemIds.isEmpty()){
                for(VdsSiteAccountAdto result : results){
                    this.modifiedItemIds.remove(result.id);
                }
                for(Long id: this.modifiedItemIds){
                    results.add(this.visibleItems.get(id));
                }
                this.modifiedItemIds.clear();
            }


            // Capture removed sites
            removeItemIds.addAll(this.removedItemIds);
            // Pending removals have just been copied into this event, so the set is emptied and
            // each removal is sent only once.
            this.removedItemIds.clear();

            // Returning null means there is nothing to send.
            if(results.isEmpty() && removeItemIds.isEmpty()){
                return null; // No changes since last time
            }

            return new FeedEventAdto.VdsSites(
                    results,
                    removeItemIds
            );
        }

        /**
         * The DTO is built for the subscriber's visit, so each subscriber sees its own allowed
         * actions.
         */
        private VdsSiteAccountAdto createAdto(VdsSiteController site) {
            return VdsSiteAccountsResource.createAdto(
                    this.logic,
                    site,
                    VdsSiteAccountsResource.getAllowedActionsForSite(site, this.visit, this.logic)
            );
        }

        /**
         * Ignored until the first event has been created, and for subscriptions bound to another
         * site. A site that is not deleted is compared against its last DTO. A deleted site
         * produces a removal only if it was visible, so repeated deletes trigger no further
         * events.
         */
        @Override
        public synchronized void vdsSiteChanged(VdsSiteController site, int changedFlags) {
            if (this.captureDeltas) {
                if(siteId != null && siteId != site.getId()){
                    // Not the site we care about
                    return;
                }
                if (!site.isDeleted()) {
                    this.adtoUpdated(this.createAdto(site));
                } else if (this.visibleItems.remove(site.getId()) != null) {
                    // Page must remove site from view
                    LOG.trace("VdsSiteAccount removed; triggering event");
                    this.removedItemIds.add(site.getId());
                    this.triggerEvent();
                }
            }
        }

        /**
         * Export updates are not part of this feed.
         */
        @Override
        public void vdsSiteExportUpdated(VdsSiteExport export) {

        }

        /**
         * An event is triggered only for a new id or a DTO that differs by equals. For example, a
         * site whose DTO is unchanged from the one in visibleItems causes no event, while a
         * changed name records the id as modified, stores the new DTO and triggers an event.
         */
        private synchronized void adtoUpdated(VdsSiteAccountAdto newAdto) {
            Long id = newAdto.id;
            VdsSiteAccountAdto visibleEntry = this.visibleItems.get(id);
            if (visibleEntry == null || !visibleEntry.equals(newAdto)) {
                LOG.trace("VdsSiteAccount %s; triggering event %s",
                        visibleEntry == null ? "added" : "updated",
                        newAdto
                );
                this.modifiedItemIds.add(id);
                this.visibleItems.put(id, newAdto);
                this.triggerEvent();
            }
        }
    }
}
