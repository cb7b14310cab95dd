/*
 * Turns a raw query string, such as the part of a Microsoft Graph URL after the question mark,
 * into a list of Graph SDK QueryOption objects. It also checks a JSON object for an "id" member.
 * buildQueryOptions first makes sure the text starts with "?" and passes it to
 * splitQueryParameters, which parses it as a URI. Each decoded name-value pair then becomes one
 * option.
 */
package com.albenex.pss.user.importer.tool.util.azure;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.options.QueryOption;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class RequestManager {

    private static final String QUERY_STRING_SYMBOL = "?";

    private static final Log LOG = Log.makeLog();

    /**
     * Only the presence of the member is checked: with Gson, an explicit JSON null id still counts
     * as present, because get returns JsonNull for it.
     */
    public static boolean isAzureObjectIdPresent(JsonObject azureObject) {
        JsonElement azureObjectId = azureObject.get("id");

        return azureObjectId != null;
    }

    public static List<QueryOption> buildQueryOptions(String queryUrl) {
        try {
            if (StringsUtil.isNullOrEmpty(queryUrl)) {
                return new ArrayList<>();
            }

            List<QueryOption> queryOptions = new ArrayList<>();
            // Example: "$top=5&$filter=x" becomes "?$top=5&$filter=x", which parses into the pairs
            // ($top, 5) and ($filter, x), kept in order.
            for (NameValuePair nameValuePair : splitQueryParameters(addQueryStringBegin(queryUrl))) {
                queryOptions.add(new QueryOption(nameValuePair.getName(), nameValuePair.getValue()));
            }

            return queryOptions;

        } catch (URISyntaxException e) {
            LOG.error("There was a problem parsing the URL." + e.getMessage());
            // Exit code 2 is passed to logCodeAndExit; the empty list after the catch is returned
            // only if that call comes back.
            InternalConfiguration.logCodeAndExit(LOG, 2);
        }

        return new ArrayList<>();
    }

    public static List<NameValuePair> splitQueryParameters(String url) throws URISyntaxException {
        return URLEncodedUtils.parse(new URI(url), StandardCharsets.UTF_8);
    }

    private static String addQueryStringBegin(String queryUrl) {
        if (StringsUtil.isNullOrEmpty(queryUrl)) {
            return null;
        }

        if (!queryUrl.contains(QUERY_STRING_SYMBOL)) {
            return QUERY_STRING_SYMBOL + queryUrl;
        }

        return queryUrl;
    }
}
