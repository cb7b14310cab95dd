/*
 * A bare type and id pair; AgencyDto wraps one and RelationshipsDto keeps a list of them for
 * cases.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class DataDto {

    public String type; // "Agency",
    public String id; // "0d85bab8e7c344ef98b7e3c43ce6afb9"
}
