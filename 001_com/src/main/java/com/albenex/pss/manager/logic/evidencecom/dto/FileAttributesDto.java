/*
 * Holds one file's attributes: content and file type labels, checksum text with its algorithm
 * name, size, storage tier, status and scan result; markers stays an untyped Object and
 * unarchivalStartTime stays text.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileAttributesDto {

    public String contentType; /*"Unmanaged",*/
    public String checksumAlg; /*"SHA256"*/
    public String checksum; /*"ZW4NjLeqlTvIvclhntnMdoAuv2CKO2sxPn--ILqcWmE=",*/
    public String fileName; /*".mp4",*/
    public String fileType; /*"External",*/
    public String storageTier; /*"cnd.field.file.storage_tier.unmanaged",*/
    public String unarchivalStartTime; /*null,*/
    public long size; /*3698343,*/
    public String status; /*"cnd.field.file.status.processed",*/
    public String scanResult; /*null*/
    public Object markers; /*null*/
}
