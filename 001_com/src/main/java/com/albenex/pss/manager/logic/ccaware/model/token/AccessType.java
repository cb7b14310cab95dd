/*
 * Access right asked for in a token request: send, or listen for receiving.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

public enum AccessType {
    send,
    listen
}
