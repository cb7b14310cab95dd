/*
 * One value of an enumerated tag: its id, display name and enabled flag.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class EnumeratedTagValueAdto {
    public String id;
    public String displayName;
    public boolean isEnabled;
}
