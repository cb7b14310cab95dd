/*
 * Holds one evidence item's type and id, with its attributes, relationships and meta blocks as
 * separate objects; EvidenceDto wraps it as data.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class EvidenceDataDto {


    public String type; // "evidence",
    public String id; // "8f85d5f802f6480b99a66d230b604795",
    public EvidenceAttributeDto attributes; // "attributes": {},
    public RelationshipsDto relationships; // "relationships": {},
    public MetaDto meta; // "meta"
}
