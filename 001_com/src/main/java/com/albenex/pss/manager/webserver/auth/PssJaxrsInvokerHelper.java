/*
 * Static accessors that take the servlet context, the HTTP request and the shared Logic out of a
 * CXF exchange's inbound message.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Exchange;

public class PssJaxrsInvokerHelper
{
    private PssJaxrsInvokerHelper() {} // stop instantiation

    public static ServletContext getServletContext(Exchange exchange)
    {
        return (ServletContext) exchange.getInMessage().get("HTTP.CONTEXT");
    }

    public static HttpServletRequest getHttpServletRequest(Exchange exchange)
    {
        return (HttpServletRequest) exchange.getInMessage().get("HTTP.REQUEST");
    }

    public static Logic getLogic(Exchange exchange)
    {
        // Throws NullPointerException if the message holds no servlet context, and returns null if
        // the context lacks this attribute.
        return (Logic)getServletContext(exchange).getAttribute("PssResource-Logic");
    }
}
