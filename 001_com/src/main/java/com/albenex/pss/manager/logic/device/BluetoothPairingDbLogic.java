/*
 * Keeps one pairing profile per operator and pairing type, holding a host MAC address and the JSON
 * pairing database a device reported for it. The constructor builds the BLE and Bluetooth MAC
 * ranges from settings, and a registered listener later reloads the Bluetooth range and prunes
 * profiles that fall outside it. When a device is configured, getAssignDevicePairingInfo finds or
 * lazily creates profiles through getUserProfile, which draws unused MACs from a range and fires
 * replication and config-change notifications after commit. Databases reported by devices are
 * merged in savePairingDatabase, and replicated metadata is reconciled in
 * consolidateIncomingPairingProfiles; both merge peers or peripherals by address and prefer the
 * later activity timestamp.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.config.AssignDevicePairingInfoCdto;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.UserPairingProfileMetadata;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.UserPairingType;
import com.albenex.pss.manager.model.deviceprofile.PssxDeviceProfileConfiguration;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BasePairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePeripheral;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPeer;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class BluetoothPairingDbLogic extends BaseLogic {

  private static final Log LOG = Log.makeLog();
  /**
   * Sentinel operator metadata that getBlePoolMasterUser imports to obtain the user that owns the
   * shared BLE_POOL_MASTER profile.
   */
  private static final DeviceOperatorMetadata BLE_POOL_MASTER_MAC_USER_METADATA = new DeviceOperatorMetadata("**BLE-POOL-UNKNOWN**", null);
  /**
   * Key of the peer array in a Bluetooth pairing database; mergeBluetoothPairingDatabases merges
   * only this key entry by entry.
   */
  private static final String PEERS = "peers";
  /**
   * Key of the peripheral array in a BLE pairing database; mergeBlePairingDatabases merges only
   * this key entry by entry.
   */
  private static final String PERIPHERALS = "peripherals";

  /**
   * Range from which BLE, BLE_TX_ONLY and pool-master host MACs are allocated; set once in the
   * constructor.
   */
  private MacAddressRange bleMacRange;
  /**
   * Range for Bluetooth host MACs; unlike the BLE range it is reassigned by initBluetoothMacRange
   * and updateBluetoothMacRange whenever the range setting changes.
   */
  private MacAddressRange bluetoothMacRange;
  private BluetoothMacRangeChangeListener bluetoothListener;

  /**
   * Filled on first use by getBlePoolMasterUser and reused afterwards.
   */
  private PssUserOrGroup blePoolMasterUser;

  /**
   * A MAC range that fails to parse does not abort construction; the matching field falls back to
   * an empty range instead.
   */
  BluetoothPairingDbLogic(Logic logic, PssServerListenerSet listeners) {
    super(logic, listeners);
    // Initialise BLE Mac address range
    try {
      // The BLE range comes only from the init settings prefix, so it is not reloaded at runtime.
      bleMacRange = new MacAddressRange(getInitSettings().getUserBleMacPrefix(), MacAddressRangeType.BLE);
      LOG.info("Using BLE MAC range %s", bleMacRange);
    } catch (MacAddressRange.MacAddressRangeParseException e) {
      LOG.error(e, "Failed to initialise BLE MAC range, falling back to empty range.");
      bleMacRange = MacAddressRange.getEmpty(MacAddressRangeType.BLE);
    }
    // Initialise Bluetooth MAC address range
    try {
      // Sets bluetoothMacRange itself; only the failure path assigns the field here.
      initBluetoothMacRange();
    } catch (MacAddressRange.MacAddressRangeParseException e) {
      LOG.error(e, "Failed to initialise bluetooth MAC range, falling back to empty range.");
      bluetoothMacRange = MacAddressRange.getEmpty(MacAddressRangeType.BLUETOOTH);
    }
    // Register listener
    bluetoothListener = new BluetoothMacRangeChangeListener();
    // Registered last, after both ranges exist, so a config change can only reach
    // updateBluetoothMacRange once the fields are set.
    listeners.addServerListener(bluetoothListener);
  }

  /**
   * Clearing the field after removal makes a second call do nothing.
   */
  public void shutdown() {
    if (bluetoothListener != null) {
      listeners.removeServerListener(bluetoothListener);
      bluetoothListener = null;
    }
  }

  /**
   * Returns address for user, generating a new address if necessary. An address will never be generated for the BLE pool master
   */
  public String getOrCreateBleAddressForUser(PssUserOrGroup operator) {
    // Rejected here because getUserProfile would return null for a null operator.
    if (operator == null) {
      throw new IllegalArgumentException("operator cannot be null");
    }

    // Forces creation, so a missing BLE profile gets a fresh MAC from bleMacRange and triggers the
    // change notification in getUserProfile.
    UserPairingProfile profile = getUserProfile(operator, UserPairingType.BLE, bleMacRange, true);
    assert profile != null : "profile cannot be null";
    return profile.getHostMacAddress();
  }


  /**
   * Operator-mutex pairing takes precedence; peer-assisted pairing info is only tried when the
   * mutex path returns null, and both paths may create missing profiles.
   */
  AssignDevicePairingInfoCdto getAssignDevicePairingInfo(PssUserOrGroup operator, PssxDeviceProfileConfiguration configuration, DeviceCapabilities caps,
      boolean acquireOperatorPairingMutex) {
    AssignDevicePairingInfoCdto info = getPairingMutexPairingInfo(operator, configuration, caps.supportBlePairing(), caps.supportBluetoothPairing(),
        acquireOperatorPairingMutex, true);
    if (info == null) {
      info = getPeerAssistedPairingInfo(operator, configuration, caps.supportBlePairing(), true);
    }
    return info;
  }

  public AssignDevicePairingInfoCdto getPairingMutexPairingInfo(PssUserOrGroup operator, PssxDeviceProfileConfiguration configuration, boolean supportBlePairing,
      boolean supportBluetoothPairing, boolean acquireOperatorPairingMutex, boolean createProfileIfNotFound) {

    // Null means no mutex pairing applies, either because the configuration does not ask for it or
    // the caller is not acquiring the operator mutex.
    if (!configuration.requiresOperatorPairingMutex() || !acquireOperatorPairingMutex) {
      // Pairing is not required
      return null;
    }

    // Retrieve or create profiles as required.
    UserPairingProfile bleProfile = null;
    UserPairingProfile bluetoothProfile = null;
    if (supportBlePairing && configuration.requiresBleOperatorMac()) {
      // In a holster-aware pool every operator gets the single profile owned by the pool master
      // user, so all devices share the same BLE host MAC.
      if (configuration.yaHolsterAwarePool) {
        bleProfile = getUserProfile(getBlePoolMasterUser(), UserPairingType.BLE_POOL_MASTER, bleMacRange, createProfileIfNotFound);
      } else {
        bleProfile = getUserProfile(operator, UserPairingType.BLE, bleMacRange, createProfileIfNotFound);
      }
    }
    if (supportBluetoothPairing && configuration.requiresBluetoothOperatorMac()) {
      // Bluetooth profiles are always per operator, drawn from bluetoothMacRange.
      bluetoothProfile = getUserProfile(operator, UserPairingType.BLUETOOTH, bluetoothMacRange, createProfileIfNotFound);
    }

    // Both can be null when the device supports neither required kind, when
    // createProfileIfNotFound is false and nothing exists, or when no unused MAC was found.
    if (bleProfile == null && bluetoothProfile == null) {
      return null;
    }

    return DeviceConfigUtil.assignDevicePairingToConfig(bleProfile, bluetoothProfile, true);
  }

  public AssignDevicePairingInfoCdto getPeerAssistedPairingInfo(PssUserOrGroup operator, PssxDeviceProfileConfiguration configuration, boolean supportBlePairing,
      boolean createProfileIfNotFound) {
    if (!configuration.parEnabled || !supportBlePairing) {
      // Peer assisted pairing is not requested
      return null;
    }
    // A BLE_TX_ONLY profile is separate from the operator's BLE profile and gets its own MAC from
    // the same BLE range.
    UserPairingProfile bleTorOnlyProfile = getUserProfile(operator, UserPairingType.BLE_TX_ONLY, bleMacRange, createProfileIfNotFound);
    if (bleTorOnlyProfile == null) {
      return null;
    }
    return DeviceConfigUtil.assignDevicePairingToConfig(bleTorOnlyProfile, null, false);
  }

  /**
   * Compares MACs as 48-bit numbers: colons are stripped and the hex parsed, so
   * "AA:BB:CC:00:00:10" becomes 0xAABBCC000010. A null or unparsable input returns false, while
   * the range bounds are parsed outside the try.
   */
  public boolean isMacInRange(MacAddressRange addressRange, String macAddress) {
    long mac;
    try {
      mac = Long.parseLong(macAddress.replace(":", ""), 16);
    } catch (Exception e) {
      return false; // Handle invalid MAC address format
    }

    long bluetoothMinMac = Long.parseLong(addressRange.getMinMacRange().replace(":", ""), 16);
    long bluetoothMaxMac = Long.parseLong(addressRange.getMaxMacRange().replace(":", ""), 16);

    // Both bounds are exclusive: with min 00:00:00:00:00:10 and max 00:00:00:00:00:20,
    // 00:00:00:00:00:10 is out of range and 00:00:00:00:00:11 is in range.
    return mac > bluetoothMinMac && mac < bluetoothMaxMac;
  }

  /**
   * Deletes stored Bluetooth profiles whose MAC lies outside the current bluetoothMacRange, so it
   * must run after the range has been reloaded.
   */
  public void removeOutOfRangeBluetoothMACAddresses() {
    try (PssHibernateThreadContext ctxt = logic.getContext()) {
      ctxt.db.bleProfileDao.deleteOutOfRangeBluetoothPairingProfiles(bluetoothMacRange);
      ctxt.commit();
    }
  }

  /**
   * Bluetooth pairing consolidation result, specifying whether the consolidation resulted in a change.
   */
  public record BtPairingConsolidationResult(
    boolean changes,
    Long latestDbVersion
  ) {
  }

  /**
   * Save pairing profiles from metadata.
   */
  public BtPairingConsolidationResult consolidateIncomingPairingProfiles(List<UserPairingProfileMetadata> incomingMetadata, boolean fromSite) {

    // Records if we've found any changes in the results so we can notify the site replication service.
    boolean hasChanges = false;
    // Collects every new or modified profile so the highest resulting version can be reported.
    List<UserPairingProfile> changedProfiles = new ArrayList<>();
    BtPairingConsolidationResult result;

    try (var ctxt = getContext()) {
      for (var metadata : incomingMetadata) {
        // Bluetooth entries outside the local range are dropped silently; other types are not
        // range-checked.
        if (metadata.getType() == UserPairingType.BLUETOOTH) {
          if (!isMacInRange(bluetoothMacRange, metadata.getHostMacAddress())) {
            continue;
          }
        }

        // Pool-master entries map to the local pool-master user whatever username they carry;
        // other entries need a matching local user or are skipped.
        PssUserOrGroup user = metadata.getType() == UserPairingType.BLE_POOL_MASTER ? getBlePoolMasterUser() :
            ctxt.db.pssUsersAndGroups.findByName(metadata.getUsername(), false);
        if (user == null) {
          continue;
        }
        var profile = ctxt.db.bleProfileDao.find(user, metadata.getType());
        if (profile == null) {
          // There is no pairing profile for this user. It's either new, or it's existing but we've never pulled it before.
          var collisionProfile = ctxt.db.bleProfileDao.findProfileForMac(metadata.getHostMacAddress());
          // Another local profile already owns the incoming MAC. From a site the incoming entry
          // loses; otherwise the local profile is deleted so the incoming one can take the MAC.
          if (collisionProfile != null) {
            if (fromSite) {
              LOG.error("CVM MAC address collision: site user %s has been assigned MAC %s which already in use by the estate. Not replicating pairings for user",
                metadata.getUsername(), metadata.getHostMacAddress());
              // This means the incoming record is not from the CVM
              continue;
            }
            var collisionUser = collisionProfile.getUser();
            LOG.error("Site MAC address collision, user at CVM has been assigned a MAC address %s already in use at this site by %s. Deleting pairing information for this user", metadata.getHostMacAddress(), collisionUser.getUsername());
            // If the incoming record comes from the CVM then delete the local records and assign the CVM profile. This is because there may be pairing
            // information referencing the user profile so if the device pulls the config it will contain the incorrect host address.
            ctxt.db.bleProfileDao.deleteAndFlush(collisionProfile);
          }

          String hostMac = metadata.getHostMacAddress();

          // A new profile copies MAC, pairing JSON and edit timestamp unchanged from the metadata;
          // no merge takes place.
          profile = new UserPairingProfile(user, metadata.getType(), hostMac);
          profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
          profile.setEditTimestamp(metadata.getEditTimestamp());
          ctxt.db.bleProfileDao.save(profile);
          changedProfiles.add(profile);
          hasChanges = true;
        } else {
          // With matching MACs the JSON is reconciled by edit timestamp, and the profile only
          // counts as changed when that reconciliation reports a change.
          if (StringUtil.areEqual(metadata.getHostMacAddress(), profile.getHostMacAddress())) {
            if (consolidateIncomingPairingProfile(metadata, profile)) {
              hasChanges = true;
              changedProfiles.add(profile);
            }
          } else {
            // Mismatched MAC: data from a site never replaces the local MAC, while data from the
            // other side replaces MAC, JSON and timestamp wholesale.
            if (fromSite) {
              LOG.warn("%s profile for %s does exist, but MAC address differs from one at site. Ignoring site pairing information", metadata.getType(),
                  metadata.getUsername());
              continue;
            }
            LOG.warn("%s profile for %s does exist, but MAC address differs from the one at CVM. Overwriting local pairing information for this user",
              metadata.getType(), metadata.getUsername());
            // If the incoming record comes from the CVM then delete the local records and assign the CVM profile. This is because there may be pairing
            // information referencing the user profile so if the device pulls the config it will contain the incorrect host address.
            var collisionProfile = ctxt.db.bleProfileDao.findProfileForMac(metadata.getHostMacAddress());
            // Any third profile holding the incoming MAC is removed first so the updated profile
            // does not share a MAC with it.
            if (collisionProfile != null) {
              var collisionUser = collisionProfile.getUser();
              LOG.warn("MAC address from CVM is already in use at this site by user %s. Deleting pairing information for this user", collisionUser);
              ctxt.db.bleProfileDao.deleteAndFlush(collisionProfile);
            }
            profile.setHostMacAddress(metadata.getHostMacAddress());
            profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
            profile.setEditTimestamp(metadata.getEditTimestamp());
            changedProfiles.add(profile);
            hasChanges = true;
          }
        }
      }
      // Pending changes are flushed before versions are read; the result carries the highest
      // version among changed profiles, e.g. versions 12 and 15 give 15. Every path that sets
      // hasChanges also adds a profile, so the -1 fallback is not reached.
      if (hasChanges) {
        ctxt.db.bleProfileDao.flush();
        result = new BtPairingConsolidationResult(true, changedProfiles.stream().mapToLong(UserPairingProfile::getVersion).max().orElse(-1));
      } else {
        result = new BtPairingConsolidationResult(false, null);
      }
      // Committed in both branches; with no changes nothing was written.
      ctxt.commit();
    }

    return result;
  }

  /**
   * Merge peripherals database, preferring records with latest activity timestamps. Returns true if any changes were made.
   */
  private boolean consolidateIncomingPairingProfile(UserPairingProfileMetadata metadata, UserPairingProfile profile) {
    // Three outcomes. A strictly newer incoming timestamp, or a local one that is null, replaces
    // the JSON and returns true, e.g. incoming 10:05 over local 10:00. A strictly newer local
    // timestamp keeps the local data and returns false. Equal or both-null timestamps fall through
    // to a per-type JSON merge.
    Instant incomingEditTimestamp = metadata.getEditTimestamp();
    Instant localEditTimestamp = profile.getEditTimestamp();

    if (incomingEditTimestamp != null && (localEditTimestamp == null || incomingEditTimestamp.isAfter(localEditTimestamp))) {
      profile.setPeripheralsConfigJson(metadata.getPeripheralsConfigJson());
      profile.setEditTimestamp(incomingEditTimestamp);
      return true;
    }
    if (localEditTimestamp != null && (incomingEditTimestamp == null || localEditTimestamp.isAfter(incomingEditTimestamp))) {
      // Local pairing is newer than incoming.
      LOG.info("Incoming %s pairing profile for user %s is older than the current: ignoring pairing information", profile.getType(), profile.getUser());
    } else {
      // The edit timestamps are the same (or both null) so we need to merge the records.
      JsonObject newProfileJsonObject = JsonParser.parseString(metadata.getPeripheralsConfigJson()).getAsJsonObject();
      Gson gson = MetadataGsonBuilder.createSimpleGson();

      String mergedJson = null;
      boolean save = true;
      UserPairingType type = metadata.getType();
      switch (type) {
        case BLE:
          mergedJson = gson.toJson(mergeBlePairingDatabases(newProfileJsonObject, profile.getPeripheralsConfigJson()));
          break;
        case BLUETOOTH:
          mergedJson = gson.toJson(mergeBluetoothPairingDatabases(newProfileJsonObject, profile.getPeripheralsConfigJson()));
          break;
        // On a timestamp tie these profile types keep the local JSON unchanged.
        case BLE_TX_ONLY:
        case BLE_POOL_MASTER:
          save = false;
          break;
        default:
          break;
      }
      // Replace the profile record with a merged one.
      if (save && !StringUtil.areEqual(mergedJson, profile.getPeripheralsConfigJson())) {
        profile.setPeripheralsConfigJson(mergedJson);
        return true;
      }
    }
    return false;
  }

  /**
   * When haPoolIssue is set the database is rejected without touching storage, and the caller
   * receives false.
   */
  public boolean saveBlePairingDatabase(boolean haPoolIssue, PssUserOrGroup operator, JsonObject bleDb) {
    if (haPoolIssue) {
      // BLE pool issue since non pool master can't save BLE pairings.
      return false;
    }
    return savePairingDatabase(operator, UserPairingType.BLE, bleDb, BluetoothPairingDbLogic::mergeBlePairingDatabases);
  }

  public boolean saveBluetoothPairingDatabase(PssUserOrGroup operator, JsonObject bluetoothDb) {
    return savePairingDatabase(operator,UserPairingType.BLUETOOTH, bluetoothDb, BluetoothPairingDbLogic::mergeBluetoothPairingDatabases);
  }

  /**
   * Returns whether the device's database was accepted; the separate changes flag decides whether
   * notifications fire. A profile is created for an unused MAC, merged when the reported MAC
   * matches the stored one case-insensitively, and rejected on a range failure, a MAC clash or a
   * MAC mismatch.
   */
  private boolean savePairingDatabase(PssUserOrGroup operator, UserPairingType type, JsonObject pairingDb, BiFunction<JsonObject, String, JsonObject> mergePairingDatabases) {
    boolean accept = false;
    boolean changes = false;
    try (PssHibernateThreadContext ctxt = logic.getContext()) {

      Gson gson = MetadataGsonBuilder.createSimpleGson();
      // Only localAddress is taken from the typed view; the raw JsonObject is what gets stored or
      // merged.
      BasePairingDatabase db = gson.fromJson(pairingDb, BasePairingDatabase.class);

      UserPairingProfile pairingProfile = null;
      if (db != null && db.localAddress != null) {
        pairingProfile = ctxt.db.bleProfileDao.find(operator, type);

        // Only Bluetooth addresses are range-checked; a BLE address reported by a device is
        // accepted as it is.
        if (type == UserPairingType.BLUETOOTH && !isMacInRange(bluetoothMacRange, db.localAddress)) {
          LOG.error("Cannot save %s pairing for %s: MAC %s is out of range", type, operator, db.localAddress);
        } else if (pairingProfile == null) {
          // A new profile is never created for a MAC that another profile already holds.
          if (ctxt.db.bleProfileDao.isMacInUse(db.localAddress)) {
            LOG.error("Cannot save %s pairing for %s: MAC %s is already in use", type, operator, db.localAddress);
          } else {
            LOG.info("Saving new pairing %s for %s: %s", type, operator, gson.toJson(pairingDb));
            pairingProfile = new UserPairingProfile(operator, type, db.localAddress);
            // The first database for this operator and type is stored whole, since there is
            // nothing to merge with.
            pairingProfile.setPeripheralsConfigJson(gson.toJson(pairingDb));
            ctxt.db.bleProfileDao.save(pairingProfile);
            accept = true;
            changes = true;
          }
        } else if (StringUtil.areEqualIgnoringCase(db.localAddress, pairingProfile.getHostMacAddress())) {
          String originalJson = pairingProfile.getPeripheralsConfigJson();
          // The merge function chosen by the public caller combines the incoming database with the
          // stored text, entry by entry on timestamps.
          String merged = gson.toJson(mergePairingDatabases.apply(pairingDb, originalJson));
          LOG.info("Saving merged pairing %s for %s: %s + %s -> %s", type, operator, originalJson, gson.toJson(pairingDb), merged);
          if (!StringUtil.areEqual(merged, originalJson)) {
            changes = true;
          }

          // Stored and accepted even when unchanged; only a textual difference sets changes.
          pairingProfile.setPeripheralsConfigJson(merged);
          accept = true;
        } else {
          LOG.error("Cannot save %s pairing for %s: device reports MAC %s, but operator was assigned MAC %s", type, operator, db.localAddress,
              pairingProfile.getHostMacAddress());
        }
      } else {
        // A database without a local address is acknowledged but nothing is saved.
        accept = true;
      }

      if (changes) {
        // Copied into an effectively final local so the commit callback can read the saved
        // profile's version.
        final var profile = pairingProfile;
        // Runs after the commit, so replication and listeners are told only about changes that
        // were actually written.
        ctxt.onCommit(() -> {
          logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
          ConfigChangeInfo changeInfo = new ConfigChangeInfo();
          changeInfo.userPairingProfileChanged = true;
          changeInfo.newMaxUserPairingDbVersion = profile.getVersion();
          logic.fireConfigurationChanged(changeInfo);
        });
      }
      ctxt.commit();
    }
    return accept;
  }

  /**
   * Top-level keys from the new database overwrite the stored ones, except the peripheral array,
   * which is merged per address when both sides have it. E.g. saved {name:a, peripherals:[X]} with
   * new {name:b, peripherals:[Y]} gives {name:b, peripherals:[X,Y] sorted by activity}.
   */
  private static JsonObject mergeBlePairingDatabases(JsonObject newBleDb, String savedBleDb) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    JsonObject savedDbJson = gson.fromJson(savedBleDb, JsonObject.class);

    // As in the Bluetooth merge, an empty stored database takes the incoming database as it is.
    if (newBleDb == null) {
      return savedDbJson;
    }
    if (savedDbJson == null) {
      return newBleDb;
    }

    for (String key : newBleDb.keySet()) {
      if (key.equals(PERIPHERALS)) {
        JsonArray newPeripherals = newBleDb.getAsJsonArray(PERIPHERALS);
        // If the stored database has no peripheral array the incoming array is used as it is.
        if (savedDbJson.has(key)) {
          newPeripherals = mergeBlePeripherals(newPeripherals, savedDbJson.getAsJsonArray(PERIPHERALS));
        }
        savedDbJson.add(PERIPHERALS, newPeripherals);
      } else {
        savedDbJson.add(key, newBleDb.get(key));
      }
    }
    return savedDbJson;
  }

  /**
   * Empty means null, no peripheral key, or an empty peripheral array; a peripheral value that is
   * not an array counts as non-empty.
   */
  public static boolean isEmptyBleDb(JsonObject bleDb) {
    if (bleDb == null) {
      return true;
    }
    var peripherals = bleDb.get(PERIPHERALS);
    return peripherals == null || peripherals.isJsonArray() && peripherals.getAsJsonArray().isEmpty();
  }

  /**
   * Entries are keyed by address, incoming first, so a duplicate address within the incoming array
   * keeps its last occurrence. The original JSON elements are returned rather than re-serialized
   * objects, so fields BlePeripheral does not map are preserved.
   */
  private static JsonArray mergeBlePeripherals(JsonArray peripheralsNew, JsonArray peripheralsCurrent) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    Map<String, BlePeripheral> peripheralMap = new LinkedHashMap<>();
    Map<String, JsonElement> elementMap = new HashMap<>();
    peripheralsNew.forEach(newElement -> {
      BlePeripheral peripheral = gson.fromJson(newElement, BlePeripheral.class);
      peripheralMap.put(peripheral.address, peripheral);
      elementMap.put(peripheral.address, newElement);
    });
    for (var element : peripheralsCurrent) {
      BlePeripheral peripheralCurrent = MetadataGsonBuilder.createSimpleGson().fromJson(element, BlePeripheral.class);
      if (peripheralMap.containsKey(peripheralCurrent.address)) {
        BlePeripheral peripheralSeen = peripheralMap.get(peripheralCurrent.address);
        // A stored entry replaces the incoming one only when the incoming activity timestamp
        // compares as earlier; on a tie the incoming entry wins. E.g. incoming A at 10:00 and
        // stored A at 12:00 keeps the stored element.
        if (ObjectUtil.compare(peripheralSeen.getLatestActivityTimestamp(), peripheralCurrent.getLatestActivityTimestamp()) == -1) {
          peripheralMap.put(peripheralCurrent.address, peripheralCurrent);
          elementMap.put(peripheralCurrent.address, element);
        }
      } else {
        peripheralMap.put(peripheralCurrent.address, peripheralCurrent);
        elementMap.put(peripheralCurrent.address, element);
      }
    }
    // Sort peripherals by descending activity timestamp
    var mergedElements = peripheralMap.values().stream()
        .sorted((v1, v2) -> ObjectUtil.compare(v2.getLatestActivityTimestamp(), v1.getLatestActivityTimestamp()))
        .map(v -> elementMap.get(v.address))
        .toList();
    JsonArray peripheralsMerged = new JsonArray();
    mergedElements.forEach(peripheralsMerged::add);
    return peripheralsMerged;
  }

  /**
   * Same rules as the BLE merge with the peer array: keys missing from storage or other than the
   * peer key are copied over, and the peer arrays are merged per address only when both sides have
   * them.
   */
  private static JsonObject mergeBluetoothPairingDatabases(JsonObject newBluetoothDb, String savedBluetoothDb) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    JsonObject savedDbJson = gson.fromJson(savedBluetoothDb, JsonObject.class);
    if (newBluetoothDb == null) {
      return savedDbJson;
    }
    if (savedDbJson == null) {
      savedDbJson = newBluetoothDb;
      return savedDbJson;
    }

    for (String key : newBluetoothDb.keySet()) {
      if (!savedDbJson.has(key) || !key.equals(PEERS)) {
        savedDbJson.add(key, newBluetoothDb.get(key));
      } else {
        JsonArray peersMerged = mergeBluetoothPeers(newBluetoothDb.getAsJsonArray(PEERS), savedDbJson.getAsJsonArray(PEERS));
        savedDbJson.add(PEERS, peersMerged);
      }
    }
    return savedDbJson;
  }

  /**
   * Empty means null, no peer key, or an empty peer array; a peer value that is not an array
   * counts as non-empty.
   */
  public static boolean isEmptyBluetoothDb(JsonObject bluetoothDb) {
    if (bluetoothDb == null) {
      return true;
    }
    var peers = bluetoothDb.get(PEERS);
    return peers == null || peers.isJsonArray() && peers.getAsJsonArray().isEmpty();
  }

  /**
   * Same per-address rule as mergeBlePeripherals: incoming entries first, a stored entry replaces
   * one only with a later activity timestamp, original JSON elements kept, result sorted newest
   * first.
   */
  private static JsonArray mergeBluetoothPeers(JsonArray peersNew, JsonArray peersCurrent) {
    Gson gson = MetadataGsonBuilder.createSimpleGson();
    Map<String, BluetoothPeer> peerMap = new LinkedHashMap<>();
    Map<String, JsonElement> elementMap = new HashMap<>();
    peersNew.forEach(newElement -> {
      BluetoothPeer peer = gson.fromJson(newElement, BluetoothPeer.class);
      peerMap.put(peer.address, peer);
      elementMap.put(peer.address, newElement);
    });
    for (var element : peersCurrent) {
      BluetoothPeer peerCurrent = MetadataGsonBuilder.createSimpleGson().fromJson(element, BluetoothPeer.class);
      if (peerMap.containsKey(peerCurrent.address)) {
        BluetoothPeer peerSeen = peerMap.get(peerCurrent.address);
        if (ObjectUtil.compare(peerSeen.getLatestActivityTimestamp(), peerCurrent.getLatestActivityTimestamp()) == -1) {
          peerMap.put(peerCurrent.address, peerCurrent);
          elementMap.put(peerCurrent.address, element);
        }
      } else {
        peerMap.put(peerCurrent.address, peerCurrent);
        elementMap.put(peerCurrent.address, element);
      }
    }
    // Sort peers by descending activity timestamp
    var mergedElements = peerMap.values().stream()
        .sorted((v1, v2) -> ObjectUtil.compare(v2.getLatestActivityTimestamp(), v1.getLatestActivityTimestamp()))
        .map(v -> elementMap.get(v.address))
        .toList();
    JsonArray peersMerged = new JsonArray();
    mergedElements.forEach(peersMerged::add);
    return peersMerged;
  }

  /**
   * Returns null for a null operator, for a missing profile when creation is off, or when no
   * unused MAC is found. The context is committed on every path, and a newly created profile
   * schedules a replication notice and a config-change event carrying its version.
   */
  private UserPairingProfile getUserProfile(PssUserOrGroup operator, UserPairingType type, MacAddressRange macRange, boolean createProfileIfNotFound) {
    if (operator == null) {
      return null;
    }
    try (PssHibernateThreadContext ctxt = logic.getContext()) {
      UserPairingProfile bleProfile = ctxt.db.bleProfileDao.find(operator, type);
      if (bleProfile == null && createProfileIfNotFound) {
        // The free-MAC check runs in its own read-only context, separate from the one that saves
        // the profile.
        String mac = findNewUnusedMac(macRange);
        if (mac == null) {
          LOG.error("Failed to allocate %s MAC for %s", type, operator);
        } else {
          bleProfile = new UserPairingProfile(operator, type, mac);
          ctxt.db.bleProfileDao.save(bleProfile);

          // The version is read into a local before commit and handed to the post-commit callback.
          long newProfileVersion = bleProfile.getVersion();
          ctxt.onCommit(() -> {
            logic.replicationLogic().recordNotifyableChangeAndNotifyVault();

            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.userPairingProfileChanged = true;
            changes.newMaxUserPairingDbVersion = newProfileVersion;
            logic.fireConfigurationChanged(changes);
          });
        }
      }
      ctxt.commit();
      return bleProfile;
    }
  }

  /**
   * Imports the pool-master user from the sentinel metadata on first use and caches it in the
   * field.
   */
  private PssUserOrGroup getBlePoolMasterUser() {
    if (blePoolMasterUser == null) {
      synchronized (this) {
        blePoolMasterUser = logic.importDeviceOperatorMetadata(BLE_POOL_MASTER_MAC_USER_METADATA,
            new MetadataImportCache());
      }
    }
    return blePoolMasterUser;
  }

  /**
   * Tries up to 64 candidates from the range and returns the first one no profile uses, or null if
   * all 64 are taken.
   */
  private String findNewUnusedMac(MacAddressRange range) {
    try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
      for (int i = 0; i < 64; ++i) {
        String mac = range.getNewMac();
        if (!ctxt.db.bleProfileDao.isMacInUse(mac)) {
          return mac;
        }
      }
      return null;
    }
  }

  private void initBluetoothMacRange() throws MacAddressRange.MacAddressRangeParseException {
    // A non-empty runtime range setting takes precedence over the user Bluetooth MAC prefix from
    // the init settings.
    String bluetoothMacAddressRange = logic.getSettings().getBluetoothMacAddressRange();
    // If parsing throws, the field keeps its previous value; callers then set an empty range.
    bluetoothMacRange = new MacAddressRange(StringUtil.isNotEmpty(bluetoothMacAddressRange)
        ? bluetoothMacAddressRange : getInitSettings().getUserBluetoothMacPrefix(),
        MacAddressRangeType.BLUETOOTH);
    LOG.info("Using Bluetooth MAC range %s", bluetoothMacRange);
  }

  /**
   * Reloads the range and then deletes profiles outside it; on a parse failure the range becomes
   * empty and no profiles are deleted.
   */
  public void updateBluetoothMacRange() {
    try {
      initBluetoothMacRange();
      removeOutOfRangeBluetoothMACAddresses();
    } catch (MacAddressRange.MacAddressRangeParseException e) {
      LOG.error(e, "Could not parse updated bluetooth mac range");
      bluetoothMacRange = MacAddressRange.getEmpty(MacAddressRangeType.BLUETOOTH);
    }
  }

  /**
   * Inner class so it can call updateBluetoothMacRange on this instance; it ignores every change
   * except a Bluetooth MAC range change.
   */
  public class BluetoothMacRangeChangeListener implements PssServerListener.ConfigChangeListener {

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
      if (changes.bluetoothMacRangeChanged) {
        updateBluetoothMacRange();
      }
    }
  }
}
