/*
 * Response body for a created file entry, nesting its name, size and checksum under data.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class ResponseTransferFileCreationOptionsDto {
    public Data data;

    public static class Data {
        public String fileName;
        public long size;
        public String checksum;
    }
}
