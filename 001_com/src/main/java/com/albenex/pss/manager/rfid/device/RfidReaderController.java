/*
 * Declares the reader controller contract: lifecycle, callbacks from the reader, feedback signals
 * back to it and the current scan event. It also holds static helpers that check a reader config
 * and normalise a tag type mask. Mask sanitising is shared by two entry points that differ only in
 * whether the resulting hex is byte-order reversed.
 */
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.ScanEvent;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.Locale;

import static java.util.concurrent.TimeUnit.SECONDS;

public interface RfidReaderController<T extends Controller> {

    /**
     * Timing values in milliseconds: 15000, 5000 and 2000.
     */
    long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = SECONDS.toMillis(15);
    long FAILURE_LOCK_OUT_MS = SECONDS.toMillis(5);
    long SHORT_SUCCESS_LOCK_OUT_MS = SECONDS.toMillis(2);
    /**
     * Eight hex digits with all bits set; returned whenever the mask input is empty, too long or
     * not hex.
     */
    String DEFAULT_MASK = "FFFFFFFF";

    Log LOG = Log.makeLog();

    //LIFECYCLE
    void shutdown();

    //reader -> us
    void tagDiscovered(String tag);

    void deviceDisconnected();

    void messageReceived(String message);

    //us -> reader
    void success();

    void failure();

    void awaitTag();

    void shortSuccess();

    ScanEvent<RfidReaderController<T>, T> getCurrentEvent();

    void setCurrentEvent(ScanEvent<RfidReaderController<T>, T> scanEvent);


    /**
     * Only checks configs that have no tag type mappings and are in mode 1 or 2. There the key
     * must be 12 hex characters, for example A0A1A2A3A4A5, and a null or empty key returns false.
     * Every other config returns true.
     */
    static boolean validateConfig(RfidReaderConfigAdto config) {
        if (config.rfidTagTypeMappings == null || config.rfidTagTypeMappings.isEmpty()) {
            String key = (config.key == null) ? "" : config.key.toUpperCase();
            if (config.mode == RfidMode.mode1.value || config.mode == RfidMode.mode2.value) {
                try {
                    if (StringUtil.isEmpty(key) || key.length() != 12) {
                        throw new Exception();
                    }
                    Long.valueOf(key, 16);
                } catch (Exception e) {
                    return false;
                }
            }
        }
        return true;
    }

    static String sanitizeTagTypeMaskForVmex(String maskIn) {
        return sanitizeTagTypeMask(maskIn, false);
    }

    static String sanitizeTagTypeMaskForDc(String maskIn) {
        return sanitizeTagTypeMask(maskIn, true);
    }

    /**
     * Trims, upper-cases and strips a leading 0X, then zero-pads to eight hex digits, so 0x1f
     * becomes 0000001F. An input of just 0x parses as empty and falls back to the default.
     */
    private static String sanitizeTagTypeMask(String maskIn, boolean forDc) {
        String mask = StringUtil.trimToEmpty(maskIn);
        if (StringUtil.isEmpty(mask)) {
            return DEFAULT_MASK;
        }
        mask = mask.toUpperCase(Locale.ROOT);
        if (mask.startsWith("0X")) {
            mask = mask.replaceFirst("0X", "");
        }
        if (mask.length() > 8) {
            return DEFAULT_MASK;
        }
        try {
            mask = String.format("%08X", Long.parseLong(mask, 16));
            return forDc ? mask : StringUtil.byteOrderReverse(mask);
        } catch (NumberFormatException e) {
            LOG.error(e, "invalid rfid mask %s", mask);
            return DEFAULT_MASK;
        }
    }
}
