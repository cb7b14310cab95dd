/*
 * Carries a thumbnail update with locality, restriction and an allowed-actions string. The
 * constructor sets those three and leaves thumbnail null for the caller to assign.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class ThumbnailUpdateEventAdto {

    public boolean isLocal;
    public boolean isRestricted;
    public String allowedActions;
    public ThumbnailAdto thumbnail;

    public ThumbnailUpdateEventAdto(final boolean isLocal, final boolean isRestricted, final String allowedActions) {
        this.isLocal = isLocal;
        this.isRestricted = isRestricted;
        this.allowedActions = allowedActions;
    }

}
