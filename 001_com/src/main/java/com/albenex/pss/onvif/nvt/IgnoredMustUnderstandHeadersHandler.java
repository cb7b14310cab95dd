package com.albenex.pss.onvif.nvt;

import jakarta.xml.ws.handler.MessageContext;
import jakarta.xml.ws.handler.soap.SOAPHandler;
import jakarta.xml.ws.handler.soap.SOAPMessageContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Declares the given headers as understood, so a request that marks them mustUnderstand is not
 * refused. The handler leaves every message as it is.
 */
public class IgnoredMustUnderstandHeadersHandler implements SOAPHandler<SOAPMessageContext> {

    private final Set<QName> headers;

    public IgnoredMustUnderstandHeadersHandler(QName... headers) {
        // Copied once, so later changes to the argument array do not reach the set getHeaders
        // returns.
        this.headers = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(headers)));
    }

    @Override
    public Set<QName> getHeaders() {
        return headers;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext context) {
        // True lets processing go on through the rest of the handler chain.
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext context) {
        return true;
    }

    @Override
    public void close(MessageContext context) {
    }
}
