/*
 * A file's antivirus state: how far the request has got and the scan outcome.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class AntivirusStatusAdto {
    public AvStatus status;
    public AvScan scan;
}
