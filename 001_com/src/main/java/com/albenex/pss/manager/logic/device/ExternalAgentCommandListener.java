/*
 * Callback reporting completion of a message id, with an error string.
 */
package com.albenex.pss.manager.logic.device;

public interface ExternalAgentCommandListener {
    void complete(String msgId, String error);
}
