/*
 * Runs automatic firmware upgrades of edge controllers reached through VDS site controllers,
 * within the base class's limit on simultaneous upgrades. doAutoUpgrade picks the default edge
 * controller image for the target's hardware revision and checks that it is an Albenex image
 * supporting the target's schema fingerprint. It then sends a signed platform change request over
 * the site's session. Every early exit, every failure path and the exception handler call
 * upgradeComplete for the target, while a successful response is only logged.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.logic.vds.VdsClientEvent;
import com.albenex.pss.manager.logic.vds.VdsClientEventResponse;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.platform.PlatformChangeRequest;
import com.albenex.pss.platform.PlatformChangeRequestEnvelope;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.changes.FirmwareUpgrade;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;

public class EcAutoUpgradeManager extends EstateAutoUpgradeManager<VdsSiteController> {
    private static final Log LOG = Log.makeLog();

    /**
     * 30 * 60 = 1800 seconds, returned to the base class as the maximum upgrade duration.
     */
    private static final int MAX_UPGRADE_REQUEST_TIME_SECONDS = 30 * 60;

    private final Logic logic;

    public EcAutoUpgradeManager(TracingExecutor executorService, int maxSimultaneousUpgrades, Logic logic) {
        super(executorService, maxSimultaneousUpgrades);
        this.logic = logic;
    }

    @Override
    protected void doAutoUpgrade(VdsSiteController target) {
        try {
            DeviceImage upgradeImage = logic.vdsLogic()
                    .getDefaultEdgeControllerImageForRevision(target.getHwRevision());

            // A missing image ends the attempt as complete without marking the target failed; the
            // two checks below do the same.
            if (upgradeImage == null) {
                LOG.error("There is no default EdgeController image in the system, not upgrading.");
                upgradeComplete(target.getIdentifier());
                return;
            }

            DeviceImageFile deviceImageFile = logic.deviceLogic().imageAccess()
                    .getDeviceImageFile(upgradeImage.getImageId());

            // instanceof is also false for null, so a missing image file takes this branch too.
            if (!(deviceImageFile instanceof AlbenexDeviceImageFile)) {
                LOG.warn("Cannot upgrade EdgeController %s: wrong type of image", target.getIdentifier());
                upgradeComplete(target.getIdentifier());
                return;
            }

            var albenexDeviceImageFile = (AlbenexDeviceImageFile) deviceImageFile;

            // The image lists the schema fingerprints it can upgrade from; a target whose
            // fingerprint is not among them is skipped.
            if (!albenexDeviceImageFile.getSupportedSchemaFingerprints().contains(target.getSchemaFingerprint())) {
                LOG.warn("Cannot upgrade EdgeController %s: don't know how to upgrade schema to that of %s",
                        target.getIdentifier(), deviceImageFile.getId());
                upgradeComplete(target.getIdentifier());
                return;
            }

            // Marked in progress before anything is sent.
            target.setAutoUpgradeInProgress(true);

            VdsClientSession session = target.getSession();

            String desc = "Auto upgrade to " + deviceImageFile.getAuditLogDescription();
            String issuer = logic.platformLogic().getSystemIssuer();
            PlatformChangeRequest req = new PlatformChangeRequest(desc, issuer, null, target.getSerialNumber());

            // The request holds a single FirmwareUpgrade naming the edge controller image and is
            // signed with the system issuer before submission.
            req.add(new FirmwareUpgrade(DeviceImage.DeviceImageType.edge_controller, deviceImageFile.getId()));
            PlatformChangeRequestEnvelope crEnvelope = logic.platformLogic().createSignedPlatformChangeRequest(req);

            PlatformChangeRequestSubmission crSubmission = new PlatformChangeRequestSubmission();
            crSubmission.request = crEnvelope;
            crSubmission.submissionContext = "vds-site-account-upgrade";

            // The callback may run on another thread after this method returns; offline and other
            // failures both go through ecUpgradeFailed and differ only in the log message.
            boolean postResult = session.initiateUpgradeAsync(crSubmission, (VdsClientEvent event) -> {
                VdsClientEventResponse response = event.getResult();
                if (response.isOk()) {
                    LOG.info("Upgrade request succeeded for site %s", target.getIdentifier());
                } else {
                    if (VdsClientEventResponse.ResponseStatus.CLIENT_OFFLINE == response.getResult()) {
                        LOG.info("Upgrade request failed: site %s offline", target.getIdentifier());
                        ecUpgradeFailed(target);
                    } else {
                        LOG.info("Upgrade request failed: site %s %s", target.getIdentifier(),
                                response.getResultMessage());
                        ecUpgradeFailed(target);
                    }
                }
            });

            // Status is re-evaluated right after posting, whether or not the post succeeded.
            target.evaluateAutoUpgradeStatus(null, "automatic upgrade was requested");

            // A false return from initiateUpgradeAsync is treated as not sent and handled as a
            // failure.
            if (!postResult) {
                LOG.info("Failed to send upgrade request to site %s", target.getIdentifier());
                ecUpgradeFailed(target);
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to complete auto upgrade for edge controller: %s", target.getIdentifier());
            target.autoUpgradeFailed();
            upgradeComplete(target.getIdentifier());
        }
    }

    private void ecUpgradeFailed(VdsSiteController ecTarget) {
        upgradeComplete(ecTarget.getIdentifier());
        ecTarget.autoUpgradeFailed();
    }

    @Override
    protected void upgradeTimedOut(VdsSiteController target) {
        // A timeout only marks the target failed; upgradeComplete is not called here.
        target.autoUpgradeFailed();
    }

    @Override
    protected boolean canUpgradeNow() {
        // Always allows an upgrade to start now.
        return true;
    }

    @Override
    protected int getMaximumUpgradeDurationSeconds() {
        return MAX_UPGRADE_REQUEST_TIME_SECONDS;
    }
}
