/*
 * Returns the single installation flags row, creating and saving one when loadLocked finds none.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.InstallationFlags;

@SuppressWarnings("deprecation")
public class InstallationFlagsDao extends SingletonDAO<InstallationFlags> {

    public InstallationFlagsDao() {
        super(InstallationFlags.class);
    }

    public InstallationFlags get() {
        InstallationFlags newInstallationFlags = loadLocked();

        // Reached only when no row was loaded. The new row starts with every listed flag set to
        // true, including requiresInitialSetup. lastAutoGrantedPermission is set to the id
        // PssPermission reports as the latest auto-grant permission.
        if (newInstallationFlags == null) {
            newInstallationFlags = new InstallationFlags();
            newInstallationFlags.setDeletedAttachmentFileSpaces(true);
            newInstallationFlags.setDeletedDisabledRoles(true);
            newInstallationFlags.setReReplicatedUsers(true);
            newInstallationFlags.setLastAutoGrantedPermission(PssPermission.getLatestAutoGrantPermissionId());
            newInstallationFlags.setAddedDefaultX100X200ButtonAction(true);
            newInstallationFlags.setUpdatedPasswordHashes(true);
            newInstallationFlags.setMinimizedAuditLogChargerEvents(true);
            newInstallationFlags.setRequiresInitialSetup(true);
            newInstallationFlags.setHaveSetupRtspAuthMode(true);
            newInstallationFlags.setRemovedGpsPoints(true);
            newInstallationFlags.setoAuth2MappingSetup(true);
            newInstallationFlags.setCheckedDefaultAlbenexColourScheme(true);
            newInstallationFlags.setMovedEmailProperties(true);
            newInstallationFlags.setFixRealmsSettingsConfig(true);
            newInstallationFlags.setUpdatedExportJobPriorities(true);
            newInstallationFlags.setEncryptFileSpaceEncryptionKeys(true);
            newInstallationFlags.setV200DeviceProfileAudioDefaultCorrect(true);

            // Persisted before returning, so the row exists for later calls instead of being built
            // again each time.
            save(newInstallationFlags);
        }
        return newInstallationFlags;
    }
}
