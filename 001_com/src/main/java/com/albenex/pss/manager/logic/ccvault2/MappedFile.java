/*
 * One file's id paired with the chunks to upload for it.
 */
package com.albenex.pss.manager.logic.ccvault2;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;

import java.util.List;

public class MappedFile {
    
    public String id;

    public List<Chunk> chunks;
}
