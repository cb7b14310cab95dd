package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * Relationship node with type, id and nested agency.
 */
public class RelationshipDto {

    public String type; // "Agency",
    public String id; // "3fc766e0754047d88c7c9a200e3c6d07",
    public AgencyRelationshipDto relationships; // "relationships": { "data": "data": {}, "data": {} }
}
