package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.video.BaseIndexedFileVideoSource;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class X100SerialNumberVideoBurnin {
    private static final Log LOG = Log.makeLog();

    public static boolean INCLUDE_USB_DEVICE_INFO_IN_BURNIN = false; // static flag, set by enableX100SerialNumberVideoBurnin() if needed

    // FIXME this is dumb caching in global map which will not clean up. Devices should probably be persisted in the database for this purposes & etc.
    // keys are streamHashKey s (also see below for important remark about streamHashKey uniqueness)
    private static final ConcurrentHashMap<String, String> USB_DEVICE_INFO_CACHE = new ConcurrentHashMap<>();

    /**
     * This installs global hooks, and the change is process-wide. It turns the flag on before
     * registering the processors.
     */
    public static void enableX100SerialNumberVideoBurnin() {
        INCLUDE_USB_DEVICE_INFO_IN_BURNIN = true;

        Mp4FileVideoSource.setPssHeaderUserBoxProcessor(X100SerialNumberVideoBurnin::processPssHeaderUserBox);
        BaseIndexedFileVideoSource.setDeviceExternalInfoProvider(X100SerialNumberVideoBurnin::getDeviceExternalInfo);
    }

    private static void processPssHeaderUserBox(byte[] userBox, String streamHashKey) {
        // The first header seen for a key wins. Later headers with the same streamHashKey are
        // ignored.
        if (INCLUDE_USB_DEVICE_INFO_IN_BURNIN && !USB_DEVICE_INFO_CACHE.containsKey(streamHashKey)) {
            String deviceInfo;

            try {
                QBox qbox = QBoxReader.readQBoxContainer(userBox);
                QBoxPssHeader pssHeader = qbox.getPssHeader();
                QBoxPssHeaderExtraData extraData = pssHeader.decodeExtraData();

                if (extraData == null || extraData.uvcCamera == null || extraData.uvcCamera.hw_rev == null ||
                    extraData.uvcCamera.fw_ver == null || extraData.uvcCamera.serial == null) {

                    // A missing serial still gives "hw_rev/fw_ver". If any earlier field is
                    // missing, the result is "-".
                    if (extraData == null || extraData.uvcCamera == null || extraData.uvcCamera.hw_rev == null || extraData.uvcCamera.fw_ver == null) {
                        deviceInfo = "-";
                    } else {
                        deviceInfo = String.format("%s/%s", extraData.uvcCamera.hw_rev, extraData.uvcCamera.fw_ver);
                        LOG.info("Device info: %s", deviceInfo);
                    }

                } else {
                    // The serial is zero-padded to six digits. For example, 42 becomes "000042".
                    deviceInfo = String.format("%s/%s/%06d", extraData.uvcCamera.hw_rev, extraData.uvcCamera.fw_ver, extraData.uvcCamera.serial);
                    LOG.info("Device info: %s", deviceInfo);
                }

            } catch (Throwable t) {
                LOG.error(t, "Failed to decode USB device info");
                deviceInfo = "<?err>";
            }

            // Entries are never removed, so the map only grows.
            USB_DEVICE_INFO_CACHE.put(streamHashKey, deviceInfo);
        }
    }

    // FIXME streamHashKey is part of streamHashMeta now, but that does not actually guarantee uniqueness of streamHashKey.
    // The only 100% solution is adding "state" including dash video segment and media time to make an instance non-reusable and delete on close().
    // I'm not exactly sure if doing the same for mp4 sources will be a clean solution, considering that all mp4s end up mapping to file_xxxx keys
    // which we use in log prefix... and we don't have any state to destroy and even if we make such a hack for mp4 source and make it non-reusable
    // they would end up mapping to the same file anyway and would be identical... so mp4 sources will not have any state and will not be deletable.
    // Ultimately it may be a good idea to personalize each instance and use a global unique instance number for log prefixes.
    private static String getDeviceExternalInfo(String streamHashKey) {
        // Returns null for keys never processed, including every key when the burn-in was never
        // enabled.
        return USB_DEVICE_INFO_CACHE.get(streamHashKey); // for now let's return whatever we got (may be null)
    }
}
