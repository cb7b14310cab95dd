/*
 * Checks the JSON body of error responses built by PssWebApplicationException. written serialises
 * a response's entity with GsonJsonProvider as an application/json reply and parses the bytes back
 * into a JsonObject. A coded error carries errorCode, errorKey and errorArgs, while a plain one
 * carries only errorKey.
 */
package com.albenex.pss.manager.webserver.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The error body that the REST API sends, written by the provider the API registers.
 */
class ErrorAdtoJsonTest {

    private static JsonObject written(Response response) throws Exception {
        Object entity = response.getEntity();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The entity's own class is passed as both type and generic type, with no annotations or
        // headers.
        new GsonJsonProvider().writeTo(entity, entity.getClass(), entity.getClass(), new Annotation[0],
                MediaType.APPLICATION_JSON_TYPE, new MultivaluedHashMap<>(), out);
        // The provider's bytes are decoded as UTF-8 before parsing.
        return JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    void codedErrorCarriesCodeKeyAndArguments() throws Exception {
        // newFeedExpired gives a 400 whose body names the FEED_EXPIRED code and its message key,
        // with the feed id as the first argument.
        Response response = PssWebApplicationException.newFeedExpired("feed-7").getResponse();
        assertEquals(400, response.getStatus());
        JsonObject json = written(response);
        assertEquals("FEED_EXPIRED", json.get("errorCode").getAsString());
        assertEquals("errorFeedExpired", json.get("errorKey").getAsString());
        assertEquals("feed-7", json.getAsJsonArray("errorArgs").get(0).getAsString());
    }

    @Test
    void plainErrorHasNoCodeAndNoArguments() throws Exception {
        JsonObject json = written(new PssWebApplicationException(Response.Status.NOT_FOUND, "errorNotFound").getResponse());
        assertEquals("errorNotFound", json.get("errorKey").getAsString());
        // Each field may be left out or written as JSON null, and the check accepts either.
        assertFalse(json.has("errorCode") && !json.get("errorCode").isJsonNull());
        assertFalse(json.has("errorArgs") && !json.get("errorArgs").isJsonNull());
    }
}
