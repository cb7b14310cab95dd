/*
 * Declares how passive Albenex streams are registered under a string id, released by that id, and
 * mapped from a key to a URL.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;

public interface AlbenexStreamRegistrationManager {
    String register(AlbenexStreamPassiveAvStream initiator);
    void release(String id);
    String getUrlForId(String key);
}
