package com.albenex.pss.manager.logic.cryptshare.dto;

/**
 * Partial update body that carries only a session's security mode.
 */
public class TransferSessionPatchableDto {
    public SecurityModeDto securityMode;
}
