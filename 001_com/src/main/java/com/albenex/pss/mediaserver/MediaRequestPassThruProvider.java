/*
 * Supplies a request factory and a URL used to pass a media request through.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.stream.RequestFactory;

public interface MediaRequestPassThruProvider {
    
    RequestFactory factory();
    String url();
}
