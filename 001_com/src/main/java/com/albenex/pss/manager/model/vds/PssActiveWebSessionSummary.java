/*
 * Counts of currently active web sessions, grouped by kind of login.
 */
package com.albenex.pss.manager.model.vds;

public class PssActiveWebSessionSummary {

    public int agentSessionCount;
    public int apiSessionCount;
    public int webUserSessionCount;
    public int anonSessionCount;

}
