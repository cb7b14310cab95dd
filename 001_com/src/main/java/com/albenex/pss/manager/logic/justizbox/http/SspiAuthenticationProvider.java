/*
 * Obtains Negotiate Authorization headers from Windows SSPI through JNA, using outbound
 * credentials acquired once in init. Each request gets its own SspiNegotiationContext.
 * getNegotiateHeader calls InitializeSecurityContext, adding the server token and the existing
 * context handle on continuation rounds, and returns the output token Base64-encoded after the
 * Negotiate prefix. close frees the credentials handle, while each context deletes its own
 * security context.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.sun.jna.platform.win32.Secur32;
import com.sun.jna.platform.win32.Sspi;
import com.sun.jna.platform.win32.SspiUtil;
import com.sun.jna.platform.win32.WinError;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;

public class SspiAuthenticationProvider implements AuthenticationProvider {

    private final ExportProfileJustizboxConfig config;
    /**
     * Acquired by init and freed by close. getNegotiateHeader needs it to be set.
     */
    private Sspi.CredHandle credHandle;

    public SspiAuthenticationProvider(ExportProfileJustizboxConfig config) {
        this.config = config;
    }

    @Override
    public void init() throws IOException {
        credHandle = new Sspi.CredHandle();
        // A null principal with the Negotiate package requests the current logon's credentials for
        // outbound use.
        int status = Secur32.INSTANCE.AcquireCredentialsHandle(
                null, "Negotiate", Sspi.SECPKG_CRED_OUTBOUND, null, null, null, null, credHandle, null);
        if (status != WinError.SEC_E_OK) {
            throw new IOException("Failed to acquire credentials handle: " + status);
        }
    }

    @Override
    public NegotiationContext createNegotiationContext() {
        return new SspiNegotiationContext();
    }

    @Override
    public String getNegotiateHeader(NegotiationContext context) throws IOException {

        SspiNegotiationContext negotiationContext = (SspiNegotiationContext) context;
        Sspi.CtxtHandle contextHandle = negotiationContext.getContextHandle();
        // First round: a new handle is created and stored, so later rounds and close can reach it.
        if (contextHandle == null) {
            contextHandle = new Sspi.CtxtHandle();
            negotiationContext.set(contextHandle, null);
        }

        Sspi.TimeStamp expiry = new Sspi.TimeStamp();

        SspiUtil.ManagedSecBufferDesc outputBufferDesc = new SspiUtil.ManagedSecBufferDesc(2, Sspi.MAX_TOKEN_SIZE);
        IntByReference contextAttributes = new IntByReference();
        Sspi.CtxtHandle phContext = null;
        SspiUtil.ManagedSecBufferDesc inputBufferDesc = null;

        // On a continuation round the server token is used once and the existing handle is passed
        // as the current context. On the first round both stay null.
        if (negotiationContext.getInToken() != null) {
            inputBufferDesc = new SspiUtil.ManagedSecBufferDesc(2, negotiationContext.getInToken());
            phContext = negotiationContext.getContextHandle();
            negotiationContext.setInToken(null);
        }

        // The same handle receives the new context, so SSPI updates it in place.
        // SEC_I_CONTINUE_NEEDED is accepted because the server may answer with another token.
        int status = Secur32.INSTANCE.InitializeSecurityContext(credHandle, phContext, config.uploadKerberosSPN,
                Sspi.ISC_REQ_ALLOCATE_MEMORY, 0, Sspi.SECURITY_NATIVE_DREP, inputBufferDesc,
                0, contextHandle, outputBufferDesc, contextAttributes, expiry);

        if (status != WinError.SEC_E_OK && status != WinError.SEC_I_CONTINUE_NEEDED) {
            throw new IOException("Failed to initialize security context: " + status);
        }

        // The bytes are copied out before the native buffer is freed.
        byte[] outToken = outputBufferDesc.getBuffer(0).getBytes();
        if (outputBufferDesc.getBuffer(0).pvBuffer != null) {
            Secur32.INSTANCE.FreeContextBuffer(outputBufferDesc.getBuffer(0).pvBuffer);
        }
        return "Negotiate " + new String(Base64.encodeBase64(outToken), StandardCharsets.UTF_8);
    }

    @Override
    public void close() throws IOException {
        if (credHandle != null) {
            Secur32.INSTANCE.FreeCredentialsHandle(credHandle);
            credHandle = null;
        }
    }
}
