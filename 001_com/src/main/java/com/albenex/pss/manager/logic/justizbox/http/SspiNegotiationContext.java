/*
 * Adds an SSPI context handle that lasts across the rounds of one request. close deletes the
 * security context and clears the handle, so further calls do nothing.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Sspi;

import java.io.IOException;

public class SspiNegotiationContext extends NegotiationContext {
    private Sspi.CtxtHandle contextHandle;

    public Sspi.CtxtHandle getContextHandle() {
        return contextHandle;
    }

    public void set(Sspi.CtxtHandle contextHandle, byte[] inToken) {
        this.contextHandle = contextHandle;
        setInToken(inToken);
    }

    @Override
    public void close() throws IOException {
        if (contextHandle != null) {
            Secur32.INSTANCE.DeleteSecurityContext(contextHandle);
            contextHandle = null;
        }
    }
}
