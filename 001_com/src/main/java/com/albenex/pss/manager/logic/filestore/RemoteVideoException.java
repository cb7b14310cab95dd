package com.albenex.pss.manager.logic.filestore;

/**
 * The video has no local file space allocation, but is held by its site and may be fetched from
 * there.
 */
public class RemoteVideoException extends FileStoreLockException {

    private static final long serialVersionUID = 1L;

    /**
     * Callers catching lock failures also see this one, and can fetch the video from its site.
     */
    public RemoteVideoException() {
        super("Video is not stored locally");
    }
}
