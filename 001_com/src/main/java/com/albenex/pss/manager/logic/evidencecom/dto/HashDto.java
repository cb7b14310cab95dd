/*
 * Holds one hash string; SignatureDto uses it for sha256 and sha512.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class HashDto {

    public String hash;
}
