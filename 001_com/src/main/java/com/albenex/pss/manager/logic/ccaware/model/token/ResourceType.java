/*
 * Kind of messaging resource a token is requested for: event hub or service bus.
 */
package com.albenex.pss.manager.logic.ccaware.model.token;

public enum ResourceType {
    eventhub,
    servicebus,
}
