/*
 * Picks a request handler; the meaning of the hint is left to implementations.
 */
package com.albenex.pss.mediaserver;

public interface MediaSessionRequestManager {

    MediaSessionRequestHandler selectHandler(boolean hint);
}
