package com.albenex.pss.manager.logic.grid.dto;

/**
 * Message to trigger the grid worker to generate and store a new encryption key.
 */
public class NewScrambleKeyReqMsg extends IndexedRequestMsg {}
