/*
 * Holds this device's serial number, hardware revision and installed platform keys, as a lazily
 * built singleton guarded by the class lock. The OS is queried for the serial number and revision
 * only when the instance is first created. The key list is reloaded from the persistent key store
 * on every get(). A mock instance with fixed values can replace the singleton.
 */
package com.albenex.pss.platform;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.List;

/**
 * Platform information.
 * <p>
 * Singleton object providing access to the platform information.
 */
public class PlatformInfo {

    private static final Log LOG = Log.makeLog();

    private static PlatformInfo instance;

    public String serialNumber;
    public String hwRevision;
    public List<PlatformKey> keys;

    public static PlatformInfo get() {
        synchronized (PlatformInfo.class) {
            // The instance is stored before querying the OS. If the serial number is null or
            // throws, later calls reach the check below and return null without querying again.
            if (instance == null) {
                instance = new PlatformInfo();
                try {
                    instance.serialNumber = OsUtil.getPlatformDeviceSerialNumber();
                    if (instance.serialNumber == null) {
                        return null;
                    }
                    instance.hwRevision = OsUtil.getPlatformHardwareRevision();
                } catch (IOException e) {
                    LOG.error(e, "Failed to construct platform information");
                    return null;
                }
            }
            if (instance.serialNumber == null) {
                return null;
            }
            try {
                // Keys are refreshed on each call. If loading fails, the previous list, or null,
                // is kept and the instance is still returned.
                instance.keys = PlatformPersistentKeyStore.get().listKeys();
            } catch (IOException e) {
                LOG.error(e, "Failed to update platform information");
            }
            return instance;
        }
    }

    public static PlatformInfo createMockPlatformInfo() {
        PlatformInfo platformInfo = new PlatformInfo();
        platformInfo.serialNumber = "123456";
        platformInfo.hwRevision = "x86_64-efi";
        try {
            platformInfo.keys = PlatformPersistentKeyStore.get().listKeys();
        } catch (IOException e) {
            LOG.error(e, "Failed to update platform information");
        }
        return platformInfo;
    }

    public static void setMockPlatformInfo() {
        synchronized (PlatformInfo.class) {
            // Its serial number is non-null, so later get() calls return it and refresh its keys.
            instance = createMockPlatformInfo();
        }
    }

    protected PlatformInfo() {
    }

    public boolean isKeySet(String id) {
        // isKeySet and isKeyUnset both return false while keys is null, so they are not simple
        // negations of each other.
        return keys != null && keys.stream().anyMatch(k -> id.equals(k.getId()));
    }

    public boolean isKeyUnset(String id) {
        return keys != null && ! keys.stream().anyMatch(k -> id.equals(k.getId()));
    }

    public static boolean isManagedPlatform() {
        try {
            return OsUtil.getPlatformDeviceSerialNumber() != null;
        } catch (IOException e) {
            LOG.error("Cannot determine if this is a managed platform");
            return false;
        }
    }
}
