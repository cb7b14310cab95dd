/*
 * Sets up a TWN4 reader session, then passes every callback and reader reply to a delegate built
 * in the constructor. Settings choose one of two configurations. In legacy mode the key and start
 * mode come from the init settings and the frequency masks from explicit config fields. Otherwise
 * key and mode stay null and the masks are derived from the per-type tag mappings. The constructor
 * validates the key, sends the initial requests with the masks and starts waiting for a tag;
 * updateConfig later switches the delegate between the same two configurations.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.rfid.RfidMaskUtil;
import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.device.TWN4RfidReaderControllerDelegate;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Controls a TWN4 reader by forwarding to a {@link TWN4RfidReaderControllerDelegate}.
 */
public class TWN4RfidReaderController extends AbstractRfidReaderController {

    private static final Log LOG = Log.makeLog();
    
    private TWN4RfidReaderControllerDelegate delegate;

    public TWN4RfidReaderController(RfidLogic logic, Channel channel, ScheduledExecutorService executor) {
        super(logic, channel);
        final InitSettings initSettings = logic.getLogic().getInitSettings();
        final boolean isUsingLegacyConfig = logic.getLogic().getSettings().getRfidSettings().useLegacySettings;
        // Key and start mode are used only in legacy mode; otherwise both stay null.
        final String key = isUsingLegacyConfig ? initSettings.getRfidKey() : null;
        final RfidMode startMode = isUsingLegacyConfig ? RfidMode.forValue(initSettings.getRfidMode()) : null;
        // Only mode1 and mode2 need a key, so only they check it; an invalid key stops
        // construction with an IllegalArgumentException.
        if (startMode == RfidMode.mode1 || startMode == RfidMode.mode2) {
            throwExceptionIfKeyWrongSize(key);
        }
        final RfidMaskUtil.FrequencyMasks freqFilter //
                = isUsingLegacyConfig ? formMaskFrom(logic.getRfidConfig()) : RfidMaskUtil.deriveFromTypeConfig(logic.getRfidConfig().rfidTagTypeMappings);
        delegate = TWN4RfidReaderControllerDelegate.builder() //
                .withExecutorAs(executor) //
                .withChannelAs(channel) //
                .withDumpLevelAs(logic.getDumpLevel()) //
                .withModeAs(startMode) //
                .withKeyAs(key) //
                .runningThisOperationWhenTagDiscovered(this::tagDiscovered) //
                .withEnabledAs(true) //
                .withPerTypeConfigAs(logic.getRfidConfig().rfidTagTypeMappings) //
                .withScriptMaxRuntimeMsAs(logic.getLogic().getInitSettings().getRfidPostProcessScriptMaxRuntimeMs()) //
                .build();
        LOG.info("tag type mask low=%s high=%s", freqFilter.low(), freqFilter.high());
        // Sent once the delegate exists, before awaitTag asks it to start reading.
        delegate.sendInitialRequests(freqFilter.low(), freqFilter.high());
        awaitTag();
    }

    static RfidMaskUtil.FrequencyMasks formMaskFrom(RfidReaderConfigAdto rfidConfig) {
        return new RfidMaskUtil.FrequencyMasks(rfidConfig.lowFrequencyMask, rfidConfig.highFrequencyMask);
    }

    /**
     * A valid key is 12 hex digits, six octets, e.g. A0A1A2A3A4A5. A null or empty key, any other
     * length, or a non-hex character such as G each yield an IllegalArgumentException; the last
     * comes through the NumberFormatException caught below.
     */
    private static void throwExceptionIfKeyWrongSize(String key) throws IllegalArgumentException {
        try {
            if (StringUtil.isEmpty(key)) {
                throw new IllegalArgumentException("Key should not be empty");
            }
            if (key.length() != 12) {
                throw new IllegalArgumentException("Key must be exactly 12 chars long, is " + key.length());
            }
            // Parsed only to check the digits; 12 hex digits are 48 bits and fit in a long.
            Long.valueOf(key, 16);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("key must be 6 octets long");
        }
    }

    @Override
    public void messageReceived(String resp) {
        delegate.messageReceived(resp);
    }

    @Override
    public void success() {
        delegate.success();
    }

    @Override
    public void failure() {
        delegate.failure();
    }

    @Override
    public void awaitTag() {
        delegate.awaitTag();
    }

    @Override
    public void shortSuccess() {
        delegate.shortSuccess();
    }

    @Override
    public void deviceDisconnected() {
        // The delegate is disabled before the base class handles the disconnect.
        delegate.disable();
        super.deviceDisconnected();
    }

    @Override
    public void updateConfig(final RfidReaderConfigAdto config) {
        // Without legacy settings, mode and key are cleared, and an empty mapping falls back to
        // the default masks. With them, mode, key and masks come straight from the config. Dump
        // level and type mappings are updated in both cases.
        if (config.ignoreLegacyModeSettings) {
            delegate.setModeAndKey(null, null);
            final RfidMaskUtil.FrequencyMasks freqFilter = config.rfidTagTypeMappings.isEmpty() ?
                    RfidMaskUtil.FrequencyMasks.defaults() :
                    RfidMaskUtil.deriveFromTypeConfig(config.rfidTagTypeMappings);
            delegate.setMasks(freqFilter.low(), freqFilter.high());
        } else {
            delegate.setModeAndKey(RfidMode.forValue(config.mode), config.key);
            delegate.setMasks(config.lowFrequencyMask, config.highFrequencyMask);
        }
        delegate.setDumpLevel(config.dumpLevel);
        delegate.setNewTypeConfig(config.rfidTagTypeMappings);
    }

}
