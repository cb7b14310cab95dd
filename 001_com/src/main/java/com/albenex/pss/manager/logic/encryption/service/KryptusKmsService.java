/*
 * Talks to a remote key management endpoint over HTTP, turning every reply or exception into a
 * KeyOperationResult or CryptoResult rather than throwing. Each key operation and each encrypt or
 * decrypt call builds a request with CryptoRequestBuilder, sends its JSON payload by POST to the
 * single host through executeRequest, and then inspects the reply. A reply counts as a success
 * only when its status is 200 and the JSON's BatchItem entry holds a ResultStatus of "success".
 * Values such as a new key id or the hex-encoded cipher output are then read from the
 * ResponsePayload by tag through valueFrom. Host, credentials, crypto config and HTTP client are
 * fixed at construction, and debugLogging is the only field that changes afterwards.
 */
package com.albenex.pss.manager.logic.encryption.service;

import com.albenex.pss.manager.logic.encryption.service.credentials.KmsUsernamePasswordCredentials;
import com.albenex.pss.manager.logic.encryption.service.cryptoArgs.CryptoConfig;
import com.albenex.pss.manager.logic.encryption.service.request.CryptoRequestBuilder;
import com.albenex.pss.manager.logic.encryption.service.request.DownstreamKmsRequest;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.bouncycastle.util.encoders.Hex;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.util.StringRequestContent;
import org.eclipse.jetty.http.HttpField;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class KryptusKmsService implements KmsService {
    private static final Log LOG = Log.makeLog();
    /**
     * Used here only to parse reply bodies, so the pretty-printing setting has no effect on what
     * this class does.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final String host;
    private final KmsUsernamePasswordCredentials credentials;
    private final CryptoConfig config;

    /**
     * Gates the extra info and warn lines that include request and reply bodies; exceptions are
     * logged as errors whether or not it is set.
     */
    private boolean debugLogging = false;
    private final HttpClient httpClient;

    /**
     * Takes the client from HttpUtil, which is why only this constructor declares IOException.
     */
    public KryptusKmsService(String host, KmsUsernamePasswordCredentials credentials, CryptoConfig config) throws IOException {
        this(host, credentials, config, HttpUtil.getHttpClient());
    }

    /**
     * Uses the given HttpClient as-is; this class never starts or stops it.
     */
    public KryptusKmsService(String host, KmsUsernamePasswordCredentials credentials, CryptoConfig config, HttpClient httpClient) {
        this.credentials = credentials;
        this.host = host;
        this.config = config;
        this.httpClient = httpClient;
    }

    @Override
    public KryptusKmsService setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
        return this;
    }

    @Override
    public KeyOperationResult createNewKey() {
        try {
            final DownstreamKmsRequest request = CryptoRequestBuilder.newSymmetricKeyRequest(config, DateUtil.getNow())
                    .withCredentials(credentials)
                    .build();

            if (debugLogging)
                LOG.info("Performing an encryption key creation request to %s -> %s", host, request);

            final ContentResponse response = executeRequest(request);
            if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
                final String keyId = valueFrom(response.getContentAsString(), "UniqueIdentifier");
                if (!StringUtil.isEmpty(keyId))
                    return KeyOperationResult.succeeded(keyId);
                else
                    LOG.error("Downstream call did not explicitly fail, but we got a null/empty key");
            }
            if (debugLogging)
                LOG.warn("Create key request failed\nCode: %s\nBody: {\n%s\n}", response.getStatus(), response.getContentAsString());

            return KeyOperationResult.failed("Downstream call failed with " + response.getStatus());
        } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
            LOG.error(e, "Create key request failed:\n%s", e.getMessage());
            return KeyOperationResult.failed("An exception occurred: " + e.getMessage());
        }
    }

    @Override
    public KeyOperationResult activateKey(String uuid) {
        try {
            final DownstreamKmsRequest request = CryptoRequestBuilder.newActivate(uuid)
                    .withCredentials(credentials)
                    .build();

            if (debugLogging)
                LOG.info("Performing an encryption key activation request to %s -> %s", host, request);

            final ContentResponse response = executeRequest(request);
            if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString()))
                return KeyOperationResult.succeeded(uuid);

            if (debugLogging)
                LOG.warn("Activate key request failed\nCode: %s\nBody: {\n%s\n}", response.getStatus(), response.getContentAsString());

            return KeyOperationResult.failed("Key creation failed with code " + response.getStatus());
        } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
            LOG.error(e, "Activate key request failed:\n%s", e.getMessage());
            return KeyOperationResult.failed("An exception occurred during key activation; " + e.getMessage());
        }
    }

    @Override
    public KeyOperationResult revokeAndDestroyKey(String uuid) {
        try {
            final DownstreamKmsRequest request = CryptoRequestBuilder.newRevokeAndDestroy(uuid)
                    .withCredentials(credentials)
                    .build();

            if (debugLogging)
                LOG.info("Performing an encryption key revoke and destroy request to %s -> %s", host, request);

            final ContentResponse response = executeRequest(request);
            if (response.getStatus() == HttpStatus.OK_200 &&responseIndicatesSuccess(response.getContentAsString()))
                return KeyOperationResult.succeeded(uuid);

            if (debugLogging)
                LOG.warn("Revoke and destroy key request failed\nCode: %s\nBody: {\n%s\n}", response.getStatus(), response.getContentAsString());

            return KeyOperationResult.failed("Revoke and destroy key failed with code " + response.getStatus());
        } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
            LOG.error(e, "Revoke and destroy key request failed:\n%s", e.getMessage());
            return KeyOperationResult.failed("An exception occurred during key revoke and destroy; " + e.getMessage());
        }
    }

    @Override
    public KeyOperationResult revokeKey(String uuid) {
        try {
            final DownstreamKmsRequest request = CryptoRequestBuilder.newRevoke(uuid)
                    .withCredentials(credentials)
                    .build();

            if (debugLogging)
                LOG.info("Performing an encryption key revoke request to %s -> %s", host, request);

            final ContentResponse response = executeRequest(request);
            if (response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString()))
                return KeyOperationResult.succeeded(uuid);

            if (debugLogging)
                LOG.warn("Revoke key request failed\nCode: %s\nBody: {\n%s\n}", response.getStatus(), response.getContentAsString());

            return KeyOperationResult.failed("Revoke key failed with code " + response.getStatus());
        } catch (IOException | InterruptedException | TimeoutException | ExecutionException e) {
            LOG.error(e, "Revoke key request failed:\n%s", e.getMessage());
            return KeyOperationResult.failed("An exception occurred during key revoke; " + e.getMessage());
        }
    }

    /**
     * Expects a top-level object whose "value" array holds {tag, value} items. For example,
     * {"value":[{"tag":"BatchItem","value":[{"tag":"ResultStatus","value":"Success"}]}]} gives
     * true, because the comparison ignores case. A body with no BatchItem gives false, and so does
     * an IllegalStateException, which Gson raises when an element is not the object or array the
     * code asks for.
     */
    private boolean responseIndicatesSuccess(String content) {
        try {
            final JsonArray values = GSON.fromJson(content, JsonElement.class).getAsJsonObject().getAsJsonArray("value");
            final Optional<JsonArray> batchItems = findBatchItemsPart(values);

            if (batchItems.isEmpty())
                return false;

            // The holder lets the lambda record a value; if several ResultStatus items appear, the
            // last one wins.
            final AtomicReference<String> resultStatus = new AtomicReference<>();
            batchItems.get().forEach(item -> {
                if (item.getAsJsonObject().get("tag").getAsString().equals("ResultStatus"))
                    resultStatus.set(item.getAsJsonObject().get("value").getAsString());
            });

            return resultStatus.get().equalsIgnoreCase("success");
        } catch (IllegalStateException notTheExpectedJson) {
            LOG.error(notTheExpectedJson, "Result was NOT JSON in the expected format");
            return false;
        }
    }

    /**
     * Searches two levels: first BatchItem, then its ResponsePayload, then the item whose tag
     * equals searchTag. For example, a payload of [{"tag":"UniqueIdentifier","value":"abc"}] with
     * searchTag "UniqueIdentifier" returns "abc". It returns "" when BatchItem is missing, when
     * the payload array is empty, or on a shape error, and it returns null when no payload item
     * has the tag.
     */
    private String valueFrom(String content, String searchTag) {
        try {
            final JsonArray values = GSON.fromJson(content, JsonElement.class).getAsJsonObject().getAsJsonArray("value");
            final Optional<JsonArray> batchItems = findBatchItemsPart(values);

            if (batchItems.isEmpty())
                return "";

            final AtomicReference<JsonArray> responsePayload = new AtomicReference<>();
            batchItems.get().forEach(item -> {
                if (item.getAsJsonObject().get("tag").getAsString().equals("ResponsePayload"))
                    responsePayload.set(item.getAsJsonObject().get("value").getAsJsonArray());
            });

            if (responsePayload.get().isEmpty())
                return "";

            final AtomicReference<String> data = new AtomicReference<>();
            responsePayload.get().forEach(item -> {
                if (item.getAsJsonObject().get("tag").getAsString().equals(searchTag))
                    data.set(item.getAsJsonObject().get("value").getAsString());
            });

            return data.get();
        } catch (IllegalStateException notTheExpectedJSon) {
            LOG.error(notTheExpectedJSon, "Likely JSON parsing error");
            return "";
        }
    }

    /**
     * Every element of values must be an object with a string "tag". When several BatchItem
     * entries exist, the last one is returned, and an empty Optional means there was none.
     */
    private Optional<JsonArray> findBatchItemsPart(JsonArray values) {
        final AtomicReference<JsonArray> batchItems = new AtomicReference<>();
        values.forEach(item -> {
            if (item.getAsJsonObject().get("tag").getAsString().equals("BatchItem"))
                batchItems.set(item.getAsJsonObject().get("value").getAsJsonArray());
        });

        return Optional.ofNullable(batchItems.get());
    }

    @Override public CryptoResult encrypt(String keyId, byte[] data) { return doDecryptOrEncryptRequest(keyId, data, true); }

    @Override public CryptoResult decrypt(String keyId, byte[] data) { return doDecryptOrEncryptRequest(keyId, data, false); }

    /**
     * Empty input returns the same empty array as a success without any network call. Otherwise
     * the builder combines the shared config, the key id, the credentials and the data. A success
     * also needs non-empty decoded output, so a 200 reply without a Data tag still fails.
     */
    private CryptoResult doDecryptOrEncryptRequest(String keyId, byte[] data, boolean encrypt) {
        if (data.length == 0) return CryptoResult.succeeded(data);
        try {
            final DownstreamKmsRequest request = (encrypt ? CryptoRequestBuilder.newEncrypt() : CryptoRequestBuilder.newDecrypt())
                    .withCryptoConfiguration(config)
                    .withKey(keyId)
                    .withCredentials(credentials)
                    .forData(data)
                    .build();

            if (debugLogging)
                LOG.info("Performing a %s request to %s -> %s", encrypt ? "ENCRYPT" : "DECRYPT", host, request);

            final ContentResponse response = executeRequest(request);
            if(response.getStatus() == HttpStatus.OK_200 && responseIndicatesSuccess(response.getContentAsString())) {
                // getDataFrom declares Jackson's JsonProcessingException, which is an IOException,
                // so the catch below covers it.
                final byte[] dataBack = getDataFrom(response.getContentAsString());
                return dataBack.length > 0 ? CryptoResult.succeeded(dataBack): CryptoResult.failed("200 response, but no data back");
            }

            if (debugLogging)
                LOG.warn("%s request failed\nCode: %s\nBody: {\n%s\n}", encrypt ? "Encrypt" : "Decrypt", response.getStatus(), response.getContentAsString());

            return CryptoResult.failed(String.format("Failed to %s; response was %s", encrypt ? "Encrypt" : "Decrypt", response.getStatus()));
        } catch (IOException | InterruptedException| TimeoutException | ExecutionException e) {
            // The exception itself fills the %s, so the logged text is its toString rather than
            // only its message.
            LOG.error(e, "Error during decryption/encryption request:\n%s", e);
            return CryptoResult.failed(String.format("Exception occurred during %s; %s", encrypt ? "Encrypt" : "Decrypt", e.getMessage()));
        }
    }

    /**
     * The Data value is hex text; for example, "0a1b" decodes to the two bytes 0x0a and 0x1b. A
     * missing tag (null) or "" both produce an empty array, which the caller reports as "no data
     * back".
     */
    private byte[] getDataFrom(String content) throws JsonProcessingException {
        final String toDecode = valueFrom(content, "Data");
        return toDecode == null ? new byte[0] : Hex.decode(toDecode);
    }

    /**
     * Sends one blocking POST per call to the host URL with Cache-Control set to no-cache and a
     * JSON body. Jetty's send() waits for the full buffered response and returns any status code
     * rather than throwing on it, so callers must check the status themselves.
     */
    private ContentResponse executeRequest(DownstreamKmsRequest request) throws InterruptedException, TimeoutException, ExecutionException, IOException {
        final ContentResponse response = httpClient.newRequest(host)
                .headers(fields -> fields.add(new HttpField(HttpHeader.CACHE_CONTROL, "no-cache")))
                .body(new StringRequestContent("application/json", request.payload()))
                .method(HttpMethod.POST)
                .send();

        if (debugLogging)
            LOG.info("Sent request:\npayload:\n%s\nresponse: %s\nBody: {\n%s\n}",
                    request.payload(), response.getStatus(), response.getContentAsString());

        return response;
    }
}
