/*
 * Compares what the external agent reports for one device with what was last processed or what its
 * DeviceController already holds, and queues a Runnable for each difference: operator and
 * assignment, silo, location, pairing databases, stashed pairing data, serial number, short id,
 * self-test results and device-info logging. saveStatusIfRequired is the main entry point; it
 * either sends a one-off configuration read, or gathers actions and runs them together in one
 * synchronous persist batch as a slow state-machine action, returning true so the state machine
 * can release while the database work happens. The processed* fields remember what was last
 * handled, often by object reference, so unchanged input queues nothing. connected and
 * disconnected reset these flags and caches, and systemConfigChanged reacts to user and security
 * changes by kicking the state machine.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerStatusUpdate;
import com.albenex.pss.manager.metadata.ConfigGsonBuilder;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DockControllerLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentGpioStatus;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Persists the external agent's current view of the device to the database
 * through the device's DeviceController.
 */
public class ExternalAgentSavedStatusInDbStateMachine {
    private final static Log LOG = Log.makeLog();

    private static final boolean DEBUG_GET_CONFIG = false;

    /**
     * Source of every agent-reported value; getController() gives the DeviceController that holds
     * the persisted state being compared against.
     */
    private final ExternalAgentDeviceController controller;
    private final Logic logic;
    /**
     * Used to run and schedule actions, send agent commands and kick a new cycle; its lock,
     * configuration, downloads and esimProvision members are also consulted.
     */
    private final ExternalAgentDeviceStateMachine stateMachine;

    /** The agent-assigned operator metadata that was last processed. */
    private DeviceOperatorMetadata processedOperatorMetadata;

    /** The last known operator of the device, imported from the agent's operator metadata. */
    private PssUserOrGroup operator;

    /**
     * Location last written to the DeviceController, compared with
     * ExternalAgentDeviceLocationAdto.areSameLocation; cleared on disconnect so the next
     * connection writes the location again.
     */
    private ExternalAgentDeviceLocationAdto processedLocation;

    /**
     * Set on connect when init settings or development mode ask for it, and consumed once by
     * readFullConfigurationIfRequired.
     */
    private boolean readFullConfiguration;

    /** If set, log device information on the next save cycle while docked. */
    private boolean logDeviceInfo;

    /** If set, write the operator assignment on the next save even if it looks unchanged. */
    private boolean forceSetOperator;

    /** Handles GPIO state input */
    private DeviceGpioStateHandler gpioInterpretter;

    /** Last GPIO state input set */
    private List<ExternalAgentGpioStatus> processedGpios;
    /**
     * Recording flag last passed to the GPIO handler; together with processedGpios it decides
     * whether the handler is called again.
     */
    private boolean processedRecording;

    /**
     * Last BLE pairing database saved or known to be on the device; deviceConfigured also sets it,
     * so a database just pushed to the device is not saved back.
     */
    private JsonObject processedBleDb;

    /**
     * Classic Bluetooth counterpart of processedBleDb, with the same reference-then-equals
     * comparison.
     */
    private JsonObject processedBluetoothDb;

    /** Hash of the last processed stashed pairing data */
    private String processedDspdHash;

    /**
     * Holds no state beyond these references; all processed* fields start null, so the first save
     * cycle treats every reported value as new.
     */
    ExternalAgentSavedStatusInDbStateMachine(ExternalAgentDeviceStateMachine stateMachine, ExternalAgentDeviceController controller, Logic logic) {
        this.stateMachine = stateMachine;
        this.controller = controller;
        this.logic = logic;
    }

    /**
     * Sets up the first save cycle after a connection: a full configuration read if enabled, a
     * device-info log once docked, and an operator assignment write even if it looks unchanged.
     */
    void connected() {
        if (logic.getInitSettings().getReadFullDeviceConfiguration() || logic.getSite().developmentMode()) {
            this.readFullConfiguration = true;
        }
        this.logDeviceInfo = true;
        this.forceSetOperator = true;
    }

    /** Handle system configuration changes affecting this device's operator or certificate security. */
    void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        // changed.users is keyed by user id; only an updated record for the current operator
        // matters here.
        if (changed.users != null) {
            PssUserOrGroup currentOperator = operator;
            if (currentOperator != null) {
                PssUserOrGroup newUser = changed.users.get(currentOperator.getId());
                if (newUser != null) {
                    // The check is repeated on the state machine, and the stored operator is
                    // replaced by the new record only if it still compares equal at that point, so
                    // an operator swapped in meanwhile is not overwritten.
                    stateMachine.execute("user-silo-change", () -> {
                        if (ObjectUtil.areEqual(operator, newUser)) {
                            operator = newUser;

                            DeviceController dc = controller.getController();
                            // A kick starts a new cycle in which saveDeviceSiloIfRequired moves
                            // the device to the operator's new silo.
                            if (dc != null && !ObjectUtil.areEqual(dc.getSilo(), newUser.getSilo())) {
                                // handle the case where the assigned operator has changed silo
                                // (implicit reassignment to new silo)
                                stateMachine.kick("assigned user's silo changed");
                            }
                        }
                    });
                }
            }
        }
        // Certificate security changes need no local state; a new cycle lets the controller
        // re-evaluate the device.
        if (changed.vmaConfigChanged) {
            stateMachine.kick("certificate security changed");
        }
    }

    /** Record the pairing databases that have been applied to the device. */
    void deviceConfigured(JsonObject bleDb, JsonObject bluetoothDb) {
        // A null argument leaves the previously processed database in place rather than clearing
        // it.
        if (bleDb != null) {
            this.processedBleDb = bleDb;
        }
        if (bluetoothDb != null) {
            this.processedBluetoothDb = bluetoothDb;
        }
    }

    /** Get the operator, if any, last seen on this device. */
    PssUserOrGroup getOperator() {
        return operator;
    }

    /**
     * Save the device value if required.
     * @return True if we need to release the state machine to allow database
     * updates to take place.
     */
    boolean saveStatusIfRequired() {
        // A configuration read was just sent; nothing is saved this cycle so the merged response
        // is seen before values are compared.
        if (readFullConfigurationIfRequired()) return true;

        // Actions run later, in the order they are added, inside one persist batch.
        List<Runnable> updateActions = new ArrayList<>();

        // When an operator import is queued, that import action itself runs the assignment and
        // silo updates after the new operator is known, so they are skipped here to avoid writing
        // them with the old operator.
        if (!updateOperatorRecordIfRequired(updateActions)) {
            // don't update operator-derived values when we light up to take a new operator
            // until that operator has been updated.
            performStatusUpdatesDependentOnOperator(updateActions);
        }
        saveDeviceLocationIfRequired(updateActions);

        // Pairing databases, the pairing mutex flag and stashed pairing data are only saved while
        // the device is docked.
        if (controller.isDocked()) {
            saveBlePairingDbIfRequired(updateActions);
            saveBluetoothPairingDbIfRequired(updateActions);
            saveOperatorPairingMutexHeld(updateActions);
            saveOperatorDeviceStashedPairingDBsIfRequired(updateActions);
        }
        saveSerialNumberIfRequired(updateActions);

        saveShortIdIfRequired(updateActions);

        logDeviceInfoIfRequired(updateActions);

        updateSelfTestRequestsIfRequired(updateActions);

        // With nothing to save the simple actions run directly; otherwise they run inside the
        // batch, and true is returned so the state machine releases for the slow save, which also
        // defers the GPIO update to a later cycle.
        if (!executeSaveActionsIfRequired(updateActions)) {
            performSimpleSaveActions();
        } else {
            // saving runs as a slow action
            return true;
        }

        // GPIO states are only processed when the TVM feature is licensed and no save was
        // scheduled this cycle.
        if (PssOptionalFeature.hasTvm()) {
            updateGpioStatesIfRequired();
        }
        return false;
    }

    private void performStatusUpdatesDependentOnOperator(List<Runnable> updateActions) {
        saveAssignmentIfRequired(updateActions);

        saveDeviceSiloIfRequired(updateActions);
    }

    /**
     * Schedules a save when actions are queued or the DeviceController reports unsaved changes;
     * for example, no actions and no pending persist returns false and schedules nothing. It
     * expects getController() to be non-null. Inside the batch the status is set to Saving first,
     * then simple actions and queued actions run, and closing the batch ends the persistence.
     */
    private boolean executeSaveActionsIfRequired(List<Runnable> updateActions) {
        DeviceController dc = controller.getController();
        if (!updateActions.isEmpty() || dc.isPersistRequired()) {
            stateMachine.executeSlowAction("save-device-state", () -> {
                try (DeviceUpdateBatch batch = dc.startSynchronousPersistUpdateBatch()) {
                    setDeviceStatusSaving();
                    performSimpleSaveActions();
                    updateActions.forEach(Runnable::run);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Pushes firmware and advertised key description to the DeviceController; called every cycle,
     * either directly or inside the save batch.
     */
    private void performSimpleSaveActions() {
        controller.setFirmwareInDeviceController();

        controller.updateAdvertisedShareableKeyDescription();
    }

    /** Save just the location of a device in an error state */
    boolean saveErrorStatusIfRequired() {
        List<Runnable> updateActions = new ArrayList<>();
        saveDeviceLocationIfRequired(updateActions);
        return executeSaveActionsIfRequired(updateActions);
    }

    /**
     * The flag is cleared when the action is queued, not when it runs, so device info is logged at
     * most once per connection.
     */
    private void logDeviceInfoIfRequired(List<Runnable> actions) {
        if (logDeviceInfo && controller.isDocked()) {
            logDeviceInfo = false;
            actions.add(() -> controller.getController().logDeviceInfo());
        }
    }

    /**
     * A null result means the agent reported nothing, so stored errors are left untouched;
     * identical results queue nothing.
     */
    void updateSelfTestRequestsIfRequired(List<Runnable> actions) {
        final DeviceSelfDiagnosedErrors newResults = controller.getSelfTestResults();
        if (newResults != null) {
            final DeviceSelfDiagnosedErrors currentResults = controller.getController().getDeviceSelfDiagnosedErrors();
            if (!ObjectUtil.areEqual(newResults, currentResults)) {
                actions.add(() -> controller.getController().setDeviceSelfDiagnosedErrors(newResults));
            }
        }
    }

    /**
     * Clearing processedLocation forces the location to be rewritten after reconnecting; the GPIO
     * handler is disposed and recreated lazily by updateGpioStatesIfRequired. The DeviceController
     * is only touched while the state machine holds its lock.
     */
    void disconnected() {
        this.processedLocation = null;
        if (gpioInterpretter != null) {
            gpioInterpretter.dispose();
            gpioInterpretter = null;
        }

        DeviceController dc = controller.getController();
        if (dc != null && stateMachine.lock.hasLock()) {
            dc.setCurrentDeviceLocation(null, null, false);
            dc.setBoardOptions(null);
        }
    }

    /**
     * The flag is consumed even when the capability is not allowed or the agent is not connected,
     * so the read is attempted at most once per connection. Returns true only when the command was
     * sent. A response with configuration is merged into the controller; a null response is logged
     * and sets a temporary Error session status.
     */
    private boolean readFullConfigurationIfRequired() {
        if (readFullConfiguration) {
            readFullConfiguration = false;

            if (controller.isCapabilityAllowed(ExternalAgentCapability.device_configuration) && controller.getAgentStatus() == ExternalAgentDeviceStatus.CONNECTED) {
                stateMachine.sendCommand(ExternalAgentCommandAdto.GetDeviceConfiguration(controller.getDid()), false, new ExternalAgentStateMachine.CommandResponseHandler() {
                    @Override
                    public void handleResponse(ExternalAgentCommandResponseAdto response) {
                        if (response != null) {
                            if (response.deviceConfiguration != null) {
                                LOG.info("DEV %s CFG %s", controller.getDid(), response.deviceConfiguration);

                                controller.mergeConfigurationChanges(response.deviceConfiguration, false);
                            }
                        } else {
                            LOG.warn("DEV %s read full config failed", controller.getDid());

                            stateMachine.setTempStatus(DeviceStatus.Session.Error);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Re-evaluates when the metadata object differs by reference from the last processed one, when
     * there is no metadata, or when the allocated name differs from the metadata name. Returns
     * true only when an import is queued. For example, metadata for "Bob" while operator is
     * "alice" fails operatorMatches, queues an import and returns true. With no metadata and no
     * allocated name the operator is cleared at once; with only an allocated name that differs
     * from the operator, metadata is built from that name and imported.
     */
    private boolean updateOperatorRecordIfRequired(List<Runnable> actions) {
        DeviceOperatorMetadata agentAssignedOperator = controller.getAgentAssignedOperator();
        String allocated = controller.getAgentAllocatedOperatorName();

        if (processedOperatorMetadata != agentAssignedOperator ||
                agentAssignedOperator == null ||
                !StringUtil.areEqual(allocated, agentAssignedOperator.getName())) {

            // Recorded before the import runs, so the same metadata object is not queued again on
            // the next cycle unless another condition forces re-evaluation.
            processedOperatorMetadata = agentAssignedOperator;

            if (agentAssignedOperator != null) {
                if (!operatorMatches(agentAssignedOperator, operator)) {
                    actions.add(() -> executeImportOperatorAction(agentAssignedOperator));
                    return true;
                }
            } else if (allocated == null) {
                operator = null;
            } else if (!PssUserOrGroup.getLowerUserName(allocated).equals(PssUserOrGroup.getLowerUserName(operator))) {
                DeviceOperatorMetadata meta = new DeviceOperatorMetadata(allocated, "");
                this.processedOperatorMetadata = meta;
                actions.add(() -> executeImportOperatorAction(meta));
                return true;
            }
        }
        return false;
    }

    /**
     * Runs inside the save batch: imports the metadata into a database user, then immediately
     * computes and runs the assignment and silo updates with that new operator, in the same batch.
     */
    private void executeImportOperatorAction(DeviceOperatorMetadata agentAssignedOperator) {
        operator = logic.importDeviceOperatorMetadata(agentAssignedOperator, new MetadataImportCache());
        List<Runnable> dependentActions = new ArrayList<>();
        performStatusUpdatesDependentOnOperator(dependentActions);
        dependentActions.forEach(Runnable::run);
    }

    /**
     * When both names are present they are compared by lower-cased user name; otherwise it matches
     * only when both sides are absent. For example, metadata with a null name and a null operator
     * match, while metadata named "Bob" and a null operator do not.
     */
    private boolean operatorMatches(DeviceOperatorMetadata agentAssignedOperator, PssUserOrGroup operator) {
        if (agentAssignedOperator != null && agentAssignedOperator.getName() != null && operator != null) {
            return PssUserOrGroup.getLowerUserName(agentAssignedOperator.getName()).equals(PssUserOrGroup.getLowerUserName(operator));
        }
        else return (agentAssignedOperator == null || agentAssignedOperator.getName() == null) == (operator == null);
    }

    /**
     * Nothing is queued if the location equals the last processed one or there is no
     * DeviceController. Sources are checked in a fixed order: dock controller, transfer station,
     * USB base, Wi-Fi with a connected SSID, USB, then unknown. A dock controller that cannot be
     * found or added leaves newLocation null, and the device location is then set to null.
     */
    private void saveDeviceLocationIfRequired(List<Runnable> actions) {
        DeviceController dc = controller.getController();
        ExternalAgentDeviceLocationAdto locAdto = controller.getLocation();
        if (ExternalAgentDeviceLocationAdto.areSameLocation(locAdto, this.processedLocation)) return;
        if (dc == null) return;
        actions.add(() -> {
            AuditLocation newLocation = null;
            DockControllerController newDockController = null;
            if (locAdto == null) {
                newLocation = AuditLocation.unknown(Basestation.LOCAL);
            } else if (locAdto.dockController != null) {
                newDockController = findDockController(locAdto.dockController);
                if (newDockController != null) {
                    newLocation = AuditLocation.dockController(Basestation.LOCAL, newDockController.getDockController());
                }
            } else if (locAdto.transferStation != null) {
                newLocation = AuditLocation.transferStation(Basestation.LOCAL, locAdto.transferStation.station, locAdto.transferStation.room);
            } else if (locAdto.usbBase != null) {
                newLocation = AuditLocation.usbBase(Basestation.LOCAL, locAdto.usbBase.identifier);
            } else if (locAdto.wifi != null && locAdto.wifi.connectedSsid != null) {
                newLocation = AuditLocation.wifi(Basestation.LOCAL, locAdto.wifi.connectedSsid.toString());
            } else if (locAdto.usb != null) {
                newLocation = AuditLocation.usb(Basestation.LOCAL);
            } else {
                newLocation = AuditLocation.unknown(Basestation.LOCAL);
            }

            if (newLocation != null) {
                // The location is found or created and committed in its own context before the
                // DeviceController references it.
                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    newLocation = ctxt.db.auditLocation.findOrCreate(newLocation);
                    ctxt.commit();
                }
            }
            // Set inside the action, so if the batch never runs the same location is queued again
            // next cycle.
            this.processedLocation = locAdto;

            dc.setCurrentDeviceLocation(newLocation, newDockController, controller.isDocked());
        });
    }

    /**
     * A same-reference database is skipped; an equal one only adopts the new reference without
     * saving. Saving needs config metadata, whose hap field being present is passed as the first
     * argument. Without an operator a non-empty database is logged as an error and an empty one is
     * ignored. A false result marks the pairing database as rejected; exceptions are logged, and
     * in every case the database is recorded as processed so it is not retried.
     */
    private void saveBlePairingDbIfRequired(List<Runnable> actions) {
        JsonObject bleDb = controller.getBlePairings();
        if (bleDb == null || processedBleDb == bleDb) return;
        if (bleDb.equals(processedBleDb)) { this.processedBleDb = bleDb; return; }

        DeviceConfigurationMetadata configMeta = controller.getConfigMetadata();
        if (configMeta == null) return;
        actions.add(() -> {
            if (operator != null) {
                try {
                    if (!logic.deviceLogic().btPairingDbLogic().saveBlePairingDatabase(configMeta.hap != null, operator, bleDb)) {
                        controller.setRejectedPairingDatabase();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error saving BLE pairing database for %s", operator);
                }
            }
            else if (!BluetoothPairingDbLogic.isEmptyBleDb(bleDb)) {
                LOG.error("Cannot save BLE pairing DB for device %s: no operator", controller.getDid());
            }
            this.processedBleDb = bleDb;
        });
    }

    /**
     * Same rules as the BLE save, except that no config metadata is needed.
     */
    private void saveBluetoothPairingDbIfRequired(List<Runnable> actions) {
        JsonObject bluetoothDb = controller.getBluetoothPairings();
        if (bluetoothDb == null || processedBluetoothDb == bluetoothDb) return;
        if (bluetoothDb.equals(processedBluetoothDb)) { this.processedBluetoothDb = bluetoothDb; return; }

        actions.add(() -> {
            if (operator != null) {
                try {
                    if (!logic.deviceLogic().btPairingDbLogic().saveBluetoothPairingDatabase(operator, bluetoothDb)) {
                        controller.setRejectedPairingDatabase();
                    }
                } catch (Throwable t) {
                    LOG.error(t, "Error saving BT pairing database for %s", operator);
                }
            }
            else if (!BluetoothPairingDbLogic.isEmptyBluetoothDb(bluetoothDb)) {
                LOG.error("Cannot save BT pairing DB for device %s: no operator", controller.getDid());
            }
            this.processedBluetoothDb = bluetoothDb;
        });
    }

    /**
     * The action re-reads the desired value when it runs, so it writes the latest state rather
     * than the one seen when queuing.
     */
    private void saveOperatorPairingMutexHeld(List<Runnable> actions) {
        DeviceController dc = controller.getController();
        if (dc == null) return;

        if (dc.getHasOperatorPairingMutex() != controller.shouldRecordHasOperatorPairingMutex()) {
            actions.add(() ->  dc.setHasOperatorPairingMutex(controller.shouldRecordHasOperatorPairingMutex()));
        }
    }

    /**
     * The stash string is tracked by its SHA-256 digest over UTF-8 bytes, so only changed stash
     * data is processed. A null or empty string does nothing, and a stash that parses to nothing
     * or to an empty object just records the digest. Otherwise the digest is recorded after
     * processing runs in the batch.
     */
    void saveOperatorDeviceStashedPairingDBsIfRequired(List<Runnable> actions) {
        String dspd = controller.getConfigMetadata() != null ? controller.getConfigMetadata().dspd : null;
        if (StringUtil.isNotEmpty(dspd)) {
            String dspdHash = DigestController.createSha256Digest(dspd.getBytes(StandardCharsets.UTF_8));
            if (processedDspdHash != null && processedDspdHash.equals(dspdHash)) {
                // already processed
                return;
            }

            JsonObject stash = ConfigGsonBuilder.createSimpleGson().fromJson(dspd, JsonObject.class);
            if (stash == null || stash.size() == 0) { processedDspdHash = dspdHash; return; }

            actions.add(() -> {
                processDspdStash(stash);
                processedDspdHash = dspdHash;
            });
        }
    }

    /**
     * Each key is a user name and each value must be a JSON object with optional "ble" and "bt"
     * objects. Entries for users not found are skipped, and the databases are saved for that user
     * rather than for the device's operator. The save results are not checked here.
     */
    void processDspdStash(JsonObject stash) {
        for (Map.Entry<String, JsonElement> entry : stash.entrySet()) {
            String user = entry.getKey();
            JsonObject data = (JsonObject) entry.getValue();
            JsonElement ble = data.get("ble");
            JsonElement bt = data.get("bt");
            if (ble instanceof JsonObject || bt instanceof JsonObject) {
                PssUserOrGroup dbOperator = logic.userAndGroupLogic().findPssUser(user);
                if (dbOperator != null) {
                    if (bt instanceof JsonObject) {
                        logic.deviceLogic().btPairingDbLogic().saveBluetoothPairingDatabase(dbOperator, (JsonObject) bt);
                    }
                    if (ble instanceof JsonObject) {
                        logic.deviceLogic().btPairingDbLogic().saveBlePairingDatabase(false, dbOperator, (JsonObject) ble);
                    }
                }
            }
        }
    }

    /**
     * An operator's silo always wins, even when it is null, which clears the device silo. Without
     * an operator the registered agent's silo is used once: it is cleared on the agent object at
     * evaluation time, so later cycles do not apply it again. With neither, the silo is left
     * unchanged.
     */
    private void saveDeviceSiloIfRequired(List<Runnable> actions) {
        DeviceController dc = controller.getController();
        boolean setSilo = false;
        Silo silo;
        if (operator != null) {
            silo = operator.getSilo();
            setSilo = true;
        } else {
            ExternalAgentSession session = controller.getAgentSession();
            if (session != null) {
                ExternalAgentAdto agent = session.getRegisteredAgent();
                if (agent != null && agent.silo != null) {
                    silo = agent.silo;
                    agent.silo = null; // only set it once
                    setSilo = true;
                } else {
                    silo = null;
                }
            } else {
                silo = null;
            }
        }
        if (setSilo && !ObjectUtil.areEqual(silo, dc.getSilo())) {
            actions.add(() -> {
                Silo newSilo = silo;
                if (newSilo != null) {
                    // The silo is reloaded through a read-only context so the DeviceController
                    // receives the database instance.
                    try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                        newSilo = ctxt.db.silos.get(silo);
                    }
                }
                dc.setSilo(newSilo);
            });
        }
    }

    /**
     * A null reported serial number never clears the stored one; the action re-reads the serial
     * when it runs.
     */
    private void saveSerialNumberIfRequired(List<Runnable> actions) {
        DeviceController dc = controller.getController();
        String serialNumber = controller.getSerialNumber();
        if (serialNumber != null && !StringUtil.areEqual(serialNumber, dc.getSerialNumber())) {
            actions.add(() -> dc.setSerialNumber(controller.getSerialNumber()));
        }
    }

    /**
     * Vehicles are skipped, and so is any cycle with a pending short id change, so the advertised
     * id does not overwrite one still being applied.
     */
    private void saveShortIdIfRequired(List<Runnable> actions) {
        DeviceController dc = controller.getController();
        String advertisedShortId = controller.getAdvertisedShortId();
        if (!dc.isVehicle() && advertisedShortId != null && !StringUtil.areEqual(advertisedShortId, dc.getShortId()) &&
                !stateMachine.configuration.hasPendingShortIdChange()) {

            actions.add(() -> dc.setShortIdInDatabase(controller.getAdvertisedShortId()));
        }
    }

    /**
     * Vehicles and cycles with a pending assignment are skipped. eSIM provisioning takes priority
     * over everything. With agent metadata: auto-reassign gives PERMANENT, an alloc value gives
     * SINGLE_TOUCH_ALLOCATED, otherwise a single-trip current state is kept and any other becomes
     * SINGLE_TOUCH_POOL. Without metadata, alloc gives ALLOCATED, else UNASSIGNED.
     */
    private void saveAssignmentIfRequired(List<Runnable> actions) {
        if (controller.getController().isVehicle()) return;

        // wait for current operations to finish first.
        if (stateMachine.configuration.hasPendingAssignment()) return;

        DeviceOperatorMetadata agentAssignedOperator = controller.getAgentAssignedOperator();
        String alloc = controller.getConfigMetadata() != null ? controller.getConfigMetadata().alloc : null;
        final DeviceController dc = controller.getController();

        final DeviceAssignmentState assignmentState;
        if (controller.getEsimInfo() != null && controller.getEsimInfo().state == EsimInfoAdto.EsimState.provisioning) {
            assignmentState = DeviceAssignmentState.ESIM_PROVISIONING;
        } else if (agentAssignedOperator != null) {
            if (controller.getAgentAutoReassign()) {
                assignmentState = DeviceAssignmentState.PERMANENT;
            } else if (alloc != null) {
                assignmentState = DeviceAssignmentState.SINGLE_TOUCH_ALLOCATED;
            } else {
                DeviceAssignmentState currState = dc.getAssignmentState();
                if (!currState.isSingleTrip()) {
                    currState = DeviceAssignmentState.SINGLE_TOUCH_POOL;
                }
                assignmentState = currState;
            }
        } else if (alloc != null) {
            assignmentState = DeviceAssignmentState.ALLOCATED;
        } else {
            assignmentState = DeviceAssignmentState.UNASSIGNED;
        }

        if (forceSetOperator || !ObjectUtil.areEqual(dc.getAssignedOperator(), operator) || dc.getAssignmentState() != assignmentState) {
            actions.add(() -> {
                // Leaving eSIM provisioning first notifies provisioning and unassigns the device;
                // the computed state is applied on a later cycle, since it then differs from
                // UNASSIGNED.
                if (dc.getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING &&
                        assignmentState != DeviceAssignmentState.ESIM_PROVISIONING) {

                    stateMachine.esimProvision.updateStatusOnProvisioningStopped();
                    dc.setAssignedOperator(null, DeviceAssignmentState.UNASSIGNED);
                } else {
                    // The condition is checked again because the DeviceController may have changed
                    // between queuing and running.
                    if (forceSetOperator || !ObjectUtil.areEqual(dc.getAssignedOperator(), operator) || dc.getAssignmentState() != assignmentState) {
                        LOG.info("DEV %s saveAssignment %s,%s->%s,%ss", controller.getDid(), dc.getAssignedOperator(), dc.getAssignmentState(), operator, assignmentState);

                        dc.setAssignedOperator(operator, assignmentState);

                        // Removing the operator also clears profile information.
                        if (operator == null) {
                            dc.setProfileInfo(null);
                        }
                    }
                }
                // Cleared in both branches, so a forced write happens once per connection.
                this.forceSetOperator = false;
            });
        }
    }

    /**
     * The GPIO list is compared by reference and a null recording flag counts as false. The
     * handler is created on first use with the current DeviceController and the TVM GPIO rules.
     */
    private void updateGpioStatesIfRequired() {
        DeviceController dc = controller.getController();
        if (dc == null) return;
        List<ExternalAgentGpioStatus> gpioStatus = controller.getGpioStatus();
        boolean recording = Boolean.TRUE.equals(controller.isRecording());
        if (gpioStatus != processedGpios || processedRecording != recording) {
            this.processedGpios = gpioStatus;
            this.processedRecording = recording;

            if (gpioInterpretter == null) {
                gpioInterpretter = new DeviceGpioStateHandler(dc, logic.tvmLogic().getGpioRules());
            }
            gpioInterpretter.gpiosUpdated(recording, gpioStatus);
        }
    }

    /**
     * Builds a status update from the location's device id, short id and serial, and finds or adds
     * the dock controller with the source "agent"; a null result is handled by the caller.
     */
    private DockControllerController findDockController(DockControllerLocationAdto dc) {
        DockControllerStatusUpdate newDc = new DockControllerStatusUpdate(dc.did);
        newDc.setDeviceInfo(dc.shortId, dc.serial, null, null, null);
        return logic.dockControllerLogic().findOrAddDockController(newDc, "agent");
    }

    private DeviceStatus getStatus() {
        DeviceController dc = controller.getController();
        return dc.getStatus();
    }

    /**
     * The Saving status is not set while downloads control the device status, so it does not
     * replace their status.
     */
    private void setDeviceStatusSaving() {
        if (!stateMachine.downloads.isControllingDeviceStatus()) {
            getStatus().setSessionStatus(DeviceStatus.Session.Saving, false);
        }
    }
}
