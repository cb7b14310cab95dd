/*
 * Finds the innermost cause of an exception and logs exceptions to a log4j logger, choosing the
 * message text and whether to include the stack trace.
 */
package com.albenex.pss.discovery.util;

import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketException;
import java.nio.channels.UnresolvedAddressException;

import org.apache.log4j.Logger;

public class ExceptionUtil {
    public static Throwable rootCause(Throwable e) {
        // Follows getCause until it returns null; an exception without a cause is its own root.
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }

    public static void log(Logger log, String prefix, Throwable e) {
        String msg = prefix;
        if (e != null) {
            Throwable cause = rootCause(e);
            String emsg = e.getMessage();

            // The text comes from the outer message, then the root cause's message, then class
            // names such as IOException/EOFException.
            if (emsg == null && cause != e)
                emsg = cause.getMessage();

            if (emsg == null) {
                emsg = e.getClass().getSimpleName();
                if (cause != e) {
                    emsg += "/" + cause.getClass().getSimpleName();
                }
            }
            if (msg == null)
                msg = emsg;
            else
                msg = msg + ": " + emsg;
            // For these connection and end-of-stream root causes only the message is logged,
            // without a stack trace.
            if (cause instanceof ConnectException
                    ||
                    cause instanceof UnresolvedAddressException
                    ||
                    (cause instanceof SocketException && "Network is unreachable".equals(cause
                            .getMessage()))
                    || cause instanceof EOFException)
                e = null;
        }
        if (e != null)
            log.error(msg, e);
        else if (msg != null)
            log.error(msg);
    }
}
