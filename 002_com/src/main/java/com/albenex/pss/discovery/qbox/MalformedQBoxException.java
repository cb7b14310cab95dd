/*
 * Checked IOException subtype raised for QBox data that cannot be parsed, optionally carrying a
 * cause.
 */
package com.albenex.pss.discovery.qbox;

import java.io.IOException;

public class MalformedQBoxException extends IOException {

    public MalformedQBoxException(String msg) {
        super(msg);
    }

    public MalformedQBoxException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
