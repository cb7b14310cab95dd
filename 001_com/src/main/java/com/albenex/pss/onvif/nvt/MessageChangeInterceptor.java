package com.albenex.pss.onvif.nvt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Lets a subclass rewrite the text of a whole message. Outbound, the rest of the chain writes into
 * a cache whose text is changed and then sent; inbound, the received text is changed before it is
 * parsed. A change method returns null to leave the text as it is.
 */
public abstract class MessageChangeInterceptor extends AbstractPhaseInterceptor<Message> {

    public MessageChangeInterceptor() {
        // In PRE_STREAM nothing has been parsed or written yet, so the whole text can still be
        // replaced.
        super(Phase.PRE_STREAM);
    }

    protected abstract String changeOutboundMessage(String currentEnvelope);

    protected abstract String changeInboundMessage(String currentEnvelope);

    @Override
    public void handleMessage(Message message) throws Fault {
        if (MessageUtils.isOutbound(message)) {
            changeOutbound(message);
        } else {
            changeInbound(message);
        }
    }

    private void changeOutbound(Message message) {
        OutputStream os = message.getContent(OutputStream.class);
        // With no output stream there is nothing to rewrite.
        if (os == null) {
            return;
        }
        CachedOutputStream cache = new CachedOutputStream();
        message.setContent(OutputStream.class, cache);
        // Runs the rest of the chain now, so the whole message is in the cache afterwards.
        message.getInterceptorChain().doIntercept(message);
        try {
            cache.flush();
            // The text is decoded and re-encoded as UTF-8 in both directions.
            String envelope = IOUtils.toString(cache.getInputStream(), StandardCharsets.UTF_8.name());
            cache.close();
            String changed = changeOutboundMessage(envelope);
            os.write((changed != null ? changed : envelope).getBytes(StandardCharsets.UTF_8));
            os.flush();
            // The original stream goes back on the message before it is closed, so later users see
            // it rather than the closed cache.
            message.setContent(OutputStream.class, os);
            os.close();
        } catch (IOException e) {
            // I/O errors surface as a CXF Fault.
            throw new Fault(e);
        }
    }

    private void changeInbound(Message message) {
        InputStream is = message.getContent(InputStream.class);
        if (is == null) {
            return;
        }
        try {
            String envelope = IOUtils.toString(is, StandardCharsets.UTF_8.name());
            is.close();
            String changed = changeInboundMessage(envelope);
            // Later interceptors read the changed text from this in-memory stream; the received
            // one has been fully read and closed.
            message.setContent(InputStream.class,
                    new ByteArrayInputStream((changed != null ? changed : envelope).getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new Fault(e);
        }
    }
}
