package com.albenex.pss.manager.logic.grid.dto;

/**
 * Response from core, contains no additional information than what is included inside GridMsgWithId
 */
public class UpdateExportJobResp extends GridMsgWithId {}
