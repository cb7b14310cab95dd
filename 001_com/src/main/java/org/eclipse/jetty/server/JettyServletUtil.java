package org.eclipse.jetty.server;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.server.session.SessionHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The project's reach into Jetty's request internals, which the servlet API doesn't offer.
 */
public class JettyServletUtil {

    private static final Logger LOG = LoggerFactory.getLogger(JettyServletUtil.class);

    /**
     * Drops the connection that a request body arrives on (the request's input stream), so that a
     * client sending a body that won't be read can't keep the connection (and the upload) alive.
     * Any other stream is just closed.
     */
    public static void nukeConnectionAssociatedWithServletRequestInputStream(InputStream sis) {
        // The stream must not be null. A null stream skips the first block and throws at close
        // below.
        try {
            // Only Jetty's HttpInput has a channel to abort. Any other stream, or a failure
            // reaching the channel, falls through to a plain close.
            if (sis instanceof HttpInput) {
                // A private Jetty field. If it is renamed, the lookup fails and lands in the
                // catch.
                Field f = HttpInput.class.getDeclaredField("_channelState");
                f.setAccessible(true);
                HttpChannel channel = ((HttpChannelState) f.get(sis)).getHttpChannel();
                // Aborting the channel, not closing the stream, drops the connection. The return
                // skips the close.
                channel.abort(new IOException("Connection dropped by server"));
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOG.warn("Cannot reach the connection of {}", sis, e);
        }
        try {
            sis.close();
        } catch (IOException e) {
            LOG.debug("Closing input", e);
        }
    }

    /**
     * Marks the session as just used (as a request through it would), so that activity outside
     * HTTP requests, such as on a WebSocket, keeps it from timing out.
     */
    public static void touchHttpSession(HttpSession session) {
        // Sessions that aren't Jetty SessionIf instances are left untouched, with no log.
        if (session instanceof SessionHandler.SessionIf) {
            Session s = ((SessionHandler.SessionIf) session).getSession();
            try {
                // Called reflectively with setAccessible. If the method is missing, this is logged
                // and the session is not touched.
                Method access = Session.class.getDeclaredMethod("access", long.class);
                access.setAccessible(true);
                // The access time is in milliseconds since the epoch, as System.currentTimeMillis
                // gives it.
                access.invoke(s, System.currentTimeMillis());
            } catch (ReflectiveOperationException e) {
                LOG.warn("Cannot touch session {}", s.getId(), e);
            }
        }
    }
}
