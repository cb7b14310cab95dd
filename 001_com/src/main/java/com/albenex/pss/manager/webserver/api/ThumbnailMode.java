/*
 * Thumbnail display modes: none, a single image, or a gallery.
 */
package com.albenex.pss.manager.webserver.api;

public enum ThumbnailMode {
    NONE,
    SINGLE,
    GALLERY
}
