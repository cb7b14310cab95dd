package com.albenex.pss.manager.logic.maps;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ArcGisAccessToken;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.MapSettings;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.webserver.api.dto.ArcGisAddressCandidatesAdto;
import com.albenex.pss.manager.webserver.api.dto.ArcGisSuggestionsAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.http.HttpUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.FormRequestContent;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.util.Fields;

/**
 * Methods relating to our Maps system
 * Mostly ARC GIS requests
 */
public class MapsLogic extends BaseLogic {
    private static final Log LOG = Log.makeLog();
    /**
     * Guards token creation; the lock is held only while the request is built and sent, not until
     * the response arrives.
     */
    private final Object tokenLock = new Object();
    /**
     * Cached token; written on the HTTP client's response thread and read without the lock.
     */
    private ArcGisAccessToken arcGisAccessToken;

    public MapsLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Gets an existing or generates a new ArcGisAccessToken
     * If we don't have authentication set up, returns null
     *
     * @param callback function that takes the ArcGisAccessToken or null as an argument, executed once the request is completed.
     */
    public void getOrGenerateArcGisToken(AccessTokenResultListener callback) {
        // Even though we have public facing routes relating to this, we should check if the user has set up authentication for the ArcGis server.
        // i.e. if the url server does not require authentication, we can bail because we don't need to do anything
        if (!isArcGisAuthConfigured()){
            LOG.warn("Access token requested when ArcGIS authentication has not been set up");
            callback.onTokenGenerated(null);
            return;
        }

        // A cached token is reused until two minutes before its own stored expiry.
        ArcGisAccessToken accessToken = getValidAccessToken();
        if (accessToken != null) {
            callback.onTokenGenerated(accessToken);
            return;
        }

        // Only generate one token at a time
        synchronized (tokenLock) {
            try {
                MapSettings s = getLogic().getSettings().get().getMapSettings();
                String url = s.arcGisAuthUrl;
                HttpClient client = HttpUtil.getHttpClient();
                Request req = client.newRequest(url);
                req.method(HttpMethod.POST);
                Fields fields = new Fields();
                fields.add("client_id", s.arcGisClientId);
                // Credentials go in a form-encoded POST body, not in the URL.
                fields.add("client_secret", s.arcGisClientSecret);
                fields.add("grant_type", "client_credentials");
                req.body(new FormRequestContent(fields));

                // Assume we're only going to receive JSON
                ByteArrayOutputStream stream = new ByteArrayOutputStream();

                // Record the time the request was started, in milliseconds
                long requestTimeMs = System.currentTimeMillis();

                // Content may arrive in several chunks; each is appended to the same buffer and
                // parsed once the request completes.
                req.onResponseContent((response, content) -> {
                    WritableByteChannel channel = Channels.newChannel(stream);
                    try {
                        channel.write(content);
                    } catch (IOException e) {
                        LOG.error(e, "Could not read response from '%s'", url);
                    }
                }).send((result -> {
                    Response response = result.getResponse();

                    if (result.isSucceeded()) {
                        try {
                            Gson gson = MetadataGsonBuilder.createSimpleGson();

                            ArcGisAccessToken token = gson.fromJson(stream.toString(StandardCharsets.UTF_8), ArcGisAccessToken.class);

                            // A response that parses to no object is reported as a failure.
                            if (token == null) {
                                LOG.error("Request to '%s' responded with a 200 but contained no data", url);
                                callback.onTokenGenerated(null);
                                return;
                            }

                            // Subtract one minute from the call to ensure it works and account for any lag between server and client
                            token.expiresAt = requestTimeMs + Math.max(token.expiresIn * 1000L - 60000L, 0L);
                            arcGisAccessToken = token;

                            callback.onTokenGenerated(token);
                        } catch (JsonSyntaxException e) {
                            LOG.error(e, "Unable to parse request from '%s'", url);
                            callback.onTokenGenerated(null);
                        }

                    } else {
                        // On failure the buffer holds whatever error body was received, possibly
                        // empty.
                        LOG.error("Request to '%s' responded with %s: %s", url, response.getStatus(), stream.toString(StandardCharsets.UTF_8));
                        callback.onTokenGenerated(null);
                    }
                }));
            } catch (IOException e) {
                LOG.error(e, "Error creating access token");
                callback.onTokenGenerated(null);
            }
        }
    }

    /**
     * Fetches search suggestions from ArcGIS for a given address.
     *
     * @param searchText The search text to query
     * @param callback Listener notified with the suggestions, or of failure
     */
    public void getArcGisSuggestions(String searchText, SuggestionsListener callback){
        if (isArcGisAuthConfigured()){
            // A failed token fetch still runs the query, with a null token.
            getOrGenerateArcGisToken(token -> doFetchSuggestions(searchText, token, callback));
        } else {
            doFetchSuggestions(searchText, null, callback);
        }
    }

    /**
     * The callback gets either onSuggestions or onFailed, on the HTTP client's thread.
     */
    private void doFetchSuggestions(String searchText, ArcGisAccessToken token, SuggestionsListener callback) {
        MapSettings s = logic.getSettings().get().getMapSettings();

        try {
            String url = StringUtil.urlAddPath(s.arcGisServerUrl, "suggest");
            HttpClient client = HttpUtil.getHttpClient();
            Request req = client.newRequest(url);
            req.method(HttpMethod.GET);
            req.param("f", "json");
            req.param("text", searchText);
            if (token != null){
                req.param("token", token.accessToken);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            req.onResponseContent((response, content) -> {
                WritableByteChannel channel = Channels.newChannel(stream);
                try {
                    channel.write(content);
                } catch (IOException e) {
                    LOG.error(e, "Could not read response from '%s'", url);
                }
            }).send((result -> {
                Response response = result.getResponse();

                if (result.isSucceeded()) {
                    try {
                        Gson gson = MetadataGsonBuilder.createSimpleGson();
                        ArcGisSuggestionsAdto suggestions = gson.fromJson(stream.toString(StandardCharsets.UTF_8), ArcGisSuggestionsAdto.class);

                        // An empty body parses to null, so a successful status with no JSON is
                        // reported as a failure.
                        if (suggestions == null || suggestions.suggestions == null) {
                            LOG.error("Request to '%s' responded with a 200 but contained no data", url);
                            callback.onFailed();
                        } else {
                            callback.onSuggestions(suggestions);
                        }
                    } catch (JsonSyntaxException e){
                        LOG.error(e, "Unable to parse response from '%s'", url);
                        callback.onFailed();
                    }
                } else {
                    LOG.error("Request to '%s' responded with %s: %s", url, response.getStatus(), stream.toString(StandardCharsets.UTF_8));
                    callback.onFailed();
                }
            }));
        } catch (IOException e) {
            LOG.error(e, "Failed to fetch suggestions");
            callback.onFailed();
        }
    }

    /**
     * Finds candidates for a specific or general text query
     *
     * @param searchText The search text to find
     * @param magicKey Can be null, if defined, this is a specific location from a suggestion
     * @param callback Listener notified with the address candidates, or of failure
     */
    public void getArcGisAddressCandidates(String searchText, String magicKey, AddressCandidatesListener callback){
        if (isArcGisAuthConfigured()){
            getOrGenerateArcGisToken(token -> doFetchAddressCandidates(searchText, magicKey, token, callback));
        } else {
            doFetchAddressCandidates(searchText, magicKey, null, callback);
        }
    }

    /**
     * @param searchText Thing to search for
     * @param magicKey A magic key retrieved from any suggestion calls
     * @param token The access token, or null if no authentication is configured
     * @param callback Listener notified with the address candidates, or of failure
     */
    private void doFetchAddressCandidates(String searchText, String magicKey, ArcGisAccessToken token, AddressCandidatesListener callback){
        MapSettings s = logic.getSettings().get().getMapSettings();

        try {
            String url = StringUtil.urlAddPath(s.arcGisServerUrl, "findAddressCandidates");
            HttpClient client = HttpUtil.getHttpClient();
            Request req = client.newRequest(url);
            req.method(HttpMethod.GET);
            req.param("f", "json");
            // Only the single best candidate is requested.
            req.param("maxLocations", "1");
            req.param("singleLine", searchText);
            // Without a magic key the search uses only the free text.
            if (magicKey != null){
                req.param("magicKey", magicKey);
            }
            if (token != null){
                req.param("token", token.accessToken);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            req.onResponseContent((response, content) -> {
                WritableByteChannel channel = Channels.newChannel(stream);
                try {
                    channel.write(content);
                } catch (IOException e) {
                    LOG.error(e, "Could not read response from '%s'", url);
                }
            }).send((result -> {
                // Get the response to check success
                Response response = result.getResponse();

                if (result.isSucceeded()) {
                    try {
                        Gson gson = MetadataGsonBuilder.createSimpleGson();
                        // Unlike suggestions, a null result from an empty body is passed to the
                        // callback as is.
                        ArcGisAddressCandidatesAdto candidates = gson.fromJson(stream.toString(StandardCharsets.UTF_8), ArcGisAddressCandidatesAdto.class);

                        callback.onAddressCandidates(candidates);
                    } catch (JsonSyntaxException e){
                        LOG.error(e, "Unable to parse response from '%s'", url);
                        callback.onFailed();
                    }
                } else {
                    LOG.error("Request to '%s' responded with %s: %s", url, response.getStatus(), stream.toString(StandardCharsets.UTF_8));
                    callback.onFailed();
                }
            }));
        } catch (IOException e) {
            LOG.error(e, "Failed to fetch candidates");
            callback.onFailed();
        }
    }

    /**
     * Whether the user has set up an ArcGIS global authentication system
     * By default (as in this logic is not set up, we will return false because there is no authentication required)
     *
     * @return Whether we have set up authentication for ArcGIS
     */
    public boolean isArcGisAuthConfigured(){
        MapSettings s = logic.getSettings().get().getMapSettings();
        // All three of URL, client id and secret must be non-empty; otherwise requests go out
        // without a token.
        return StringUtil.isNotEmpty(s.arcGisAuthUrl) && StringUtil.isNotEmpty(s.arcGisClientId) && StringUtil.isNotEmpty(s.arcGisClientSecret);
    }

    private ArcGisAccessToken getValidAccessToken() {
        if (arcGisAccessToken == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // De-coupled from above, but an extra two minutes to account for any issues that might come up
        long expiresAtMs = arcGisAccessToken.expiresAt - 120000L;
        if (now >= expiresAtMs) {
            return null;
        }
        return arcGisAccessToken;
    }

    // Listener Interfaces

    public interface SuggestionsListener {
        /**
         * Called when user receives suggestions
         *
         * @param result suggestions
         */
        public void onSuggestions(ArcGisSuggestionsAdto result);

        /**
         * Called when suggestions fail to fetch
         */
        public void onFailed();
    }

    public interface AddressCandidatesListener {
        /**
         * Called when user receives address candidates
         *
         * @param result The specific address for any search text query
         */
        public void onAddressCandidates(ArcGisAddressCandidatesAdto result);

        /**
         * Called when the request, the response status or the JSON parsing fails.
         */
        public void onFailed();
    }

    public interface AccessTokenResultListener {
        /**
         * Called when access token is generated
         *
         * @param arcGisAccessToken the token, null if generation fails
         */
        public void onTokenGenerated(ArcGisAccessToken arcGisAccessToken);
    }

}
