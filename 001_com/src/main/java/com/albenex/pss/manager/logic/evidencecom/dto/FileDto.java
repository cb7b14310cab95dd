/*
 * One file entry: type, id, its FileAttributesDto and a related link.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileDto {

    public String type; /*"File",*/
    public String id; /*"596677dc2b970f986224d287af2ae228",*/
    public FileAttributesDto attributes;
    public LinkDto links;
}
