/*
 * Feed request where only the boxed upper event-time bound can be null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class CreateFeedRequestAdto {
    public int minEventTimeMs;
    public Integer maxEventTimeMs;
    public boolean serverState;
}
