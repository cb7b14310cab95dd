/*
 * Accepts error reports posted by the web client, requiring an empty permission list, and writes
 * each report to the server log as indented JSON.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.ClientLogReportAdto;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;

import org.springframework.stereotype.Controller;

@Controller
@Path("/log")
@PssPermissionRequired({})
public class ClientLogResource extends PssRootResource
{
    private static final Log LOG = Log.makeLog();
    private static final Gson GSON = new Gson();

    @POST
    @Path("error")
    public void reportError(ClientLogReportAdto report)
    {
        // Gathers the title, user agent, audit user name, URL, message and the raw report into one
        // object; the report is added as a JSON element, not as a string.
        JsonObject obj = new JsonObject();

        obj.addProperty("Title", report.title);
        obj.addProperty("Agent", getAgentString());
        obj.addProperty("User", getAuditUser().getUserName());
        obj.addProperty("URL", report.url);
        obj.addProperty("Message", report.message);
        obj.add("report", report.report);

        String fullMessage = GSON.toJson(obj);

        // The title goes into the header line, and the full JSON follows, indented by two spaces.
        LOG.error(StringUtil.f("Web Client Error: '%s'\n%s"), report.title, StringUtil.indent(fullMessage, "  "));
    }
}
