/*
 * Lists attachedFiles, thumbnails and attachedDsfs as untyped Objects, so their entries are not
 * mapped to DTOs.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import java.util.List;

public class IngestionRelationshipsDto {

    public List<Object> attachedFiles;
    public List<Object> thumbnails;
    public List<Object> attachedDsfs;
}
