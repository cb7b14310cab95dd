/*
 * Carries one public boolean flag, custom, which is read and written directly.
 */
package com.albenex.pss.manager.webserver.api.genetec;

public class GenetecEventFilter {
    public boolean custom;
}
