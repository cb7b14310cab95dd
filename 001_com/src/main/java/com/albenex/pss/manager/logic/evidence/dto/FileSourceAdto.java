/*
 * Where a file came from: the source id and name.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class FileSourceAdto {
    public String sourceId;
    public String name;
}
