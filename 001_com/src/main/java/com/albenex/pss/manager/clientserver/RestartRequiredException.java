package com.albenex.pss.manager.clientserver;

/**
 * An Exception thrown when the application needs to be restarted before it can connect with the PSS Server.
 *
 * @see ServerConnectionException.ConErr#RESTART_REQUIRED
 */
public class RestartRequiredException extends ServerConnectionException {
    /**
     * Fixed serial id so that serialised instances stay compatible across builds.
     */
    private static final long serialVersionUID = -1073793222340617096L;

    /**
     * Always carries RESTART_REQUIRED, so callers can tell this case apart by type or by code.
     */
    public RestartRequiredException() {
        super(ConErr.RESTART_REQUIRED);
    }

}
