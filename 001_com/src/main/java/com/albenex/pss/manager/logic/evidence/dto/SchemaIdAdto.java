/*
 * Identifies a schema by a domain string and an entity string.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class SchemaIdAdto {
    public String domain;
    public String entity;
}
