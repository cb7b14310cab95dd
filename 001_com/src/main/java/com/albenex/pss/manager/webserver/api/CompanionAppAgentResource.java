/*
 * Provisions the companion mobile app with its operator identity, client certificate, trust
 * anchors, estate BLE key, BLE address and update URLs. The one-shot endpoint resolves a
 * provisioning id to an operator, and the digest-authenticated update endpoint takes the operator
 * from its query string. Both validate the request body and build the payload in
 * createAppProvisioningData. That method also writes the ids of the current certificate, highest
 * trust anchor and BLE key into the auto-update URL. The update endpoint reads those ids back and
 * returns an empty response when nothing has changed and no update is due.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.device.CompanionAppLogic;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppProvisionDeviceRequestAdto;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppProvisionResultAdto;
import com.albenex.pss.manager.webserver.api.dto.CompanionAppUserNameAdto;
import com.albenex.pss.manager.webserver.api.dto.EstateBleKeyAdto;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.security.GeneralSecurityException;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Controller;

/**
 * Exposes access to the companion mobile device application.
 */
@Controller
@Path("/external/companion")
@PssPermissionRequired(type = ApiAuthType.DEVICE)
public class CompanionAppAgentResource extends PssRootResource {
    /**
     * Records the security exceptions that the endpoints then turn into HTTP 500 responses.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Allows configuration of the app when provisioning the device.
     *
     * @param pid       One shot provisioning id
     * @param postData  JSON body containing app configuration.
     * @return Provisioning data to configure the device with
     */
    @Path("provision/{id}")
    @PssPermissionRequired(type = ApiAuthType.NONE_DEVICE)
    @POST
    public CompanionAppProvisionResultAdto provision(@PathParam("id") String pid,
            CompanionAppProvisionDeviceRequestAdto postData) {
        // An unknown or unresolvable one-shot id yields null, which becomes a 404 before the body
        // is even validated.
        CompanionAppLogic.OneShotProvisioningData setupData = getLogic().companionAppLogic().resolveOneShotId(pid);
        if (setupData == null) {
            throw new NotFoundException();
        }
        validateProvisionRequestData(postData);
        CompanionAppProvisionResultAdto result;
        // The payload is built before the audit entry is written, so a failure while building it
        // leaves no MOBILE_DEVICE_PROVISIONED record.
        result = createAppProvisioningData(setupData.operator);
        AuditUser auditOperator;
        auditOperator = getLogic().getAuditEntryUser(setupData.operator, null);
        String auditMessage = String.format("Provisioned mobile app on %s (%s)",
                postData.deviceName, postData.deviceId);
        getLogic().log(AuditLog.userEvent(AuditEntry.EventType.MOBILE_DEVICE_PROVISIONED, setupData.auditSession,
                auditOperator, null, auditMessage));
        return result;
    }

    /**
     * Gathers every key and certificate first, so a checked security failure aborts the whole
     * payload and no partial result is returned. It fills the result while growing two query
     * strings: a forced one with only the operator and force flag, and an auto-update one with the
     * ids the update endpoint compares.
     */
    private CompanionAppProvisionResultAdto createAppProvisioningData(PssUserOrGroup operator) {
        try {
            CompanionAppProvisionResultAdto result;
            result = new CompanionAppProvisionResultAdto();
            Logic logic = getLogic();
            // get keys and certs
            StoredCertificateChain certChain = logic.certificateLogic().compAppCertLogic()
                    .getEstateAuthMobileAppClientCertificate(operator);
            List<StoredCertificate> trustAnchors;
            trustAnchors = logic.certificateLogic().compAppCertLogic().getCompAppAuthCaTrustAnchors();
            StoredPrivateKey estateBleKeyRecord = logic.certificateLogic().bleKeyLogic().getEstateBleKeyRecord();
            // The record above supplies the id placed in the auto-update URL, and these raw bytes
            // are sent base64-encoded in the payload.
            byte[] estateBleKey = logic.certificateLogic().bleKeyLogic().getEstateBleKey();
            String bdAddr;
            bdAddr = getLogic().deviceLogic().btPairingDbLogic().getOrCreateBleAddressForUser(operator);

            Instant now = DateUtil.getInstant();
            // The next scheduled refresh is now plus the configured interval; with a one-day
            // interval, a call at 12:00 gives 12:00 the next day.
            var updateTime = now.plus(getLogic().getSettings().getCompanionAppUpdateInterval());
            var updateQuery = new StringBuilder();
            // set the user name
            result.user = CompanionAppUserNameAdto.convert(operator,
                    StringUtil.toBase64(logic.companionAppLogic().getOperatorNameHash(operator)));
            updateQuery.append("operator=");
            updateQuery.append(operator.getId());
            // The copy is taken while both builders hold only "operator=<id>", so later appends to
            // one never reach the other.
            var autoUpdateQuery = new StringBuilder(updateQuery);
            // set the client certificate
            result.estateAuthClientCertificate = logic.certificateLogic().mkCertAdto(certChain);
            autoUpdateQuery.append("&cert=");
            autoUpdateQuery.append(certChain.getLeafCert().getId());
            // Set the trust anchors
            result.estateTrustAnchors = mkTrustAnchorsAdto(trustAnchors);
            autoUpdateQuery.append("&tr=");
            // Only the highest trust anchor id is sent, and an empty list gives 0. For anchors
            // with ids 3, 7 and 5 the URL carries tr=7, which isLatestCompAppAuthId later checks.
            autoUpdateQuery.append(trustAnchors.stream()
                    .mapToLong(HibernateEntity::getId).max().orElse(0));
            // Set the estate BLE key
            result.estateBleKey = mkEstateBleKeyAdto(estateBleKey);
            autoUpdateQuery.append("&ble=");
            autoUpdateQuery.append(estateBleKeyRecord.getId());
            // Set update time; the auto-update query carries a time five minutes earlier.
            result.configUpdateTime = updateTime;
            autoUpdateQuery.append("&upd=");
            // The update endpoint re-provisions whenever upd is not after the current time. For an
            // update time of 12:00:00, upd becomes 11:55:00, so an auto-update request at 11:57
            // already receives a full payload.
            autoUpdateQuery.append(updateTime.minusSeconds(60 * 5).toEpochMilli());
            // Set expiry time.
            result.configExpiryTime = now.plus(getLogic().getSettings().getCompanionAppConfigExpiryInterval());
            // Supply the forced update URL with the companion app's digest credentials
            ApiKey apiKey = logic.companionAppLogic().getApiKeyForCompanionApp(operator, true);
            // Only the forced URL carries force=true, which makes the update endpoint skip its
            // up-to-date check and always return a full payload.
            updateQuery.append("&force=true");
            result.updateUrl = new CompanionAppProvisionResultAdto.CompanionAppUpdateUrlAdto();
            result.updateUrl.url = getLogic().getWebServerController()
                    .getDeviceServerUri("/api/external/companion/update-config-digest?" + updateQuery);
            result.updateUrl.digestUser = apiKey.getKey();
            result.updateUrl.digestPassword = apiKey.getSecret();
            // Supply the autoupdate URL
            result.autoUpdateUrl = new CompanionAppProvisionResultAdto.CompanionAppUpdateUrlAdto();
            result.autoUpdateUrl.url = getLogic().getWebServerController()
                    .getDeviceServerUri("/api/external/companion/update-config-digest?" + autoUpdateQuery);
            result.autoUpdateUrl.digestUser = apiKey.getKey();
            result.autoUpdateUrl.digestPassword = apiKey.getSecret();
            // set the BLE address
            result.bdAddr = bdAddr;
            return result;
        } catch (ScrambleKeyMissingException | GeneralSecurityException |
                KeyInvalidException | DecryptionFailureException | EncryptionKeyException ex) {
            LOG.error(ex, "Error generating mobile app provisioning information");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Both endpoints require a body with a non-null deviceId and deviceName. Empty strings pass
     * these checks, and each failure becomes a bad-request error naming the missing part.
     */
    private void validateProvisionRequestData(CompanionAppProvisionDeviceRequestAdto postData) {
        if (postData == null) {
            throw badRequest("Mobile device data missing");
        }
        if (postData.deviceId == null) {
            throw badRequest("deviceId missing");
        }
        if (postData.deviceName == null) {
            throw badRequest("deviceName missing");
        }
    }

    /**
     * Updates device-side provisioned configuration for mobile devices.
     *
     * @param postData  Body data sent from device.
     * @param operatorId On-system operator
     * @param certId ID of client certificate
     * @param trId ID of highest trust anchor
     * @param bleId ID of ble key
     * @param updateTime Update time in epoch milliseconds, or 0 if none
     * @param force Force re-configuration, even if up-to-date
     * @return Provisioning data to configure the device with
     */
    @Path("update-config-digest")
    @PssPermissionRequired(type = ApiAuthType.DEVICE_DIGEST,
                    value = PssPermission.MOBILE_APP_CONFIG_UPDATE)
    @POST
    public CompanionAppProvisionResultAdto provision(CompanionAppProvisionDeviceRequestAdto postData,
            @QueryParam("operator") long operatorId,
            @QueryParam("cert") long certId,
            @QueryParam("tr") long trId,
            @QueryParam("ble") long bleId,
            @QueryParam("upd") long updateTime,
            @QueryParam("force") boolean force) {
        // The body is required even when the response will be empty.
        validateProvisionRequestData(postData);
        // A missing upd parameter arrives as 0 for a primitive long, so either case means there is
        // no scheduled update time.
        Instant updateInstant = updateTime == 0 ? null : Instant.ofEpochMilli(updateTime);
        // If updating config at expected time (and expected client cert and trust anchors),
        // don't respond
        try {
            // Without force, the response is empty only if the update time is absent or still in
            // the future and the certificate needs no renewal, the trust anchor id is the latest
            // and the BLE key id is still valid. For example, force=false, upd=0 and current ids
            // return null. Any stale id falls through to a full payload.
            if (!force && (updateInstant == null || updateInstant.isAfter(DateUtil.getInstant()))) {
                if (!getLogic().certificateLogic().compAppCertLogic()
                        .shouldUpdateCompAppAuthMobileAppClientCertificate(certId, operatorId) &&
                        getLogic().certificateLogic().compAppCertLogic().isLatestCompAppAuthId(trId) &&
                        getLogic().certificateLogic().bleKeyLogic().isBleKeyIdValid(bleId)) {
                    return null;
                }
            }
        } catch (GeneralSecurityException | ScrambleKeyMissingException | EncryptionKeyException ex) {
            LOG.error(ex, "Cannot update companion app config");
            throw new WebApplicationException(Response.Status.INTERNAL_SERVER_ERROR);
        }
        // Send updated provisioning information
        PssUserOrGroup pug = getLogic().userAndGroupLogic().getPssUser(operatorId);
        if (pug == null) {
            throw badRequest("invalid operator id");
        }
        if (!pug.isEnabled()) {
            throw badRequest("operator is disabled");
        }
        // Only the operator's own companion app key may fetch that operator's provisioning data
        ApiKey operatorKey = getLogic().companionAppLogic().getApiKeyForCompanionApp(pug, false);
        if (operatorKey == null || !getVisit().hasApiKey(operatorKey)) {
            throw forbidden();
        }
        return createAppProvisioningData(pug);
    }

    /**
     * Builds one trust anchor DTO per stored certificate, keeping the list order. An empty list
     * gives an empty result.
     */
    private List<X509TrustAnchorAdto> mkTrustAnchorsAdto(List<StoredCertificate> trustAnchors) {
        return trustAnchors.stream()
            .map(x -> getLogic().certificateLogic().mkTrustAnchorAdto(x))
            .collect(Collectors.toList());
    }

    /**
     * Wraps the raw estate BLE key bytes as a base64 string, the same encoding used for the
     * operator name hash.
     */
    private EstateBleKeyAdto mkEstateBleKeyAdto(byte[] estateBleKey) {
        // Create BLE key result
        EstateBleKeyAdto result = new EstateBleKeyAdto();
        result.key = StringUtil.toBase64(estateBleKey);
        return result;
    }

}
