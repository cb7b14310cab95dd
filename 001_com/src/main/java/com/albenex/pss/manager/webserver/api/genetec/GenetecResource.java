/*
 * Exposes the gateway over HTTP with RTSP API permission: param.cgi reads parameters by GET or
 * writes then reads back by POST, events.cgi holds an event subscription open, and storage.cgi
 * runs recording searches. Each handler gets the gateway from the application logic and answers
 * 503 when there is none. Parameter replies are one CRLF-terminated line per requested name.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import com.albenex.pss.manager.webserver.api.PssRootResource;
import com.albenex.pss.manager.webserver.auth.ApiAuthType;
import com.albenex.pss.manager.webserver.auth.PssPermissionRequired;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.container.Suspended;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;

@Controller
@PssPermissionRequired(type = ApiAuthType.RTSP)
public class GenetecResource extends PssRootResource {

    public static final String VIDEOMANAGER_REALM = "VideoManager-StreamingServer";

    private GenetecGateway gateway() {
        GenetecGateway gateway = getLogic().getGenetecGateway();
        if (gateway == null) throw new WebApplicationException(Response.Status.SERVICE_UNAVAILABLE);
        return gateway;
    }

    /**
     * A null name or a null value gives GenetecUtils.unsupported's line; otherwise the line is
     * "name=value", and each line ends with CRLF.
     */
    private String getParam(String param) {
        String value = null;
        if (param != null) value = gateway().getParam(param, getResourceContext().getHttpRequest());
        return (value == null ? GenetecUtils.unsupported(param) : param + "=" + value) + "\r\n";
    }

    @GET
    @Path("param.cgi")
    @Produces("text/plain")
    public String param(@QueryParam("req") List<String> params) {
        // A GET with no req parameter is rejected with 400.
        if (params.isEmpty()) throw new WebApplicationException(Response.Status.BAD_REQUEST);
        StringBuilder response = new StringBuilder();
        for (String param : params) response.append(getParam(param));
        return response.toString();
    }

    @POST
    @Path("param.cgi")
    @Consumes
    @Produces("text/plain")
    public String param(String body) {
        if (StringUtil.isEmpty(body)) throw new WebApplicationException(Response
                .status(Response.Status.BAD_REQUEST)
                .entity("Body not provided")
                .build());
        GenetecGateway gateway = gateway();
        // Each CRLF-separated line is split at its first '=' only, so "General.UnitName=Cam=1"
        // stores "Cam=1"; a line without '=' writes an empty value. Every line is read back, even
        // when setParam ignored it.
        String[] params = body.split("\r\n");
        StringBuilder response = new StringBuilder();
        for (String param : params) {
            String[] entry = param.trim().split("=", 2);
            gateway.setParam(entry[0], entry.length == 2 ? entry[1] : "");
            response.append(getParam(entry[0]));
        }
        return response.toString();
    }

    /**
     * Reads only the CustomEvent:all parameter, using its first value: "on" enables custom events
     * and any other value disables them.
     */
    private GenetecEventFilter getSubscriptionFilter() {
        GenetecEventFilter filter = new GenetecEventFilter();
        Map<String,String[]> params = getResourceContext().getHttpRequest().getParameterMap();
        for (String name : params.keySet()) {
            if (StringUtil.areEqual("CustomEvent:all", name))
                filter.custom = StringUtil.areEqual(params.get(name)[0], "on");
        }
        return filter;
    }

    @GET
    @Path("events.cgi")
    @Produces("multipart/mixed")
    public void events(@Suspended AsyncResponse asyncResponse, @Context HttpServletResponse response,
            @QueryParam("Id") String id, @QueryParam("Heartbeat") Integer heartbeat) {
        // The request stays suspended, and the gateway's subscription writes events to the raw
        // servlet response.
        gateway().subscribe(id, getSubscriptionFilter(), heartbeat, asyncResponse, response);
    }

    @POST
    @Path("storage.cgi")
    @Consumes
    @Produces("xml/text")
    public String storage(String body) {
        // Answers 404 when historic footage is disabled; this check runs before the gateway is
        // looked up.
        if (!getLogic().getSettings().isRtspHistoricFootageEnabled()) throw new WebApplicationException(Response.Status.NOT_FOUND);
        return gateway().handleSearchRequest(body);
    }

}
