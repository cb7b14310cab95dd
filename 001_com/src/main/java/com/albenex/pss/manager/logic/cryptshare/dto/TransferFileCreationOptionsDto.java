/*
 * Request body that describes a file to create by its name, size and checksum.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class TransferFileCreationOptionsDto {
    public String fileName;
    public long size;
    public String checksum;
}
