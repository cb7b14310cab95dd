/*
 * Transfer id, a status string and one status entry per file.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

import java.util.List;

public class TransferStatusResponseDto {
    public String transferId;
    public String status;
    public List<FileStatusResponseDto> files;

}
