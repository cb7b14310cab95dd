/*
 * Holds the list of FileDto entries under a data key.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class FilesDto {

    public List<FileDto> data;
}
