/*
 * Records who created an item, as an ActorDto, and when, as timestamp text; TextNoteDto holds one.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class CreatedByDto {

    public String timestamp; //":"2020-09-19T11:37:01Z",
    public ActorDto actor;

}
