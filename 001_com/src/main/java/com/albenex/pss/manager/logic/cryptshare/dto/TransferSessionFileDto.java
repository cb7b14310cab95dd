package com.albenex.pss.manager.logic.cryptshare.dto;

/**
 * One file entry in a session response, with its id, metadata, link and upload state.
 */
public class TransferSessionFileDto {
    public String id;
    public String fileName;
    public long size;
    public String checksum;
    public String href;
    public TransferSessionFileState state;
}
