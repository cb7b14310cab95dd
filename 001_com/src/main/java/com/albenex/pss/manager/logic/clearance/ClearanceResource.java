/*
 * Groups the content stream of one upload with the document store's description of the target
 * resource and, once fetched, the encryption key to apply.
 */
package com.albenex.pss.manager.logic.clearance;

import com.albenex.pss.manager.logic.clearance.dto.EncryptionKeyDto;
import com.albenex.pss.manager.logic.clearance.dto.ProtectedResourceDto;

import java.io.InputStream;

public class ClearanceResource {
	
	private InputStream stream;
	private ProtectedResourceDto resource;
	/**
	 * Null when built with the two-argument constructor until setEncryptionKey is called;
	 * uploadResource passes it to the crypto helper either way.
	 */
	private EncryptionKeyDto encryptionKey;
	
	
	public ClearanceResource(InputStream stream, ProtectedResourceDto resource) {
		this(stream, resource, null);
	}
	
	public ClearanceResource(InputStream stream, ProtectedResourceDto resource, EncryptionKeyDto encryptionKey) {
		this.stream = stream;
		this.resource = resource;
		this.encryptionKey = encryptionKey;
	}
	
	public InputStream getStream() {
		return stream;
	}
	
	public ProtectedResourceDto getResource() {
		return resource;
	}
	
	public EncryptionKeyDto getEncryptionKey() {
		return encryptionKey;
	}
	
	public void setEncryptionKey(EncryptionKeyDto encryptionKey) {
		this.encryptionKey = encryptionKey;
	}
}
