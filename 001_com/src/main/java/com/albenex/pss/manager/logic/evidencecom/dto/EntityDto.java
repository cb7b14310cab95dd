/*
 * Holds a type, an id and a partner_id, the entity record that TokenResponseDto carries next to
 * the token.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class EntityDto {

    public String type; //"redacted",
    public String id; // "redacted",
    public String partner_id; // "redacted"
}
