/*
 * Drives a TWN4 RFID reader over a Netty channel. While no tag is in range it sends READ_TAG every
 * 75 ms. A found MIFARE tag is classified by its SAK byte and, where needed, its ATS, then handed
 * to a fixed-mode handler or a per-tag-type mapping that ends in the discovery consumer. Requests
 * and their response callbacks go through TWN4RequestResponseDelegate, which is fed raw reader
 * messages via messageReceived. The scanning flag, checked under the instance lock in
 * processReadResponse and awaitTag, stops a second poll loop from starting; failure and
 * shortSuccess resume polling after 5 s and 2 s.
 */
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.manager.rfid.RfidTagType;
import com.albenex.pss.manager.rfid.adto.RfidTagTypeMappingAdto;
import com.albenex.pss.manager.rfid.twn4.DesfireCardLogic;
import com.albenex.pss.manager.rfid.twn4.MifareClassicCardLogic;
import com.albenex.pss.manager.rfid.twn4.TWN4Util.Request;
import com.albenex.pss.manager.rfid.twn4.TWN4Util.Response;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.Consumer;

import static com.albenex.pss.manager.rfid.ScriptUtil.executeScriptProcess;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.BEEP_HIGH;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.BEEP_HIGH_LONG;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.BEEP_LOW;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.GET_SUPPORTED_TAG_TYPES;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.GET_TAG_TYPES;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.GET_VERSION;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.INITIALIZE_LEDS;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.LEDS_OFF;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.LED_GREEN_BLINK;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.LED_GREEN_ON;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.LED_RED_BLINK;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.READ_TAG;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Request.setTagTypes;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.Response.TAG_NOT_FOUND;
import static com.albenex.pss.manager.rfid.twn4.TWN4Util.decodeMode1Or2Tag;
import static java.util.concurrent.TimeUnit.MILLISECONDS;

public class TWN4RfidReaderControllerDelegate {

    /**
     * Upper bound in ms passed to executeScriptProcess for a post-processing script, unless the
     * builder sets another value.
     */
    public static final long DEFAULT_MAX_SCRIPT_RUNTIME_MS = 5000L;
    /**
     * Delay between READ_TAG polls while the reader reports no tag in range.
     */
    private static final long SCAN_INTERVAL_MS = 75;

    private static final Log LOG = Log.makeLog();
    private final ScheduledExecutorService executor;
    private final Consumer<String> actionWhenTagDiscovered;
    private final ModeBehaviourDelegate modeBehaviourDelegate;
    private final TWN4RequestResponseDelegate twn4Delegate;

    /**
     * Empty means no fixed mode, so found tags are routed through rfidTagTypeMappings instead of
     * handleScanForMode.
     */
    private Optional<RfidMode> mode;
    private Optional<String> key;

    /**
     * True while a READ_TAG poll is outstanding or scheduled; awaitTag reads it so it does not
     * start a parallel poll loop.
     */
    private boolean scanning;
    /**
     * Cleared before every poll and set through updateStashedTag; processReadBlockResponse passes
     * it on when a block cannot be decoded.
     */
    private String stashedTag;
    /**
     * When false, a found tag is ignored and scheduleRetry stops repolling, so the loop ends until
     * awaitTag is called.
     */
    private boolean enabled;

    /**
     * Owned by this instance because the builder hands over its own copy; setNewTypeConfig
     * replaces the contents in place.
     */
    private final List<RfidTagTypeMappingAdto> rfidTagTypeMappings;
    private final long scriptMaxRuntimeMs;

    // Use Builder instead
    private TWN4RfidReaderControllerDelegate(ScheduledExecutorService executor, Channel channel, int dumpLevel, long scriptMaxRuntimeMs, RfidMode initialMode, String key, Consumer<String> onTagDiscovered, boolean enabled, List<RfidTagTypeMappingAdto> rfidTagTypeMappings) {
        this.executor = executor;
        this.mode = Optional.ofNullable(initialMode);
        this.key = Optional.ofNullable(key);
        this.actionWhenTagDiscovered = onTagDiscovered;
        this.enabled = enabled;
        this.rfidTagTypeMappings = rfidTagTypeMappings;
        // The mode delegate receives this controller and the discovery consumer, so mode handlers
        // report tags the same way as mapped configs.
        this.modeBehaviourDelegate = new ModeBehaviourDelegate(this, actionWhenTagDiscovered);
        this.scriptMaxRuntimeMs = scriptMaxRuntimeMs;
        this.twn4Delegate = new TWN4RequestResponseDelegate(dumpLevel, channel);
    }

    /**
     * Sends, in this order, a version query (logged with the current mode), the tag-type masks, a
     * supported-types query and LED initialisation.
     */
    public void sendInitialRequests(String lowFrequencyMask, String highFrequencyMask) {
        request(GET_VERSION, response -> LOG.info("TWN4 firmware version %s, mode: %s", response.asVersion(),
                (mode.isPresent() ? mode.get().value : "UNSPECIFIED")));
        setMasks(lowFrequencyMask, highFrequencyMask);
        request(GET_SUPPORTED_TAG_TYPES, response -> LOG.info("TWN4 supported tags %s", response));
        request(INITIALIZE_LEDS);
    }

    public void setMasks(String lowFrequencyMask, String highFrequencyMask) {
        request(setTagTypes(lowFrequencyMask, highFrequencyMask),
                response -> LOG.info("TWN4 update tag type masks to %s / %s -> response %s", lowFrequencyMask, highFrequencyMask, response.raw()));
        request(GET_TAG_TYPES, response -> LOG.info("TWN4 tag type mask %s", response));
    }

    /**
     * Sends each request in order with a no-op handler, for commands whose response is not used.
     */
    public void request(Request... requests) {
        Arrays.stream(requests).sequential().forEach(
                r -> request(r, response -> {
                }));
    }

    public void request(Request request, Consumer<Response> handler) {
        twn4Delegate.request(request, handler);
    }

    public void messageReceived(String message) {
        twn4Delegate.messageReceived(message);
    }

    /**
     * Decodes the block according to the current mode, or DEFAULT_MODE if none is set; a null
     * decode result notifies nobody. If decoding throws, the stashed cleartext tag is passed on
     * instead when it is non-null.
     */
    void processReadBlockResponse(Response response) {
        try {
            var responseBlock = Optional.ofNullable(response.asBlock()).orElse("");
            var decodeMode = mode.orElse(RfidMode.DEFAULT_MODE);
            Optional.ofNullable(decodeMode1Or2Tag(decodeMode, responseBlock)).ifPresent(actionWhenTagDiscovered);
        } catch (Exception e) {
            LOG.warn("incorrect block response, defaulting to cleartext tag:\n%s", e.toString());
            Optional.ofNullable(stashedTag).ifPresent(actionWhenTagDiscovered);
        }
        scanning = false;
    }

    /**
     * Runs under the instance lock and clears scanning first. No tag means another poll in 75 ms.
     * A tag found while enabled is classified, with MIFARE sub-typed by its SAK. A tag found while
     * disabled schedules nothing.
     */
    private void processReadResponse(Response response) {
        synchronized (this) {
            scanning = false;
            // no tag in range? schedule again
            if (TAG_NOT_FOUND.equals(response)) scheduleRetry();
            else if (enabled) {
                RfidTagType tagType = RfidTagType.parseTagType(response.raw());
                if (tagType.equals(RfidTagType.mifare)) handleMifareSubtypes(response);
                else handleScannedRfidTag(response, tagType);
            }
        }
    }

    private void handleMifareSubtypes(Response response) {
        handleMifareSubtypes(response, new DesfireCardLogic(this::request, this::failure));
    }

    /**
     * Takes the Desfire logic as a parameter so it can be supplied; the SAK arrives asynchronously
     * and classification continues in handleMifareSakResponse.
     */
    void handleMifareSubtypes(Response response, DesfireCardLogic desFireLogic) {
        desFireLogic.getSak(sakResponse -> handleMifareSakResponse(response, desFireLogic, sakResponse));
    }

    void handleMifareSakResponse(Response response, DesfireCardLogic desFireLogic, String sakResponse) {
        // Only the last two hex characters are the SAK byte. A shorter response gives "", every
        // isBitSet is then false, and the tag is treated as Ultralight.
        var sakByte = sakResponse.length() >= 2 ? sakResponse.substring(sakResponse.length() - 2) : "";
        // The order matters. For example, SAK 0x18 has bit 4 (0x08) set and goes to the classic
        // branch, although bit 5 (0x10) is also set. SAK 0x20 fails the first three checks and
        // ends in the Desfire ATS check.
        if (isProbablyMifareClassic(sakByte)) handleMifareClassicBranch(response, desFireLogic, sakByte);
        else if (isMifarePlus(sakByte)) handleScannedRfidTag(response, RfidTagType.mifarePlus);
        else if (isMifareUltralight(sakByte)) handleScannedRfidTag(response, RfidTagType.mifareUltralight);
        else if (isPotentialDesfireSak(sakResponse))
            desFireLogic.getAts(
                    succeeded -> handleScannedRfidTag(response,
                            hasDesfireAtsSuffix(succeeded) ? RfidTagType.desFire : RfidTagType.mifare),
                    failed -> handleScannedRfidTag(response, RfidTagType.mifare));
        else handleScannedRfidTag(response, RfidTagType.mifare);
    }

    /**
     * Examples: 0x09 has bit 1 set and bit 5 clear, so it is mini and maps to plain mifare. 0x19
     * has bits 1 and 5 set, so it is classic. 0x08 has neither bit 1 nor bit 6 set, so the ATS
     * decides: "0000" or a failed ATS gives classic, anything else gives Plus.
     */
    void handleMifareClassicBranch(Response response, DesfireCardLogic desFireLogic, String sakByte) {
        if (isMifareMini(sakByte)) handleScannedRfidTag(response, RfidTagType.mifare);
        else if (isBitSet(sakByte, 1))
            handleScannedRfidTag(response, RfidTagType.mifareClassic);
        else if (isBitSet(sakByte, 6))
            handleScannedRfidTag(response, RfidTagType.mifareClassic);
        else desFireLogic.getAts(succeeded ->
                handleScannedRfidTag(response, "0000".equals(succeeded) ? RfidTagType.mifareClassic : RfidTagType.mifarePlus),
                failed -> handleScannedRfidTag(response, RfidTagType.mifareClassic));
    }

    /**
     * bitIndex is 1-based: bit 1 is 0x01, bit 4 is 0x08, bit 6 is 0x20. Only the last two
     * characters are parsed, so "0A08" tests 0x08. Non-hex input is logged and yields false.
     */
    boolean isBitSet(String byteHex, int bitIndex) {
        if (StringUtil.isEmpty(byteHex) || byteHex.length() < 2) return false;
        try {
            int byteValue = Integer.parseInt(byteHex.substring(byteHex.length() - 2), 16);
            return (byteValue & (1 << (bitIndex - 1))) != 0;
        } catch (Exception e) {
            LOG.error("failed to parse byte for bit check", e);
            return false;
        }
    }

    boolean isProbablyMifareClassic(String sakByte) {
        return isBitSet(sakByte, 4);
    }

    boolean isMifareMini(String sakByte) {
        // For example, 0x09 is mini (bit 1 set, bit 5 clear), while 0x19 is not.
        return !isBitSet(sakByte, 5) && isBitSet(sakByte, 1);
    }

    boolean isMifarePlus(String sakByte) {
        return isBitSet(sakByte, 5);
    }

    boolean isMifareUltralight(String sakByte) {
        // True only when bits 1, 4, 5 and 6 are all clear, for example SAK 0x00.
        return !isBitSet(sakByte, 4) && !isBitSet(sakByte, 5) && !isBitSet(sakByte, 1) && !isBitSet(sakByte, 6);
    }

    /**
     * Checks the full SAK response, which matches SAK byte 0x20.
     */
    boolean isPotentialDesfireSak(String raw) {
        // could be Desfire Light, Desfire EV1 or Desfire EV2 or Desfire EV3 (or maybe Plus)
        return raw.endsWith("20");
    }

    boolean hasDesfireAtsSuffix(String raw) {
        // Looks only at the first four characters, so "0601" matches and a response shorter than
        // four characters never does.
        String nibble = raw.length() >= 4 ? raw.substring(0, 4) : "";
        return nibble.endsWith("01") || nibble.endsWith("08") || nibble.endsWith("18");
        // 01 -> Desfire EV1
        // 08 -> Desfire EV0
        // 18 -> Desfire Light
    }

    /**
     * With a fixed mode the tag type only appears in the log; without one it selects the mapping.
     */
    void handleScannedRfidTag(Response response, RfidTagType tagType) {
        LOG.info("detected tag type %s (tag = %s)", tagType, response.asTag());
        this.mode.ifPresentOrElse(
                rfidMode -> handleScanForMode(rfidMode, response),
                () -> handleScanBasedOnMappedConfig(response, tagType));
    }

    /**
     * With no mappings the default mode is used. Otherwise the first mapping for this exact type
     * wins, then the first mapping for unknown acts as a catch-all. If neither exists, failure
     * signals an error and polling resumes after 5 s.
     */
    void handleScanBasedOnMappedConfig(Response response, RfidTagType tagType) {
        if (rfidTagTypeMappings.isEmpty()) {
            handleScanForMode(RfidMode.DEFAULT_MODE, response);
            return;
        }
        rfidTagTypeMappings.stream()
                .filter(m -> tagType.equals(m.rfidTagType))
                .findFirst().ifPresentOrElse(
                        typeSpecificConfig -> handleScanForModeWithConfig(typeSpecificConfig, response),
                        () -> rfidTagTypeMappings.stream()
                                .filter(m -> RfidTagType.unknown.equals(m.rfidTagType))
                                .findFirst().ifPresentOrElse(
                                        defaultConfig -> handleScanForModeWithConfig(defaultConfig, response),
                                        () -> {
                                            LOG.warn("Unconfigured card type : %s", tagType);
                                            failure();
                                        }
                                )
                );
    }

    /**
     * A non-empty post-processing script receives the handler's output, runs bounded by
     * scriptMaxRuntimeMs, and its result goes to the discovery consumer; without a script the
     * output goes there directly. Standard mode uses the tag id from the READ_TAG response, while
     * key modes read the card with fresh card logic and the configured key.
     */
    void handleScanForModeWithConfig(RfidTagTypeMappingAdto rfidTagTypeMappingAdto, Response response) {
        Consumer<String> postProcessExecuteScript = data ->
                actionWhenTagDiscovered.accept(executeScriptProcess(rfidTagTypeMappingAdto.postProcessingScript, data, scriptMaxRuntimeMs));
        Consumer<String> postProcessAction = (StringUtil.isNotEmpty(rfidTagTypeMappingAdto.postProcessingScript)) ? postProcessExecuteScript : actionWhenTagDiscovered;
        switch (rfidTagTypeMappingAdto.rfidTagMode) {
            case standard -> modeBehaviourDelegate.handleStandard(response.asTag(), postProcessAction);
            case mifareClassicKey ->
                    modeBehaviourDelegate.handleMifareClassicKey(new MifareClassicCardLogic(this::request, this::failure), rfidTagTypeMappingAdto.rfidMifareClassicKey, postProcessAction);
            case desFireKey ->
                    modeBehaviourDelegate.handleDesFireKey(new DesfireCardLogic(this::request, this::failure), rfidTagTypeMappingAdto.rfidDesFireKey, postProcessAction);
            case desFireKeyFallback ->
                    modeBehaviourDelegate.handleDesFireKeyFallback(new DesfireCardLogic(this::request, this::failure), rfidTagTypeMappingAdto.rfidDesFireKey, postProcessAction);
        }
    }

    void handleScanForMode(RfidMode rfidMode, Response response) {
        switch (rfidMode) {
            case mode0 -> modeBehaviourDelegate.handleMode0(response);
            // mode1 and mode2 share one handler.
            case mode1, mode2 -> modeBehaviourDelegate.handleMode1Or2(response, true);
            case mode3 -> modeBehaviourDelegate.handleMode3(response);
            case mode4 -> modeBehaviourDelegate.handleMode4(response);
            case mode5 -> modeBehaviourDelegate.handleMode5(response);
            // mode6 and mode7 ignore the READ_TAG response and read the card through Desfire
            // requests instead.
            case mode6 -> modeBehaviourDelegate.handleMode6(new DesfireCardLogic(this::request, this::failure));
            case mode7 -> modeBehaviourDelegate.handleMode7(new DesfireCardLogic(this::request, this::failure));
        }
    }

    /**
     * Sets scanning before the 75 ms wait, so awaitTag cannot start a parallel loop during the
     * gap.
     */
    private void scheduleRetry() {
        if (enabled) {
            scanning = true;
            executor.schedule(this::scanForTags, SCAN_INTERVAL_MS, MILLISECONDS);
        }
    }

    private void scanForTags() {
        // Cleared so a block-decode fallback cannot pass on a tag stashed from an earlier card.
        stashedTag = "";
        request(READ_TAG, this::processReadResponse);
    }

    /**
     * After the long beep, polling resumes through awaitTag 2 s later.
     */
    public void shortSuccess() {
        request(BEEP_HIGH_LONG);
        executor.schedule(this::awaitTag, 2000, MILLISECONDS);
    }

    public void success() {
        request(LED_GREEN_BLINK, BEEP_LOW, BEEP_HIGH);
    }

    /**
     * Red blink and three low beeps, then awaitTag after 5 s, which only starts polling if no poll
     * is pending.
     */
    public void failure() {
        request(LEDS_OFF, LED_RED_BLINK, BEEP_LOW, BEEP_LOW, BEEP_LOW);
        executor.schedule(this::awaitTag, 5000, MILLISECONDS);
    }

    /**
     * Sets the LEDs to steady green on every call. A poll starts only when none is pending, and
     * that check shares the lock with processReadResponse.
     */
    public void awaitTag() {
        request(LEDS_OFF, LED_GREEN_ON);
        synchronized (this) {
            if (!scanning) {
                scanning = true;
                scanForTags();
            }
        }
    }

    /**
     * Marks a poll as pending without sending READ_TAG, which makes awaitTag skip starting one.
     */
    public void setAsScanning() {
        this.scanning = true;
    }

    public void updateStashedTag(String stashedTag) {
        this.stashedTag = stashedTag;
    }

    /**
     * Does not start polling by itself; awaitTag does that.
     */
    public void enable() {
        this.enabled = true;
    }

    public void disable() {
        this.enabled = false;
    }

    public RfidMode getMode() {
        return mode.orElse(null);
    }

    public String getKey() {
        return key.orElse(null);
    }

    /**
     * A null mode switches tag handling to the per-type mappings.
     */
    public void setModeAndKey(RfidMode newMode, String newKey) {
        this.mode = Optional.ofNullable(newMode);
        this.key = Optional.ofNullable(newKey);
    }

    public void setDumpLevel(int newLevel) {
        twn4Delegate.setDumpLevel(newLevel);
    }

    /**
     * Fields left unset stay null or zero: enabled defaults to false, and the mappings default to
     * an empty list, which means default-mode handling.
     */
    public static class Builder {
        private ScheduledExecutorService executor;
        private Channel channel;
        private int dumpLevel;
        private RfidMode mode;
        private String key;
        private Consumer<String> onTagDiscovered;
        private boolean enabled;
        private long scriptMaxRuntimeMs = DEFAULT_MAX_SCRIPT_RUNTIME_MS;
        private List<RfidTagTypeMappingAdto> configMapper = new ArrayList<>();

        public Builder withExecutorAs(ScheduledExecutorService executor) {
            this.executor = executor;
            return this;
        }

        public Builder withChannelAs(Channel channel) {
            this.channel = channel;
            return this;
        }

        public Builder withDumpLevelAs(int dumpLevel) {
            this.dumpLevel = dumpLevel;
            return this;
        }

        public Builder withModeAs(RfidMode mode) {
            this.mode = mode;
            return this;
        }

        public Builder withKeyAs(String key) {
            this.key = key;
            return this;
        }

        public Builder runningThisOperationWhenTagDiscovered(Consumer<String> onTagDiscovered) {
            this.onTagDiscovered = onTagDiscovered;
            return this;
        }

        public Builder withEnabledAs(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Copies the list, so the controller owns a mutable list that the caller's list does not
         * share.
         */
        public Builder withPerTypeConfigAs(List<RfidTagTypeMappingAdto> configMapper) {
            this.configMapper = new ArrayList<>();
            this.configMapper.addAll(configMapper);
            return this;
        }

        public Builder withScriptMaxRuntimeMsAs(long runtime) {
            this.scriptMaxRuntimeMs = runtime;
            return this;
        }

        public TWN4RfidReaderControllerDelegate build() {
            return new TWN4RfidReaderControllerDelegate(executor, channel, dumpLevel, scriptMaxRuntimeMs, mode, key, onTagDiscovered, enabled, configMapper);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Clears and refills the existing list rather than replacing the final field.
     */
    public void setNewTypeConfig(List<RfidTagTypeMappingAdto> rfidTagTypeMappings) {
        this.rfidTagTypeMappings.clear();
        this.rfidTagTypeMappings.addAll(rfidTagTypeMappings);
    }
}
