/*
 * Describes a public key by fingerprint, key text and a readable description.
 */
package com.albenex.devAgent.impl.dto;

public class KeyDto {
    public String fingerprint;
    public String publicKeyText;
    public String description;
}
