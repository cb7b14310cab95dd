/*
 * Response entry holding a file path and the chunks it is uploaded in.
 */
package com.albenex.pss.manager.model.evidence;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;

import java.util.List;

public class FileItemResponseAdto {
    public String path;
    public List<Chunk> chunks;
}
