/*
 * Holds an officer's first and last name, badge number, email and rank id, all as strings.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class OfficerAttributesDto {

    public String firstName; /*": "User",*/
    public String lastName; /*": "Test",*/
    public String badgeNumber; /*": "12345670",*/
    public String email;
    public String rankId; /*": "redacted"*/
}
