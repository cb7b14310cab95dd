/*
 * Reports which automatic login mode applies: none, default or sticky.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class StickyLoginStatusAdto {

    public enum AutoLoginMode {
        NONE,
        DEFAULT,
        STICKY
    }

    public AutoLoginMode autoLogin;
}
