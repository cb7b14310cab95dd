package com.albenex.pss.platform;

import com.albenex.pss.util.jose.JoseKeyStore;

/**
 * Interface for a set of platform keys.
 */
public interface PlatformKeyStore extends JoseKeyStore<PlatformKey> {
}
