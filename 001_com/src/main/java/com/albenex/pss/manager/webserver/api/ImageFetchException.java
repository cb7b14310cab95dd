package com.albenex.pss.manager.webserver.api;

/**
 * An exception to indicate to a client that an image has been asked to be fetched but is
 * not yet downloaded.
 *
 */
public class ImageFetchException extends PssWebApplicationException {

	private static final long serialVersionUID = -645881069363153630L;

    /**
     * Carries only a message key, which the client resolves to the text saying the image fetch has
     * started.
     */
    public ImageFetchException() {
        super("errorUpgradeCvmImageFetchInitiated");
    }
}
