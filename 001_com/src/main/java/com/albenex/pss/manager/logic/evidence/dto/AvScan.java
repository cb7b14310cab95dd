package com.albenex.pss.manager.logic.evidence.dto;

/**
 * Possible outcomes of an antivirus scan of a file.
 */
public enum AvScan {
    CLEAN, INFECTED, TOO_BIG_TO_SCAN, ENCRYPTED_NOT_SCANNED
}
