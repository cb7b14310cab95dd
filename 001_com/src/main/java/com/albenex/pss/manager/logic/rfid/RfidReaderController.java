/*
 * Base for an RFID reader on a Netty channel that feeds scanned tags into touch assignment. The
 * constructor registers the reader with RfidLogic, and each tagDiscovered call starts a fresh
 * ScanEvent, makes it current and hands it to the logic as the initiator. The logic reports back
 * through that event's notify methods. These drive the subclass's success, failure, awaitTag and
 * shortSuccess signals and clear the current event once the exchange is over. deviceDisconnected
 * drops the current event and unregisters the reader.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.TouchAssignInitiator;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

import java.time.Instant;
import java.util.Locale;

public abstract class RfidReaderController {

    private static final Log LOG = Log.makeLog();

    /**  Lock out after failure */
    protected static final long FAILURE_LOCK_OUT_MS = 5000L;

    /**  Short lock out after success (instead of Failure-length) */
    protected static final long SHORT_SUCCESS_LOCK_OUT_MS = 2000L;

    public static final long ASSIGN_COLLECT_TIMEOUT_DELAY_MS = 15000L;

    private RfidLogic logic;
    protected Channel channel;
    /**
     * The only scan event whose notifications are acted on; it is replaced by each new tag and
     * cleared when an event finishes or the reader disconnects.
     */
    private ScanEvent currentEvent;
    public static final String DEFAULT_MASK = "FFFFFFFF";

    /**
     * Touch-assign initiator for one tag scan on this reader, reported as local, named USB and in
     * scope for every device; its start time is taken when it is created.
     */
    class ScanEvent implements TouchAssignInitiator {
        RfidReaderController controller;
        Instant start = DateUtil.getInstant();

        public ScanEvent(RfidReaderController controller) {
            this.controller = controller;
        }

        @Override
        public String getName() {
            return "USB";
        }
        
        @Override
        public Instant getStartTime() {
            return start;
        }
        
        @Override
        public boolean isDeviceInScope(DeviceController device) {
            return true;
        }
        
        @Override
        public long getCollectBadgeTimeoutMs() {
            return ASSIGN_COLLECT_TIMEOUT_DELAY_MS;
        }

        @Override
        public boolean isLocal() {
            return true;
        }
        
        @Override
        public void notifyAssignSuccessful() {
            // Stale events, replaced by a later scan or already finished, are ignored. This notice
            // does not finish the event, so the removal, return or success notice that follows can
            // still reach it.
            if(currentEvent == this) {
                LOG.info("Touch assign success");
                controller.success();
            }
        }

        @Override
        public void notifyFailed() {
            if(currentEvent == this) {
                LOG.info("Touch assign failure");
                controller.failure();
                eventFinished();
            }
        }

        @Override
        public void notifyBadgeRemoved(DeviceController device) {
            if(currentEvent == this) {
                LOG.info("Device removed");
                controller.awaitTag();
                eventFinished();
            }
        }

        @Override
        public void notifyBadgeReturned(DeviceController device) {
            if(currentEvent == this) {
                LOG.info("Device automatically returned");
                controller.awaitTag();
                eventFinished();
            }
        }
        
        @Override
        public void notifySuccess() {
            if(currentEvent == this) {
                LOG.info("Notify success");
                controller.shortSuccess();
                eventFinished();
            }
        }

        void eventFinished(){
            // Writes the outer reader's field, which turns every later notification from this
            // event into a no-op.
            currentEvent = null;
        }
    }

    /**
     * @param logic
     * @param channel : Expected to open right now.
     */
    public RfidReaderController(RfidLogic logic, Channel channel){
        this.logic = logic;
        this.channel = channel;
        logic.addRfidReaderController(this);
    }

    public void shutdown(){
        channel.close();
    }

    protected void tagDiscovered(String id){
        currentEvent = new ScanEvent(this);
        // The source name passed is the same USB label the event reports.
        logic.processScanEvent(id, currentEvent, "USB", null);
    }

    protected void deviceDisconnected() {
        currentEvent = null;
        logic.removeRfidReaderController(this);
    }

    public abstract void messageReceived(String message);
    
    /** Indicate a successful tag assignment. Note that this doesn't necessarily correspond to a high-level success */
    public abstract void success();

    /** Indicate a failed tag assignment. Note that this doesn't necessarily correspond to a high-level failure */
    public abstract void failure();

    /** The scan/assign event has finished so the reader can indicate it's ready to scan to the user. */
    public abstract void awaitTag();

    /** The scan/assign event has finished successful so the reader can indicate it's ready to scan to the user. */
    public abstract void shortSuccess();

    /**
     * Normalises a configured tag type mask to eight hex digits before byte order reversal.
     * Example: " 0x1a2b " is trimmed, upper-cased to "0X1A2B", stripped to "1A2B", parsed and
     * padded to "00001A2B", then passed to StringUtil.byteOrderReverse. Blank input, more than
     * eight digits after the prefix, or non-hex text gives DEFAULT_MASK instead.
     */
    public static String sanitizeTagTypeMask(String mask){
        mask = StringUtil.trimToEmpty(mask);
        if (StringUtil.isEmpty(mask)){
            return DEFAULT_MASK;
        }

        mask = mask.toUpperCase(Locale.ROOT);

        if(mask.startsWith("0X")){
            mask = mask.replaceFirst("0X", "");
        }

        if(mask.length() > 8){
            return DEFAULT_MASK;
        }

        try {
            return StringUtil.byteOrderReverse(String.format("%08X", Long.parseLong(mask, 16)));
        } catch (NumberFormatException e) {
            LOG.error(e, "invalid rfid mask %s", mask);
            return DEFAULT_MASK;
        }
    }

}
