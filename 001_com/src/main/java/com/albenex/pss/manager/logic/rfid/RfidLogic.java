/*
 * Central RFID logic that keeps a registry of live reader controllers, turns stored settings into
 * a reader configuration, and routes scanned tag ids into device touch-assignment. Controllers add
 * themselves on construction and remove themselves on disconnect. Whenever a config change reports
 * updated RFID settings, a fresh configuration is built once and pushed to each registered
 * controller. Scans go through processScanEvent, which either hands the id to device logic or, on
 * a ScanEventException, writes an RFID_SCAN_FAILED audit entry and notifies the initiator. Static
 * helpers render the legacy init settings as properties lines and test whether they are all at
 * their defaults.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.RfidSettings;
import com.albenex.pss.manager.model.RfidTagTypeMapping;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.rfid.adto.RfidDesFireKeyAdto;
import com.albenex.pss.manager.rfid.adto.RfidMifareClassicKeyAdto;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidTagTypeMappingAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class RfidLogic extends BaseLogic {

    /**
     * Registry of active readers; add, remove and snapshot all lock on this list itself, so
     * threads see consistent contents.
     */
    private final List<AbstractRfidReaderController> rfidControllers = new ArrayList<>();

    public RfidLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);

        // The configuration is rebuilt once per change rather than once per controller, so every
        // reader receives the same object, including the same decrypted keys.
        logic.addServerListener((PssServerListener.ConfigChangeListener) changes -> {

            if (changes.rfidSettingsUpdated) {
                RfidReaderConfigAdto config = getRfidConfig();
                rfidControllers.forEach((rfc) -> rfc.updateConfig(config));
            }
        });
    }

    public void addRfidReaderController(AbstractRfidReaderController controller) {
        synchronized(rfidControllers) {
            rfidControllers.add(controller);
        }
    }

    public void removeRfidReaderController(AbstractRfidReaderController controller) {
        synchronized(rfidControllers) {
            rfidControllers.remove(controller);
        }
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate or modify it without holding the
     * lock and without affecting the registry.
     */
    public List<AbstractRfidReaderController> getAllRfidReaderControllers() {
        synchronized(rfidControllers) {
            return new ArrayList<>(rfidControllers);
        }
    }

    int getDumpLevel() {
        return logic.getInitSettings().getRfidDumpLevel();
    }

    /**
     * Mode 0 counts as the default legacy mode.
     */
    private static boolean isDefaultLegacyMode(int mode) {
        return mode == 0;
    }

    private static boolean isDefaultLegacyKey(String key) {
        return StringUtil.isEmpty(key);
    }

    /**
     * Case is ignored, so "ffffffff" also counts as the default mask.
     */
    private static boolean isDefaultLegacyFrequencyMask(String mask) {
        return StringUtil.areEqualIgnoringCase(mask, "FFFFFFFF");
    }

    /**
     * Builds the legacy RFID settings as properties lines, leaving out
     * any values that are still at their defaults.
     */
    public static String getRfidLegacySettings(InitSettings settings) {

        // For example, mode 2, an empty key, high mask "ffffffff" and low mask "0000FFFF" give the
        // two lines rfid.mode=2 and rfid.lfmask=0000FFFF, while all defaults give an empty string.
        StringBuilder legacySettings = new StringBuilder();
        int mode = settings.getRfidMode();
        if (!isDefaultLegacyMode(mode)) {
            legacySettings.append("rfid.mode").append("=").append(mode).append("\n");
        }

        String key = settings.getRfidKey();
        if (!isDefaultLegacyKey(key)) {
            legacySettings.append("rfid.key").append("=").append(key).append("\n");
        }

        String highFrequencyMask = settings.getRfidHighFrequencyMask();
        if (!isDefaultLegacyFrequencyMask(highFrequencyMask)) {
            legacySettings.append("rfid.hfmask").append("=").append(highFrequencyMask).append("\n");
        }

        String lowFrequencyMask = settings.getRfidLowFrequencyMask();
        if (!isDefaultLegacyFrequencyMask(lowFrequencyMask)) {
            legacySettings.append("rfid.lfmask").append("=").append(lowFrequencyMask).append("\n");
        }

        return legacySettings.toString();
    }

    /**
     * True only when all four values are at their defaults, which is exactly when
     * getRfidLegacySettings returns an empty string.
     */
    public static boolean isDefaultLegacyConfig(InitSettings initSettings) {
        return isDefaultLegacyConfig(
                initSettings.getRfidMode(),
                initSettings.getRfidKey(),
                initSettings.getRfidHighFrequencyMask(),
                initSettings.getRfidLowFrequencyMask());
    }

    private static boolean isDefaultLegacyConfig(
            int mode,
            String key,
            String highFrequencyMask,
            String lowFrequencyMask) {
        return isDefaultLegacyMode(mode) &&
                isDefaultLegacyKey(key) &&
                isDefaultLegacyFrequencyMask(highFrequencyMask) &&
                isDefaultLegacyFrequencyMask(lowFrequencyMask);

    }

    /**
     * Copies type and mode, then copies each key section only when the mapping has one, replacing
     * the stored encrypted key with its decrypted value; the script is copied only when
     * post-processing is enabled. Any decryption failure propagates, so no partly decrypted object
     * is returned.
     */
    private RfidTagTypeMappingAdto createDecryptedAdto(RfidTagTypeMapping mapping) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, EncryptionKeyException {
        KeyEncryptor encryptor = logic.certificateLogic().getEncryptor();
        RfidTagTypeMappingAdto adto = new RfidTagTypeMappingAdto();
        adto.rfidTagType = mapping.rfidTagType;
        adto.rfidTagMode = mapping.rfidTagMode;

        if (mapping.rfidMifareClassicKeySettings!=null) {
            adto.rfidMifareClassicKey = new RfidMifareClassicKeyAdto(mapping.rfidMifareClassicKeySettings);
            adto.rfidMifareClassicKey.tagKey = encryptor.decrypt(adto.rfidMifareClassicKey.tagKey);
        }

        if (mapping.rfidDesFireKeySettings!=null) {
            adto.rfidDesFireKey = new RfidDesFireKeyAdto(mapping.rfidDesFireKeySettings);
            adto.rfidDesFireKey.key = encryptor.decrypt(adto.rfidDesFireKey.key);
        }

        if (mapping.postProcessingEnabled) {
            adto.postProcessingScript = mapping.postProcessingScript;
        }

        return adto;
    }

    /**
     * The dump level is always set, and the rest depends on useLegacySettings: legacy mode copies
     * the four init values and assigns no mapping list, otherwise the mappings are decrypted and
     * the legacy fields are not assigned.
     */
    public RfidReaderConfigAdto getRfidConfig() {
        InitSettings initSettings = logic.getInitSettings();

        RfidReaderConfigAdto config = new RfidReaderConfigAdto();
        config.dumpLevel = initSettings.getRfidDumpLevel();

        RfidSettings settings = logic.getSettings().getRfidSettings();
        config.ignoreLegacyModeSettings = !settings.useLegacySettings;

        if (settings.useLegacySettings)  {
            config.mode = initSettings.getRfidMode();
            config.key = initSettings.getRfidKey();
            config.highFrequencyMask = initSettings.getRfidHighFrequencyMask();
            config.lowFrequencyMask = initSettings.getRfidLowFrequencyMask();
        } else {
            config.rfidTagTypeMappings = new ArrayList<>();
            // A mapping whose key cannot be decrypted is logged with its tag type and skipped, so
            // readers still get the remaining mappings.
            for(RfidTagTypeMapping rtm: settings.rfidTagTypeMappings) {
                try {
                    config.rfidTagTypeMappings.add(createDecryptedAdto(rtm));
                } catch (KeyInvalidException | ScrambleKeyMissingException | DecryptionFailureException | EncryptionKeyException e) {
                    RfidReaderController.LOG.error(e,"Failed to decrypt key for RFID tag type %s",rtm.rfidTagType);
                }
            }
        }
        return config;
    }

    /**
     * Checked failure of a scan attempt; the message names the initiator and tag id, and the
     * optional user is used to attribute the audit entry.
     */
    public static class ScanEventException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * Null for the first two constructors, in which case the audit falls back to the system
         * user.
         */
        final PssUserOrGroup pssUser;

        public ScanEventException(String reason) {
            super(String.format("Dev scan attempt failed: %s", reason));
            pssUser = null;
        }

        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, String reason, String rfid) {
            super(String.format("Scan attempt failed for %s id %s: %s", initiator.getName(), rfid, reason));
            pssUser = null;
        }

        public ScanEventException(TouchAssignInitiator<DeviceController> initiator, String reason, String rfid, PssUserOrGroup pssUser) {
            super(String.format("Scan attempt failed for %s id %s/%s: %s", initiator.getName(), rfid, pssUser, reason));
            this.pssUser = pssUser;
        }
    }

    /**
     * Rejects the scan when a dock controller is given and names a reader to use through
     * getUseRfidReaderFrom; otherwise it hands the id, initiator and client name to device
     * touch-assignment. Any ScanEventException from the try block is audited rather than rethrown.
     */
    public void processScanEvent(String input, TouchAssignInitiator<DeviceController> initiator, String clientName, DockControllerController controller) {
        try {
            if (controller!=null && !StringUtil.isEmpty(controller.getUseRfidReaderFrom())) {
                throw new ScanEventException(initiator, initiator.getName() + " uses RFID reader on " + controller.getUseRfidReaderFrom(), input);
            }
            logic.deviceLogic().touchAssign(input, initiator, clientName);
        } catch (ScanEventException e) {
            // The audit user comes from the exception when it carries one and is the system user
            // otherwise, and the client name goes into the session.
            AuditUser auditableUser = e.pssUser!=null?logic.getAuditEntryUser(e.pssUser, null):AuditUser.SYSTEM_USER;
            AuditSession auditSession = new AuditSession(auditableUser, clientName);
            // The context is closed by try-with-resources, and the audit entry and any newly
            // created location are committed together.
            try(PssHibernateThreadContext ctxt = logic.getContext();) {
                AuditLocation location = null;
                // The location stays null without a dock controller, as for the USB reader scans
                // that pass null.
                if (controller != null) {
                    location = ctxt.db.auditLocation.findOrCreate(AuditLocation.dockController(Basestation.LOCAL, controller.getDockController()));
                }
                logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withLocation(location), AuditTemplateType.RFID_SCAN_FAILED, e.getMessage());
                ctxt.commit();
            }
            // Notification comes after the commit, so the failure is recorded before the initiator
            // reacts.
            if (initiator != null) {
                initiator.notifyFailed();
            }
        }
    }

    /**
     * Iterates a copy, so the registry may change while each controller closes its channel.
     */
    public void shutdown() {
        new ArrayList<>(rfidControllers).forEach(AbstractRfidReaderController::shutdown);
    }
}
