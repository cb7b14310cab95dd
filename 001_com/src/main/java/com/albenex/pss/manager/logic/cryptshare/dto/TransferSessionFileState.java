package com.albenex.pss.manager.logic.cryptshare.dto;

/**
 * States that a file in a transfer session response can report.
 */
public enum TransferSessionFileState {
    ACTIVE,
    INITIALIZED,
    UPLOADED,
    REMOVED
}
