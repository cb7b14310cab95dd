/*
 * Multipart upload details as a list of Chunk entries.
 */
package com.albenex.pss.manager.logic.ccvault2.upload;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;

import java.util.List;

public class Multipart {
  public List<Chunk> chunks;
}
