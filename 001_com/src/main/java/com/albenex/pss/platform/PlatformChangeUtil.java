package com.albenex.pss.platform;

import com.albenex.pss.platform.changes.UnrecognisedPlatformChange;
import com.albenex.pss.util.ContextLogger;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SimpleContextLogger;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.time.temporal.TemporalAmount;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jose4j.jwk.PublicJsonWebKey;

/**
 * Utils for manipulating platform change requests.
 */
public class PlatformChangeUtil {

    private static final Log LOG = Log.makeLog();

    /**
     * Shared builder; each call creates a fresh Gson from it, so registered adapters apply to
     * every serialization here.
     */
    private static final GsonBuilder gsonBuilder = createGsonBuilder();

    /**
     * Adds the change-type adapter factory on top of the JWS settings so polymorphic changes
     * round-trip through JSON.
     */
    static GsonBuilder createGsonBuilder() {
        GsonBuilder g = JwsUtil.createGsonBuilder(false);
        g.registerTypeAdapterFactory(PlatformChangeType.createTypeAdaptorFactory());
        return g;
    }

    /**
     * Sign a request.
     * <p>
     * All requested changes are checked for signing capabilities of the given keys.
     *
     * @param req            request object
     * @param privateKeys    set of keys with private keys with which to sign
     * @return serialized signature envelope
     */
    public static PlatformChangeRequestEnvelope sign(PlatformChangeRequest req, List<PlatformKey> privateKeys) {

        // Asserts only run with -ea; without them an empty key list or empty change list is caught
        // later by checkChanges or JwsUtil, if at all.
        assert(!privateKeys.isEmpty());
        assert(!privateKeys.stream().anyMatch(k -> k == null));
        assert(!req.changes.isEmpty());

        // Capability check runs before serialization so a request the keys may not authorise is
        // never signed; failure throws Error rather than returning null.
        checkChangesForSigning(req, privateKeys);

        String payload = gsonBuilder.create().toJson(req);

        List<PublicJsonWebKey> jwks = privateKeys.stream().map(key -> key.getPrivateKey()).collect(Collectors.toList());

        // Only an absolute timestamp is shown here; any expiryDuration must already have been
        // turned into a timestamp (see signUnsigned).
        String expiryDesc = req.expiryTimestamp != null ? req.expiryTimestamp.toString() : "never";

        // Header fields are copied from the request for display; the signature count equals the
        // number of keys used.
        PlatformChangeRequestEnvelope serialization = new PlatformChangeRequestEnvelope(req.desc, req.issuer, req.issuedTimestamp.toString(), expiryDesc, req.targetDeviceSerialNumber, privateKeys.size());
        JwsUtil.sign(payload, jwks, serialization);
        return serialization;
    }

    /**
     * Prepare the given request for signing later.
     *
     * @param req            request object
     * @return serialized unsigned payload
     */
    public static PlatformChangeRequestEnvelope serializeUnsigned(PlatformChangeRequest req) {

        assert(!req.changes.isEmpty());

        // Payload is serialized before any expiry is fixed, so a duration-based expiry stays
        // relative until signUnsigned resolves it.
        String payload = gsonBuilder.create().toJson(req);

        String expiryDesc;
        if (req.expiryTimestamp != null) {
            expiryDesc = req.expiryTimestamp.toString();
        } else if (req.expiryDuration != null) {
            expiryDesc = req.expiryDuration.toString()+" after signing";
        } else {
            expiryDesc = "never";
        }

        // Signature count is 1 as a placeholder; sign rebuilds the envelope with the real key
        // count.
        PlatformChangeRequestEnvelope serialization = new PlatformChangeRequestEnvelope(req.desc, req.issuer, req.issuedTimestamp.toString(), expiryDesc, req.targetDeviceSerialNumber, 1);
        serialization.unsignedPayload = JwsUtil.encodePayload(payload);
        return serialization;
    }

    /**
     * Sign an unsigned envelope.
     *
     * @param serialization  previously serialized unsigned payload
     * @param expireAfter    duration to add to signing time to calculate expiry timestamp or null
     * @param privateKeys    set of keys with private keys with which to sign
     * @return serialized signature envelope
     */
    public static PlatformChangeRequestEnvelope signUnsigned(PlatformChangeRequestEnvelope serialization, TemporalAmount expireAfter, List<PlatformKey> privateKeys) {

        assert(serialization.unsignedPayload != null);

        PlatformChangeRequest req;
        try {
            String reqJson = JwsUtil.decodePayload(serialization.unsignedPayload);
            req = gsonBuilder.create().fromJson(reqJson, PlatformChangeRequest.class);
            // Expiry is fixed here, at signing time, e.g. a duration of 7 days signed at noon
            // expires at noon seven days later.
            req.setExpiryAtSigningTime(expireAfter);
        } catch (JsonSyntaxException e) {
            // Only JSON syntax errors return null; other failures from decoding propagate.
            LOG.error("Failed to deserialize unsigned payload of change request: %s", serialization.unsignedPayload);
            return null;
        }

        return sign(req, privateKeys);
    }

    /**
     * Signs raw JSON without capability checks and with no issuer, timestamps or target, so
     * callers must vouch for the content.
     */
    static PlatformChangeRequestEnvelope sign(String reqJson, String reqDesc, List<PlatformKey> privateKeys) {
        assert(!privateKeys.isEmpty());
        List<PublicJsonWebKey> jwks = privateKeys.stream().map(key -> key.getPrivateKey()).collect(Collectors.toList());
        PlatformChangeRequestEnvelope serialization = new PlatformChangeRequestEnvelope(reqDesc, null, null, null, null, privateKeys.size());
        JwsUtil.sign(reqJson, jwks, serialization);
        return serialization;
    }

    private static void checkChangesForSigning(PlatformChangeRequest req, List<PlatformKey> keys) {
        try (SimpleContextLogger logger = new SimpleContextLogger(LOG)) {
            if (!checkChanges(req, keys, true, logger)) {
                throw new Error("Signing keys missing caps");
            }
        }
    }

    private static boolean checkChangesForVerification(PlatformChangeRequest req, List<PlatformKey> keys, ContextLogger logger) {
        return checkChanges(req, keys, false, logger);
    }

    /**
     * When signing, problems are programmer errors and throw; when verifying, they are logged and
     * reported as false so every problem is listed.
     */
    private static boolean checkChanges(PlatformChangeRequest req, List<PlatformKey> keys, boolean signing, ContextLogger logger) {

        if (req.changes == null || req.changes.isEmpty()) {
            if (signing) {
                throw new Error("Cannot sign request with no changes");
            } else {
                logger.error("No changes in request");
                return false;
            }
        }

        // Single-element array lets the lambdas set the result, since captured locals must be
        // effectively final.
        boolean[] okay = new boolean[]{true};

        // Capabilities are pooled across all keys: one key with the capability is enough for every
        // change needing it.
        Set<PlatformCapability> keyCaps = keys.stream().flatMap(key -> key.capabilities.stream()).collect(Collectors.toSet());
        req.changes.stream()
                .flatMap(change -> {
                    if (change instanceof UnrecognisedPlatformChange) {
                        if (signing) {
                            throw new Error("Cannot sign unrecognised change");
                        }
                        UnrecognisedPlatformChange unrecognised = (UnrecognisedPlatformChange)change;
                        // Unrecognised changes add no capability demand; they pass only if
                        // explicitly marked skippable, and null counts as not skippable.
                        if (!Boolean.TRUE.equals(unrecognised.okayToSkipIfUnrecognised)) {
                            logger.error("Cannot skip unrecognised change: %s", change.desc);
                            okay[0] = false;
                        }
                        return Stream.empty();
                    } else {
                        return change.getRequiredCapabilities().stream();
                    }
                })
                .collect(Collectors.toSet())
                .forEach(cap -> {
                    if (!keyCaps.contains(cap)) {
                        logger.error("Changes need to be signed with a key with capability %s", cap);
                        okay[0] = false;
                    }
                });

        return okay[0];
    }

    /**
     * Verify a request.
     *
     * @param serialization  a serialization of the signed request
     * @param publicKeys     set of keys with public keys to be used to verify
     * @param deviceSerialNumber expected target device serial number
     * @param logger         logger
     * @return a verified request or null on failure
     */
    public static PlatformChangeRequest verify(PlatformChangeRequestEnvelope serialization,
                                               PlatformKeyStore publicKeys,
                                               String deviceSerialNumber,
                                               ContextLogger logger) {

        // Unsigned envelopes are rejected before any signature work.
        if (serialization.isUnsigned()) {
            logger.error("Change request is unsigned");
            return null;
        }

        // Only the keys that actually verified the signature are used for the capability check
        // below.
        JwsUtil.KeyVerificationResult<PlatformKey> verification = JwsUtil.verify(serialization, publicKeys, logger);
        if (verification.payload == null) {
            return null;
        }

        PlatformChangeRequest req;
        try {
            req = gsonBuilder.create().fromJson(verification.payload, PlatformChangeRequest.class);
        } catch (JsonSyntaxException e) {
            logger.error("Failed to deserialize verified payload of change request: %s", verification.payload);
            return null;
        }

        // A null target means the request applies to any device; otherwise the serial must match
        // exactly.
        if (req.targetDeviceSerialNumber != null && !req.targetDeviceSerialNumber.equals(deviceSerialNumber)) {
            logger.error("Request is for %s, not %s", req.targetDeviceSerialNumber, deviceSerialNumber == null ? "<unknown>" : deviceSerialNumber);
            return null;
        }

        // Expiry is strict: a request is still valid at the exact expiry instant.
        if (req.expiryTimestamp != null && req.expiryTimestamp.isBefore(DateUtil.getInstant())) {
            logger.error("Request expired at %s", req.expiryTimestamp);
            return null;
        }

        if (! checkChangesForVerification(req, verification.verificationKeys, logger)) {
            return null;
        }

        return req;
    }

    /**
     * Request signature file extension.
     */
    public static final String CHANGE_REQUEST_EXTENSION = ".plcr";

    public static final String CHANGE_REQUEST_UNSIGNED_QUALIFIER = "-unsigned";

    /**
     * Write a change request to a file.
     *
     * @param serialization serialized change request with signature
     * @param dir           directory in which to store file or null for current working directory
     * @return a File object for the written file
     * @throws IOException
     */
    public static File write(PlatformChangeRequestEnvelope serialization,
                             File dir) throws IOException {

        if (dir == null) {
            dir = new File(".");
        }

        // File name is the sanitized description, then optional device serial, then "-unsigned"
        // for unsigned envelopes, then ".plcr".
        StringBuilder name = new StringBuilder(FileUtil.sanitizeFilename(serialization.desc));
        if (serialization.targetDeviceSerialNumber != null) {
            name.append("-");
            name.append(serialization.targetDeviceSerialNumber);
        }
        if (serialization.isUnsigned()) {
            name.append(CHANGE_REQUEST_UNSIGNED_QUALIFIER);
        }
        name.append(CHANGE_REQUEST_EXTENSION);

        File file = new File(dir, name.toString());
        try (Writer writer = IoUtil.utf8Writer(file)) {
            write(serialization, writer);
        }
        return file;
    }

    /**
     * Write a change request to a Writer.
     *
     * @param serialization serialized change request with signature
     * @param writer        Writer to use
     */
    public static void write(PlatformChangeRequestEnvelope serialization,
                             Writer writer) {
        // The JsonWriter is not closed here; the caller owns and closes the Writer.
        JsonWriter jsonWriter = new JsonWriter(writer);
        gsonBuilder.create().toJson(serialization, PlatformChangeRequestEnvelope.class, jsonWriter);
    }

    /**
     * Read a change request from a file.
     *
     * @param file           file from which to read
     * @throws IOException
     */
    public static PlatformChangeRequestEnvelope read(File file) throws IOException {
        try (Reader reader = IoUtil.utf8Reader(file)) {
            return read(reader);
        }
    }

    /**
     * Read a change request from an InputStream.
     *
     * @param is             stream to read
     * @throws IOException
     */
    public static PlatformChangeRequestEnvelope read(InputStream is) throws IOException {
        try (Reader reader = new InputStreamReader(is, StringUtil.UTF8)) {
            return read(reader);
        }
    }

    /**
     * Read a change request from a Reader.
     *
     * @param reader         reader to use
     * @throws IOException
     */
    public static PlatformChangeRequestEnvelope read(Reader reader) throws IOException {
        try (JsonReader jsonReader = new JsonReader(reader)) {
            return gsonBuilder.create().fromJson(jsonReader, PlatformChangeRequestEnvelope.class);
        }
    }
}
