package com.albenex.pss.mediaserver.response;

import com.albenex.pss.util.Log;

import jakarta.servlet.ServletOutputStream;

import org.eclipse.jetty.server.HttpConnection;
import org.eclipse.jetty.server.HttpOutput;

public class MediaJettyUtil {
    
    private static final Log LOG = Log.makeLog();

    /**
     * Aborts the Jetty connection behind the given servlet output stream, so that it is not
     * used again after an error response. Streams that are not Jetty's are left alone.
     */    
    public static void nukeConnectionAssociatedWithServletRequestOutputStream(ServletOutputStream outputStream) {
        // The Object cast allows the instanceof check between the servlet and Jetty types.
        // Non-Jetty streams return quietly.
        if (!((Object) outputStream instanceof HttpOutput)) {
            return;
        }
        try {
            HttpOutput o = (HttpOutput)(Object)outputStream;
            HttpConnection connection = (HttpConnection) o.getHttpChannel().getEndPoint().getConnection();
            if (connection != null) {
                connection.abort(new Exception("response error"));
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to nuke connection for error response");
        }
    }

}
