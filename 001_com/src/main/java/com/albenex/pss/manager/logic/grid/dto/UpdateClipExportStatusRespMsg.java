/*
 * Empty message type whose only content is what it inherits from GridMsgWithId.
 */
package com.albenex.pss.manager.logic.grid.dto;

public class UpdateClipExportStatusRespMsg extends GridMsgWithId {}
