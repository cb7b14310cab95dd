/*
 * Lists the four connection states, from NONE through DISCONNECTED.
 */
package com.albenex.pss.manager.logic.tvm;

public enum DevAgentConnectionStatus
{
    NONE,

    CONNECTING,

    CONNECTED,

    DISCONNECTED,
}
