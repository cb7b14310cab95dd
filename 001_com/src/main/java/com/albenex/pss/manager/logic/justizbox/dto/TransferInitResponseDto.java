/*
 * Transfer id plus one initialisation entry per file.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

import java.util.List;

public class TransferInitResponseDto {
    public String transferId;
    public List<FileInitResponseDto> files;

}
