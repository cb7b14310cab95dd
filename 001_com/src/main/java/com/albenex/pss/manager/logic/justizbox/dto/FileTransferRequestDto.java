/*
 * Lists the metadata of each file in a transfer request.
 */
package com.albenex.pss.manager.logic.justizbox.dto;

import java.util.List;

public class FileTransferRequestDto {
    public List<FileMetadataDto> files;

}
