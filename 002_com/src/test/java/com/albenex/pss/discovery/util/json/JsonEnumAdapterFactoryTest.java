package com.albenex.pss.discovery.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.albenex.pss.discovery.external_agent.ExternalAgentPollingClient;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.discovery.external_agent.dto.ExternalAgentCommandAdto.CommandType;
import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

/**
 * The server's commands as the polling client reads them: a command type this dock does not know
 * reads as unrecognised instead of failing the whole poll.
 */
class JsonEnumAdapterFactoryTest {

    /**
     * The nulls are not needed to build the Gson; only the base URL is given.
     */
    private final Gson gson = new ExternalAgentPollingClient(null, null, null, null, null, "http://127.0.0.1/").createGson();

    @Test
    void unknownCommandTypeReadsAsTheDefault() {
        assertEquals(CommandType.UPLOAD, gson.fromJson("{\"type\":\"UPLOAD\"}", ExternalAgentCommandAdto.class).type);
        assertEquals(CommandType.unrecognised, gson.fromJson("{\"type\":\"TELEPORT\"}", ExternalAgentCommandAdto.class).type);
        // A missing type stays null; only an unknown name reads as unrecognised.
        assertNull(gson.fromJson("{}", ExternalAgentCommandAdto.class).type);
        // The null type is left out of the output, while the int id is written as 0.
        assertEquals("{\"id\":0}", gson.toJson(new ExternalAgentCommandAdto()));
    }
}
