/*
 * Turns one chosen KMS operation into a KMIP JSON request message, plus the comma-joined names of
 * its batch items. A static factory fixes the operation and, for key lifecycle operations, the key
 * id; withCredentials, withCryptoConfiguration, withKey and forData then fill in the rest before
 * build is called. build makes the batch items first, so that the header can count them, then puts
 * the header and items into one RequestMessage structure. Every node is a tag/type/value object,
 * and a structure's value is a JSON array of child nodes.
 */
package com.albenex.pss.manager.logic.encryption.service.request;

import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.bouncycastle.util.encoders.Hex;

/**
 * Builds the requests of the downstream KMS in the KMIP JSON encoding: a request message with a
 * header (protocol version, user name and password, batch count) and one batch item for each
 * operation. Each item is a structure of tagged values ({"tag", "type", "value"}).
 */
public class CryptoRequestBuilder {
    private static final Gson GSON = new Gson();

    /** Cryptographic Usage Mask bits: Encrypt and Decrypt. */
    private static final int USAGE_ENCRYPT_DECRYPT = 0x04 | 0x08;

    /**
     * Filled only by batchItem while build runs, in batch order; RevokeAndDestroy, for example,
     * yields Revoke then Destroy, returned as "Revoke,Destroy".
     */
    private final List<String> operations = new ArrayList<>();
    private final String operation;
    private final Date now;
    private final String keyId;
    /**
     * Not final because withCryptoConfiguration may replace it; the Encrypt and Decrypt factories
     * pass null, so cryptoPayload needs it set before build.
     */
    private CryptoConfig config;
    private KmsUsernamePasswordCredentials credentials;
    /**
     * Key used by Encrypt and Decrypt, set by withKey; keyId is used only by the key lifecycle
     * operations.
     */
    private String dataKeyId;
    /**
     * Sent hex-encoded in the Data item of an Encrypt or Decrypt request.
     */
    private byte[] data;

    private CryptoRequestBuilder(String operation, CryptoConfig config, Date now, String keyId) {
        this.operation = operation;
        this.config = config;
        this.now = now;
        this.keyId = keyId;
    }

    /** A new symmetric key, named after its creation time; it starts inactive. */
    public static CryptoRequestBuilder newSymmetricKeyRequest(CryptoConfig config, Date now) {
        // No key id yet: the KMS assigns one, and now only names the key.
        return new CryptoRequestBuilder("Create", config, now, null);
    }

    public static CryptoRequestBuilder newActivate(String keyId) {
        return new CryptoRequestBuilder("Activate", null, null, keyId);
    }

    public static CryptoRequestBuilder newRevoke(String keyId) {
        return new CryptoRequestBuilder("Revoke", null, null, keyId);
    }

    /** Revokes, then destroys the key, in one request of two batch items. */
    public static CryptoRequestBuilder newRevokeAndDestroy(String keyId) {
        // A builder-only operation name; build turns it into two real KMIP operations.
        return new CryptoRequestBuilder("RevokeAndDestroy", null, null, keyId);
    }

    public static CryptoRequestBuilder newEncrypt() {
        return new CryptoRequestBuilder("Encrypt", null, null, null);
    }

    public static CryptoRequestBuilder newDecrypt() {
        return new CryptoRequestBuilder("Decrypt", null, null, null);
    }

    public CryptoRequestBuilder withCredentials(KmsUsernamePasswordCredentials credentials) {
        this.credentials = credentials;
        return this;
    }

    public CryptoRequestBuilder withCryptoConfiguration(CryptoConfig config) {
        this.config = config;
        return this;
    }

    public CryptoRequestBuilder withKey(String keyId) {
        this.dataKeyId = keyId;
        return this;
    }

    public CryptoRequestBuilder forData(byte[] data) {
        this.data = data;
        return this;
    }

    public DownstreamKmsRequest build() {
        JsonArray items = new JsonArray();
        // The factories only pass the names listed here, so the default case is reached by no
        // shown caller.
        switch (operation) {
            case "Create":
                items.add(batchItem("Create", createPayload()));
                break;
            case "Activate":
                items.add(batchItem("Activate", struct("RequestPayload", text("UniqueIdentifier", keyId))));
                break;
            case "Revoke":
                items.add(batchItem("Revoke", revokePayload()));
                break;
            case "RevokeAndDestroy":
                items.add(batchItem("Revoke", revokePayload()));
                items.add(batchItem("Destroy", struct("RequestPayload", text("UniqueIdentifier", keyId))));
                break;
            case "Encrypt":
            case "Decrypt":
                items.add(batchItem(operation, cryptoPayload()));
                break;
            default:
                throw new IllegalStateException(operation);
        }

        JsonArray header = new JsonArray();
        // Declares KMIP protocol version 1.4.
        header.add(struct("ProtocolVersion", integer("ProtocolVersionMajor", 1), integer("ProtocolVersionMinor", 4)));
        // Without withCredentials the header holds only the version and the batch count.
        if (credentials != null) {
            header.add(struct("Authentication",
                    struct("Credential",
                            enumeration("CredentialType", "UsernameAndPassword"),
                            struct("CredentialValue",
                                    text("Username", credentials.username()),
                                    text("Password", credentials.password())))));
        }
        // Counted from the built items: 1, or 2 for RevokeAndDestroy.
        header.add(integer("BatchCount", items.size()));

        JsonArray message = new JsonArray();
        message.add(struct("RequestHeader", header));
        items.forEach(message::add);
        // The first value names the operations, for example "Encrypt"; the second is the whole
        // message serialised as JSON.
        return new DownstreamKmsRequest(String.join(",", operations), GSON.toJson(struct("RequestMessage", message)));
    }

    private JsonObject createPayload() {
        // SimpleDateFormat is not thread-safe, so each call makes its own; UTC keeps the key name
        // the same whatever the server's time zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return struct("RequestPayload",
                enumeration("ObjectType", "SymmetricKey"),
                struct("TemplateAttribute",
                        attribute("Cryptographic Algorithm", enumeration("AttributeValue", config.algorithm())),
                        attribute("Cryptographic Length", integer("AttributeValue", config.keyLengthBits())),
                        attribute("Cryptographic Usage Mask", integer("AttributeValue", USAGE_ENCRYPT_DECRYPT)),
                        attribute("Name", struct("AttributeValue",
                                text("NameValue", "pss-key-" + format.format(now)),
                                enumeration("NameType", "UninterpretedTextString")))));
    }

    private JsonObject revokePayload() {
        return struct("RequestPayload",
                text("UniqueIdentifier", keyId),
                struct("RevocationReason", enumeration("RevocationReasonCode", "CessationOfOperation")));
    }

    /**
     * Algorithm, mode and padding come from config, so a CryptoConfig.getDefault() request states
     * AES, ECB and PKCS5; Hex.toHexString writes the bytes {0x01, 0xAB} as "01ab".
     */
    private JsonObject cryptoPayload() {
        return struct("RequestPayload",
                text("UniqueIdentifier", dataKeyId),
                struct("CryptographicParameters",
                        enumeration("BlockCipherMode", config.blockCipherMode()),
                        enumeration("PaddingMethod", config.paddingMethod()),
                        enumeration("CryptographicAlgorithm", config.algorithm())),
                typed("Data", "ByteString", new JsonPrimitive(Hex.toHexString(data))));
    }

    /**
     * Besides wrapping the payload, this records op in operations, which is why every batch item
     * must be made through it.
     */
    private JsonObject batchItem(String op, JsonObject payload) {
        operations.add(op);
        return struct("BatchItem", enumeration("Operation", op), payload);
    }

    private static JsonObject attribute(String name, JsonObject value) {
        return struct("Attribute", text("AttributeName", name), value);
    }

    /**
     * Collects varargs children into the array that the other overload stores as the structure's
     * value.
     */
    private static JsonObject struct(String tag, JsonElement... values) {
        JsonArray array = new JsonArray();
        for (JsonElement value : values) {
            array.add(value);
        }
        return struct(tag, array);
    }

    private static JsonObject struct(String tag, JsonArray values) {
        JsonObject o = new JsonObject();
        o.addProperty("tag", tag);
        o.add("value", values);
        return o;
    }

    private static JsonObject text(String tag, String value) {
        return typed(tag, "TextString", new JsonPrimitive(value));
    }

    private static JsonObject integer(String tag, int value) {
        return typed(tag, "Integer", new JsonPrimitive(value));
    }

    private static JsonObject enumeration(String tag, String value) {
        return typed(tag, "Enumeration", new JsonPrimitive(value));
    }

    /**
     * Leaf node: the KMIP type name sits beside the tag, and the value may be a string, a number
     * or, for ByteString, a hex string.
     */
    private static JsonObject typed(String tag, String type, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("tag", tag);
        o.addProperty("type", type);
        o.add("value", value);
        return o;
    }
}
