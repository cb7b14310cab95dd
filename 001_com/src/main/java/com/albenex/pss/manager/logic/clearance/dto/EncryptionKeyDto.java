/*
 * Describes a key by identifier, version, state, timestamps and name, and carries its material as
 * a jose4j RsaJsonWebKey.
 */
package com.albenex.pss.manager.logic.clearance.dto;

import java.util.Date;

import org.jose4j.jwk.RsaJsonWebKey;

public class EncryptionKeyDto {
	public String identifier;
	public String version;
	public String state;
	public Date updated;
	public Date created;
	public String name;
	public RsaJsonWebKey jsonWebKey;
}
