/*
 * Immutable client report; hasMediaSourceExtensions decides whether H.264 is played as MSE.
 */
package com.albenex.pss.manager.webserver.api.live;

public class LiveViewPlayerCapabilities {
    public final boolean hasMediaSourceExtensions;
    public final String clientCodecString;

    public LiveViewPlayerCapabilities(boolean hasMediaSourceExtensions, String clientCodecString) {
	this.hasMediaSourceExtensions = hasMediaSourceExtensions;
	this.clientCodecString = clientCodecString;
    }
}
