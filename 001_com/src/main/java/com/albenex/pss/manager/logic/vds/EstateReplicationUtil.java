package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.time.Instant;
import java.util.Date;

public class EstateReplicationUtil {

    /**
     * Single-bit flags, combined with OR; for example ACCEPT with ACCEPT_DELETION gives 9.
     */
    public static final int ACCEPT = 1;
    public static final int REJECT = 2;
    public static final int REJECT_OLD = 4;
    public static final int ACCEPT_DELETION = 8;
    public static final int REJECT_DELETION = 16;

    /**
     * Given deletion and connection information about a device on the local site
     * and the remote site, decide what to do.
     *
     * @param oldSession is the current session on which data was accepted for this device before the given data was received
     * @param localDeleteState is the delete state of the device on the local site
     * @param localLocation is the Device.location of the device on the local site
     * @param localConnected is the Device.connected of the device on the local site
     * @param localLastSeen is the Device.lastSeen of the device on the local site
     * @param localDeletionTime is the Device.deletionTime of the device on the local site
     * @param remoteSession is the session from which data is being received
     * @param remoteDeleted is 'true' if the remote site indicates that the device should be deleted
     * @param remoteConnected is 'true' if the device is reported as connected on the remote site
     * @param remoteLastSeen is the time when the device was last seen on the remote site
     * @return a combination of the result flags from this class.
     */
    public static int computeIfSiteDataValid(
        final VdsClientSession oldSession, DeviceDeleted localDeleteState, AuditLocation localLocation,
        boolean localConnected, Date localLastSeen, Date localDeletionTime,
        final VdsClientSession remoteSession, boolean remoteDeleted, boolean remoteConnected, Date remoteLastSeen) {
        // Resolve the remote site's basestation once for both location checks.
        Basestation siteBasestation = remoteSession.getSite().getBasestationEntity();
        boolean localDeviceAtBasestation = localLocation != null && ObjectUtil.areEqual(localLocation.getBasestation(), siteBasestation);
        boolean localDeviceAtCentre = localLocation != null && ObjectUtil.areEqual(localLocation.getBasestation(), Basestation.LOCAL);
        int result = 0;
        // Rules are checked in order and the first match decides; later rules only apply when
        // earlier ones do not.
        if (oldSession != null && oldSession.getSite() == remoteSession.getSite()) {
            // Data from the same site as previously accepted data is accepted
            result = ACCEPT;
        } else if (localDeviceAtBasestation) {
            // The device is located at the remote site's basestation
            result = ACCEPT;
        } else if (localConnected && localDeviceAtCentre) {
            // The device is connected locally, so the local state takes precedence
            result = REJECT;
        } else if (remoteConnected) {
            // The device is connected at the remote site
            result = ACCEPT;
        } else if (localDeleteState == DeviceDeleted.ELSEWHERE) {
            // The device is marked locally as deleted elsewhere
            result = ACCEPT;
        } else if (remoteLastSeen == null) {
            // A remote report that has never seen the device loses to a local record that has.
            if (localLastSeen == null) {
                // Neither side has seen the device
                result = ACCEPT;
            } else {
                result = REJECT;
            }
        } else if (localLastSeen == null) {
            // Only the remote site has seen the device
            result = ACCEPT;
        } else {
            // Take the remote data only if it is at least as new as the local data
            switch (DateUtil.compare(localLastSeen, remoteLastSeen)) {
                case -1:
                case 0:
                    result = ACCEPT;
                    break;
                default:
                    result = REJECT;
                    break;
            }
        }
        if ((result & ACCEPT) != 0) {
            // Replacing information previously accepted from a different, still open basestation
            // also flags that older information to be dropped.
            if (oldSession != null && oldSession != remoteSession && oldSession.checkOpen() &&
                // If another open session from a different basestation previously supplied
                // this info, mark that info as obsolete.
                !ObjectUtil.areEqual(oldSession.getSite().getBasestation(), remoteSession.getSite().getBasestation())) {
                result |= REJECT_OLD;
            }

            // Reject the deletion being overridden if the device was deleted locally after it
            // was last seen at the remote site.
            if ((result & REJECT_DELETION) == 0 && !remoteDeleted && localDeleteState != DeviceDeleted.VISIBLE) {
                if (!remoteConnected && localDeletionTime != null) {
                    if (remoteLastSeen == null || DateUtil.isAfter(localDeletionTime, remoteLastSeen)) {
                        result |= REJECT_DELETION;
                    }
                }
            }

            // If the remote and the local delete status disagree and the deletion was not
            // rejected, accept the remote deletion state.
            if ((result & REJECT_DELETION) == 0 && remoteDeleted != (localDeleteState != DeviceDeleted.VISIBLE)) {
                result |= ACCEPT_DELETION;
            }
        }
        return result;
    }

    public enum VehicleConfigUpdateState {
        NOT_VEHICLE,
        ACCEPT,
        IGNORE
    }

    /**
     * Check if device meta data received from a site CVM should be accepted to update details of
     * the current vehicle configuration association.
     *
     * Vehicle config metadata from a site is accepted if the site asserts that there has been
     * an association change which is more recent than the local device record.
     *
     * @param settings is the VDS's settings controller
     * @param dsm is the device metadata from the site
     * @param device is the local device
     * @return NOT_VEHICLE if the site CVM did not identify the device as a vehicle with a vehicle config,
     *         or vehicle config replication is disabled.
     *         ACCEPT if the metadata should be accepted to update the local vehicleConfigChangedTime
     *         IGNORE if the local vehicle config metadata is newer so the site metadata should be ignored.
     */
    public static VehicleConfigUpdateState acceptSiteVehicleConfig(final SettingsController settings, final DeviceStateMetadata dsm, Device device) {
        if (dsm.deviceType != null && dsm.deviceType.isVehicle() &&
                dsm.vehicleConfig != null && dsm.vehicleConfig.changeTime != null &&
                settings.enableVehicleConfigReplication()) {
            // The site has a vehicle config
            final VehicleConfigMetadata vehicleConfig = dsm.vehicleConfig;
            // The effective assoc change time is the most recent config change/forget time - ie assoc remove is a config change
            Instant siteAssocChangeTime = vehicleConfig.changeTime;
            // Forgetting an association counts as a change, so the later of change and forget time
            // is used.
            if (vehicleConfig.forgetTime != null && vehicleConfig.forgetTime.isAfter(siteAssocChangeTime)) {
                siteAssocChangeTime = vehicleConfig.forgetTime;
            }
            // The local time is the later of the last config change time and the deleted time
            Instant localAssocChangeTime = device.getVehicleConfigChangedTime();
            // Local deletion counts as a local change too; with no local time at all the site data
            // is taken.
            if (device.getDeletedTime() != null && (localAssocChangeTime == null || device.getDeletedTime().toInstant().isAfter(localAssocChangeTime))) {
                localAssocChangeTime = device.getDeletedTime().toInstant();
            }
            if (localAssocChangeTime == null) {
                return VehicleConfigUpdateState.ACCEPT;
            }
            final int c = siteAssocChangeTime.compareTo(localAssocChangeTime);
            // Strictly newer wins; equal times are ignored, unlike the last-seen rule above which
            // accepts ties.
            return c > 0 ? VehicleConfigUpdateState.ACCEPT : VehicleConfigUpdateState.IGNORE;
        } else {
            return VehicleConfigUpdateState.NOT_VEHICLE;
        }
    }

    // CVM vehicle config is accepted if the device is deleted elsewhere, or if its change time
    // is later than the locally held time (or there is no local time).
    public static boolean acceptCvmVehicleConfig(VehicleConfigMetadata config, Device device) {
        if (config != null && config.changeTime != null) {
            // A device deleted elsewhere takes the config regardless of time; otherwise the
            // incoming time must be strictly later.
            return device.getDeleted().isElsewhere() || device.getVehicleConfigChangedTime() == null ||
                    config.changeTime.isAfter(device.getVehicleConfigChangedTime());
        } else {
            return false;
        }
    }

}
