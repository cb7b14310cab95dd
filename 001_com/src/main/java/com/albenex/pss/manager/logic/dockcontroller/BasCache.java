/*
 * Builds two JSON data files, one of users who have RFID cards and one of device-wide
 * configuration, and keeps a SHA-256 hash and size for each alongside a hash of the jar file from
 * OsUtil.getBasJar(). Callers compare these hashes and then download the matching file in chunks.
 * initialise must run first: it creates a per-instance temp directory, hashes the jar and
 * schedules two single-thread tasks. Each task rebuilds its file at a fixed rate of minutes, but
 * only when its change flag is set, and configurationChanged sets those flags. New hashes are
 * stored in the shared map under hashesLock, which getHashes and fetchChunk also take.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.dockcontroller.bas.DataType;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcFileAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcHashAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DcHashSetAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DeviceInfoAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DeviceWithAffintyCdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.DeviceWithStaticIpAddressConfigCdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.GlobalProfileSettingsAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.UserAdto;
import com.albenex.pss.manager.logic.dockcontroller.bas.UserInfoAdto;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.DeviceConfigUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Listens for configuration changes so that the next scheduled rebuild knows which of the two
 * files is out of date.
 */
public class BasCache implements PssServerListener.ConfigChangeListener {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;

    private static final String USER_DATA = "user";
    private static final String PROFILE_DATA = "profile";
    /**
     * One entry per DataType, each pairing a file with its latest hash. fetchChunk skips entries
     * whose hash is still null, and getHashes reports whatever hash each entry holds. Reads and
     * replacements of hashes go through hashesLock.
     */
    private final Map<DataType, DcFileAdto> hashes = new HashMap<>();

    /**
     * Starts true so that the first scheduled run, which has no initial delay, always builds the
     * user file.
     */
    private boolean usersChanged = true;
    /**
     * A single thread, so user rebuilds never overlap each other.
     */
    private final ScheduledExecutorService userUpdateService = ThreadUtil.newSingleThreadScheduledExecutor("user-cache-update", 0, true, false);

    /**
     * Starts true so that the first scheduled run always builds the profile file.
     */
    private boolean profilesChanged = true;
    private final ScheduledExecutorService profileUpdateService = ThreadUtil.newSingleThreadScheduledExecutor("profile-cache-update", 0, true, false);

    /**
     * userLock and profileLock wrap the metadata update of their own rebuild, with hashesLock
     * taken inside them, so the lock order is always the outer lock first and hashesLock second.
     */
    private final Object userLock = new Object();
    private final Object profileLock = new Object();
    private final Object hashesLock = new Object();

    private final Gson gson = MetadataGsonBuilder.createSimpleGson();

    /**
     * Replaced on every processUsers call; shutdown releases it so that a rebuild waiting on the
     * workers can return.
     */
    private CountDownLatchWithShutdown userLatch;


    public BasCache(Logic logic, PssServerListenerSet listeners) {
        this.logic = logic;
        this.listeners = listeners;
    }

    /**
     * Both data files go under one directory named by a single random UUID per call. The directory
     * is created before the tasks are scheduled, so the first write finds it. If creation fails,
     * the RuntimeException aborts before any task is scheduled or the listener is registered.
     */
    public void initialise() {
        UUID rand = UUID.randomUUID();
        hashes.put(DataType.User, new DcFileAdto(Paths.get(logic.getAppTempDir().getAbsolutePath(), rand.toString(), "user.dat").toFile(), DataType.User));
        hashes.put(DataType.Profile, new DcFileAdto(Paths.get(logic.getAppTempDir().getAbsolutePath(), rand.toString(), "profile.dat").toFile(), DataType.Profile));
        initJarInfo();
        try {
            Files.createDirectories(Paths.get(logic.getAppTempDir().getAbsolutePath(), rand.toString()));
        } catch (IOException e) {
            throw new RuntimeException("Failed to create BasCache dir");
        }
        // Catching Throwable sets the flag again so the next run retries, and it keeps
        // scheduleAtFixedRate from suppressing later runs, which it does when a run throws.
        userUpdateService.scheduleAtFixedRate(() -> {
            try {
                recalcUserHash();
            } catch (Throwable e) {
                usersChanged = true;
                LOG.error(e, "Error rebuilding user RTA cache");
            }
        }, 0, logic.getInitSettings().getBasConfigurationDataRefreshMins(), TimeUnit.MINUTES);
        profileUpdateService.scheduleAtFixedRate(() -> {
            try {
                recalcDeviceInfoHash();
            } catch (Throwable e) {
                profilesChanged = true;
                LOG.error(e, "Error rebuilding device RTA cache");
            }
        }, 0, logic.getInitSettings().getBasConfigurationDataRefreshMins(), TimeUnit.MINUTES);
        // Registered last; the flags are already true, so changes that arrive before this call are
        // covered by the first rebuild.
        listeners.addServerListener(this);
    }

    /**
     * The latch is released first so that a rebuild blocked in processUsers can return;
     * shutdownNow then interrupts the running tasks.
     */
    public void shutdown() {
        if (userLatch != null) {
            userLatch.shutdown();
        }
        userUpdateService.shutdownNow();
        profileUpdateService.shutdownNow();
    }

    /**
     * Hashes the jar by streaming it through SHA-256. Any failure is only logged and leaves no Jar
     * entry in the map, so getHashes then reports only the two data files.
     */
    void initJarInfo() {
        try {
            File file = OsUtil.getBasJar().toFile();
            if (!file.exists() && !file.isFile()) {
                throw new FileNotFoundException("Cannot find " + file.getAbsolutePath());
            }

            String hash;
            try (InputStream inputStream = new FileInputStream(file)) {
                hash = DigestUtils.sha256Hex(inputStream);
            }
            DcFileAdto adto = new DcFileAdto(file, DataType.Jar);
            adto.hash = new DcHashAdto(DataType.Jar, hash, file.length());
            hashes.put(DataType.Jar, adto);
        } catch (Throwable e) {
            LOG.error(e, "Error calculating hash for jar");
        }
    }

    /**
     * Copies the current hash objects into a new set while holding hashesLock, so the caller never
     * iterates the live map.
     */
    public DcHashSetAdto getHashes() {
        DcHashSetAdto set;
        synchronized (hashesLock) {
            set = new DcHashSetAdto();
            set.hashes.addAll(hashes.values().stream().map(f -> f.hash).collect(Collectors.toList()));
        }
        return set;
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        if (changes.usersUpdated || changes.mobileAppSettingsChanged ||
                changes.userPairingProfileChanged || changes.wifiProfilesUpdated || changes.deviceProfilesUpdated) {
            usersChanged = true;
        }
        if (changes.deviceProfilesUpdated || changes.globalDeviceProfileSettingsChanged ||
                changes.timecodeTrackConfigChanged || changes.wifiProfilesUpdated) {
            profilesChanged = true;
        }
    }

    /**
     * Gathers settings, optional features, keys and database contents into one DeviceInfoAdto,
     * serialises it to the Profile file and records that file's hash and size.
     */
    void recalcDeviceInfoHash() {
        if (!profilesChanged) {
            return;
        }
        profilesChanged = false;
        LOG.info("Rebuilding user RTA cache");
        Settings settings = logic.getSettings().get();

        DeviceInfoAdto deviceInfo = new DeviceInfoAdto();

        WifiProfile defaultWifiProfile = logic.getDefaultWifiProfile();
        deviceInfo.defaultWifiProfileId = defaultWifiProfile != null ? defaultWifiProfile.getUuid() : null;

        GlobalProfileSettingsAdto globalProfileSettings = new GlobalProfileSettingsAdto();
        globalProfileSettings.deviceConnectionLossRestartTime = settings.getDeviceConnectionLossRestartTime();
        globalProfileSettings.deviceExpectConnectivityOnCharger = settings.isDeviceExpectConnectivityOnCharger();
        globalProfileSettings.partialChargeBattery = settings.getPartialChargeBattery();
        globalProfileSettings.shutdownWhenCharged = settings.isShutdownWhenCharged();
        deviceInfo.globalProfileSettings = globalProfileSettings;

        deviceInfo.timecodeTrackConfig = gson.toJson(logic.getSettings().getTimecodeTrackConfigAdto());
        deviceInfo.useHardBurnin = logic.getInitSettings().useHardBurnin();

        deviceInfo.hasCompanionAppFeature = PssOptionalFeature.hasCompanionApp();
        deviceInfo.useSsidApostropheSubstitution = logic.getInitSettings().useSsidApostropheSubstitution();

        deviceInfo.companionAppShowIframesOnly = logic.getInitSettings().getCompanionAppShowIframesOnly();
        deviceInfo.applicationVersionLabel = Version.getApplicationVersionLabel();
        deviceInfo.localBaseStationUuid = Basestation.LOCAL.getUuid();
        deviceInfo.defaultShareableKeyFingerprint = logic.shareableKeyLogic().getDefaultShareableKey().getFingerprint();

        deviceInfo.touchAssignFullChargeRequired = settings.isTouchAssignFullBatteryRequired();
        deviceInfo.touchAssignMinChargeTimeMins = settings.getTouchAssignMinChargeTimeMinutes();
        List<String> keys = new ArrayList<>();
        // Each shareable key is serialised to its own JSON string, so shareableKeys is a list of
        // JSON strings nested inside the outer JSON.
        logic.shareableKeyLogic().getShareableKeys(false).forEach(k -> keys.add(gson.toJson(Key.toKeyAdto(k, true))));
        deviceInfo.shareableKeys = keys;

        deviceInfo.shiftLongFieldTrips = settings.isShiftLongFieldTrips();
        deviceInfo.maxShiftTimeMinutes = settings.getMaxShiftTimeMinutes();
        deviceInfo.apns = logic.apnLogic().getPrioritisedList().stream().map(DeviceConfigUtil::apnToConfig).toList();

        // The BLE key is optional: a failure leaves estateBleKey unset and the rest of the file is
        // still built.
        try {
            deviceInfo.estateBleKey = StringUtil.toBase64(logic.certificateLogic().bleKeyLogic().getEstateBleKey());
        } catch (Throwable e) {
            LOG.info("Unable to get estate ble key");
        }

        // If the group key cannot be decrypted, a fixed placeholder is used so that the file still
        // builds.
        try {
            String encryptedParGroupKey = settings.getParGroupKeyEncrypted();
            deviceInfo.parV2GroupId = logic.certificateLogic().getEncryptor().decrypt(encryptedParGroupKey);
        } catch (Exception e) {
            LOG.error(e, "Unable to get par group key, providing default instead");
            deviceInfo.parV2GroupId = "00000000-0000-0000-0000-000000000000";
        }

        deviceInfo.twoWayAudioAutoGainControl = logic.getInitSettings().getTwoWayAudioDeviceAgcEnabled();
        deviceInfo.hasRoutineRecordingFeature = PssOptionalFeature.hasRoutineRecording();
        deviceInfo.devagentNetworkConfig = DeviceConfigUtil.devAgentNetworkToConfig(logic);

        // The read-only context stays open until the hash has been stored, because the locked
        // update below runs inside this try block.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

            // Profiles are collected family by family in enum declaration order, so the list order
            // is stable between rebuilds.
            for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
                List<DeviceProfile> deviceProfiles = ctxt.db.deviceProfiles.getProfilesByFamily(family);
                deviceProfiles.forEach(dp-> {
                    deviceInfo.deviceProfiles.add(DeviceConfigUtil.deviceProfileToConfig(dp));
                });
            }

            List<WifiProfile> allWifi = ctxt.db.wifiProfiles.findAll();
            // Deleted WiFi profiles are skipped.
            for (WifiProfile wifi : allWifi) {
                if (wifi.isDeleted()) {
                    continue;
                }
                deviceInfo.wifiProfiles.add(DeviceConfigUtil.wifiProfileToConfig(wifi));
            }

            List<Device> devices = ctxt.db.devices.findAll();
            // Only visible devices that have a static IP configuration are listed, each keyed by
            // its short id.
            deviceInfo.devices = devices.stream()
                    .filter(Device::isVisible)
                    .filter(d -> d.getStaticIpAddressConfig() != null)
                    .map(d -> new DeviceWithStaticIpAddressConfigCdto(d.getShortId(), DeviceConfigUtil.staticIpToConfig(d.getStaticIpAddressConfig())))
                    .collect(Collectors.toList());

            // Keeps devices whose affinity started at or after now minus the maximum shift. For
            // example, with 600 minutes and a current time of 18:00, earliestStart is 08:00: a
            // start at 07:59 is dropped and one at 08:00 is kept. When the setting is off,
            // devicesWithAffinity is not assigned here.
            if (settings.isShiftLongFieldTrips()) {
                Instant earliestStart = DateUtil.getInstant().minus(settings.getMaxShiftTimeMinutes(), ChronoUnit.MINUTES);
                deviceInfo.devicesWithAffinity = devices.stream()
                        .filter(Device::isVisible)
                        .filter(d -> d.getUserAffinity() != null && d.getUserAffinityStartTime() != null)
                        .filter(d -> !earliestStart.isAfter(d.getUserAffinityStartTime()))
                        .map(d -> new DeviceWithAffintyCdto(d.getLongId(), d.getUserAffinity().getUsername(), d.getUserAffinityStartTime().toEpochMilli())).collect(Collectors.toList());
            }

            // The file is written and hashed while hashesLock is held, so fetchChunk cannot read a
            // half-written file or pair an old hash with new bytes.
            synchronized (profileLock) {
                LOG.info("Updating device RTA cache metadata");
                synchronized (hashesLock) {
                    DcFileAdto adto = hashes.get(DataType.Profile);
                    AtomicLong size = new AtomicLong();
                    // The AtomicLong is used as an out parameter that makeHashAndStore fills with
                    // the written file length.
                    adto.hash = new DcHashAdto(DataType.Profile, makeHashAndStore(deviceInfo, adto.file, size), size.get());
                }
            }
        }

        // The flag is cleared before the rebuild starts, so a change that arrives during the
        // rebuild sets it again. If an exception escapes, the scheduled task sets the flag again
        // and the next scheduled run tries again.
    }

    /**
     * Loads the default profiles and the users with RFID cards, spreads the per-user work over
     * worker threads, gathers the results into a set sorted by RFID and writes them to the User
     * file.
     */
    void recalcUserHash() {
        if (!usersChanged) {
            return;
        }
        usersChanged = false;
        // The value passed on is raised to at least 1, so a setting of zero or less still runs one
        // worker.
        int threadCount = logic.getInitSettings().getRTAUserCacheBuilderThreadCount();
        LOG.info("Rebuilding user RTA cache. threads=%s", threadCount);
        Instant start = DateUtil.getInstant();

        Map<DeviceProfileFamily, DeviceProfile> defaultFamilyProfiles = new HashMap<>();
        Map<PssRole, Map<DeviceProfileFamily, DeviceProfile>> defaultRoleProfiles = new HashMap<>();

        List<PssUserOrGroup> users = populateProfilesAndBuildUsersList(defaultFamilyProfiles, defaultRoleProfiles);

        ConcurrentLinkedQueue<PssUserOrGroup> userQueue = new ConcurrentLinkedQueue<>(users);
        // Ordered by rfid, so the written list does not depend on the order the threads finish in,
        // and the hash stays the same for the same data. An entry whose rfid is already present is
        // not added. The synchronized wrapper lets several workers add at once.
        Set<UserAdto> infoList = Collections.synchronizedSet(new TreeSet<>(Comparator.comparing(o -> o.rfid)));

        processUsers(Math.max(threadCount, 1), defaultFamilyProfiles, defaultRoleProfiles, userQueue, infoList);

        List<UserAdto> list = new ArrayList<>(infoList);
        LOG.info("RTA cache (%s) built in %s ms", list.size(), DateUtil.getInstant().toEpochMilli() - start.toEpochMilli());

        synchronized (userLock) {
            LOG.info("Updating user RTA cache metadata");
            synchronized (hashesLock) {
                DcFileAdto adto = hashes.get(DataType.User);
                AtomicLong size = new AtomicLong();
                adto.hash = new DcHashAdto(DataType.User, makeHashAndStore(list, adto.file, size), size.get());
            }
        }

        // The flag is cleared before the rebuild starts. A config change that arrives during the
        // rebuild sets it again, so the next scheduled run rebuilds.
    }

    /**
     * Looks up the role ids for the three touch-assign permissions and merges them, keeping first
     * occurrences. For example, [[1,2]], [[2,3]] and [] give [1,2,3]. The result is returned as a
     * single-element outer list; with no matches it is one empty list.
     */
    List<List<Long>> getTouchAssignRoleIds() {
        List<List<Long>> touchAssignAllocatedRoleIds = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.RECORDER_TOUCH_ASSIGN_ALLOCATED);
        List<List<Long>> touchAssignMultiRoleIds     = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.RECORDER_TOUCH_ASSIGN_MULTI);
        List<List<Long>> touchAssignRoleIds          = logic.roleLogic().findRoleIdsWithPermissions(PssPermission.RECORDER_TOUCH_ASSIGN);

        // Merge all touch-assign role ids into a single distinct list
        List<Long> merged = Stream.of(touchAssignAllocatedRoleIds, touchAssignMultiRoleIds, touchAssignRoleIds)
                .flatMap(Collection::stream)
                .flatMap(Collection::stream)
                .distinct()
                .collect(Collectors.toList());

        return List.of(merged);
    }

    /**
     * Fills the two caller-supplied maps as out parameters and returns the users. The workers in
     * processUsers later read these maps without changing them.
     */
    List<PssUserOrGroup> populateProfilesAndBuildUsersList(Map<DeviceProfileFamily, DeviceProfile> defaultFamilyProfiles, Map<PssRole, Map<DeviceProfileFamily, DeviceProfile>> defaultRoleProfiles) {
        List<PssUserOrGroup> users;

        List<List<Long>> touchAssignRoles = getTouchAssignRoleIds();

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

            // Build a map of the default family profiles for quick reference and to give a fallback by family
            for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
                // A family with no default profile is left out, so later lookups for that family
                // return null.
                DeviceProfile profile = ctxt.db.deviceProfiles.getFamilyDefaultProfile(family);
                if (profile != null) {
                    defaultFamilyProfiles.put(family, profile);
                }
            }

            // Also create a similar map for roles. Used to speed up lookups of the default device profiles belonging to Roles
            List<PssRole> roles = ctxt.db.pssRoles.findAll(false);
            for (PssRole role : roles) {
                List<DeviceProfile> roleProfiles = role.getDefaultDeviceProfiles();
                Map<DeviceProfileFamily, DeviceProfile> map = new HashMap<>();
                // For each family, the first profile in the role's default list with that family
                // wins, and any later ones are ignored.
                for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
                    for (DeviceProfile profile : roleProfiles) {
                        if (profile.getFamily() == family) {
                            map.put(family, profile);
                            break;
                        }
                    }
                }
                defaultRoleProfiles.put(role, map);
            }

            // Get a list of users with RFID cards
            users = ctxt.db.pssUsers.findUsersWithRfid(false, false, touchAssignRoles).stream().distinct().collect(Collectors.toList());
        }

        return users;
    }

    /**
     * Submits maxThreads identical tasks to a cached pool. Each task drains the shared queue until
     * poll returns null and then counts down the latch, and the calling thread waits for all of
     * them. If the wait is interrupted, the workers are interrupted and the method returns with
     * whatever entries were already added.
     */
    void processUsers(int maxThreads, Map<DeviceProfileFamily, DeviceProfile> defaultFamilyProfiles, Map<PssRole, Map<DeviceProfileFamily, DeviceProfile>> defaultRoleProfiles, ConcurrentLinkedQueue<PssUserOrGroup> userQueue, Set<UserAdto> infoList) {
        ExecutorService executorService = Executors.newCachedThreadPool(new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("rta-cache-users", false), true, 0));
        userLatch = new CountDownLatchWithShutdown(maxThreads);
        for (int i = 0; i < maxThreads; i++) {
            executorService.submit(() -> {
                PssUserOrGroup user;
                while ((user = userQueue.poll()) != null) {
                    userInfoForUser(user, defaultFamilyProfiles, defaultRoleProfiles, infoList);
                }
                userLatch.countDown();
            });
        }
        try {
            userLatch.await();
        } catch (InterruptedException e) {
            executorService.shutdownNow();
        }
    }

    /**
     * Each call opens its own context, so every worker thread uses its own. Any error is logged
     * and that user is left out, so one bad record does not stop the others.
     */
    void userInfoForUser(PssUserOrGroup user, Map<DeviceProfileFamily, DeviceProfile> defaultFamilyProfiles, Map<PssRole, Map<DeviceProfileFamily, DeviceProfile>> defaultRoleProfiles, Set<UserAdto> infoList) {
        try (PssHibernateThreadContext ctxt = logic.getOuterContext(true)) {

            // Get WiFis associated with this user
            List<WifiNetworkWithStaticIp> wifi = ctxt.db.pssUsersAndGroups.getWifiNetworks(user);

            // Get the user's BLE pairings
            List<UserPairingProfile> btProfiles = ctxt.db.bleProfileDao.find(user);

            // Get a list of this user's device profiles. Take the user's role-based default. If none specified, fall back to the global family default
            List<DeviceProfile> deviceProfiles = new ArrayList<>();
            // Picks one profile per family, in enum order. Among the defaults of the user's roles,
            // the lowest priority value wins: for example, priorities 5 and 2 give 2. With no role
            // default the global family default is used, and if that is absent too, null is added.
            for (DeviceProfileFamily family : DeviceProfileFamily.values()) {
                List<DeviceProfile> roleProfiles = new ArrayList<>();

                for (PssRole role : user.getRoles()) {
                    Map<DeviceProfileFamily, DeviceProfile> map = defaultRoleProfiles.get(role);
                    if (map != null) {
                        DeviceProfile profile = map.get(family);
                        if (profile != null) {
                            roleProfiles.add(profile);
                        }
                    }
                }
                DeviceProfile profile = roleProfiles.stream().min(Comparator.comparingInt(DeviceProfile::getPriority)).orElse(defaultFamilyProfiles.get(family));

                deviceProfiles.add(profile);
            }

            // The rfid field is split on commas and the first value becomes the primary entry. For
            // example, "A1,B2,C3" gives A1 first, then copies for B2 and C3. A LinkedList is used
            // because the list from Arrays.asList is fixed-size and cannot be removed from.
            Queue<String> rfids = new LinkedList<>(Arrays.asList(user.getRfidId().split(",")));
            String rfid = rfids.remove();

            UserAdto userAdto = new UserAdto(
                    user.getUsername(),
                    rfid,
                    UserInfoAdto.forUser(logic, user, wifi, btProfiles, deviceProfiles, rfid)
            );
            // Companion app settings are added only when the feature is present and the user has
            // an API key; publicKeyOpaque is cleared before serialisation.
            if (PssOptionalFeature.hasCompanionApp()) {
                if (logic.companionAppLogic().getApiKeyForCompanionApp(user, false) != null) {
                    userAdto.info.compAppInfo = DeviceConfigUtil.compAppInfoToConfig(logic.companionAppLogic().getCompanionAppServerSettings(MobileAppAuthMode.CLIENT_CERTIFICATE, user.getUsername()));
                    userAdto.info.compAppInfo.publicKeyOpaque = null;
                }
            }
            infoList.add(userAdto);

            // Each additional RFID gets a copy of the user entry
            while (!rfids.isEmpty()) {
                rfid = rfids.poll();
                // The JSON round trip makes a deep copy, so setting the rfid on the copy leaves
                // the primary entry and the other copies unchanged.
                UserAdto nextUser = gson.fromJson(gson.toJson(userAdto), UserAdto.class);
                nextUser.rfid = rfid;
                nextUser.info.operator.rfid = rfid;

                infoList.add(nextUser);
            }


            ctxt.commit();

        } catch (Throwable e) {
            LOG.error(e, "Error building cache");
        }
    }

    /**
     * Writes the object as JSON to the file (an OutputStreamWriter with no charset uses the
     * platform default), closes it, then reads the file back to hash it, so the hash matches the
     * bytes on disk. IO failures become Error, which reaches the scheduled task's Throwable
     * handler and sets the change flag again.
     */
    private String makeHashAndStore(Object obj, File file, AtomicLong size) {
        try (FileOutputStream os = new FileOutputStream(file); OutputStreamWriter writer = new OutputStreamWriter(os)) {
            gson.toJson(obj, writer);
        } catch (IOException e) {
            throw new Error("Unexpected IOException in file write", e);
        }
        String hash;
        try (java.io.FileInputStream stream = new java.io.FileInputStream(file)) {
            hash = DigestUtils.sha256Hex(stream);
        } catch (Throwable e) {
            throw new Error("Unexpected error getting file hash", e);
        }
        size.set(file.length());
        return hash;
    }

    /**
     * Finds the entry whose current hash equals the requested one, so a hash from before a rebuild
     * gives FileNotFoundException and the caller must fetch the hashes again. The offset must lie
     * within the file: with a size of 100, offset 99 is accepted and 100 is rejected. The file is
     * read while hashesLock is held, so a rebuild cannot overwrite it mid-read.
     */
    public byte[] fetchChunk(String hash, long offset, int length) throws IOException {
        DcFileAdto adto;
        synchronized (hashesLock) {
            adto = hashes.values().stream().filter(h -> h.hash != null && StringUtil.areEqual(hash, h.hash.hash)).findFirst().orElse(null);
            if (adto == null) {
                throw new FileNotFoundException();
            }

            if (offset < 0 || offset > adto.hash.size - 1 || length < 0) {
                throw new IllegalArgumentException();
            }
            return fetchChunk(adto.file, offset, length);
        }
    }

    /**
     * Reads up to length bytes from offset, trimmed at the end of the file. For example, a
     * 100-byte file with offset 90 and length 50 returns 10 bytes. When the offset lies outside
     * the file or length is 0, data stays null and null is returned.
     */
    byte[] fetchChunk(File file, long offset, int length) throws IOException {
        byte[] data = null;

        try (FileChannel fileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            if (offset >= 0 && offset < fileChannel.size() && length > 0) {
                int chunkSize = (int) Math.min(length, fileChannel.size() - offset);
                if (chunkSize > 0) {
                    data = new byte[chunkSize];
                    ByteBuffer buf = ByteBuffer.allocate(chunkSize);
                    fileChannel.position(offset);
                    fileChannel.read(buf);
                    buf.flip();
                    buf.get(data, 0, chunkSize);
                } else {
                    data = new byte[0];
                }
            }
        }
        return data;
    }

}
