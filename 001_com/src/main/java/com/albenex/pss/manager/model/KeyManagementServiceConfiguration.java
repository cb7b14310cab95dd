package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.sql.Types;

import org.hibernate.annotations.JdbcTypeCode;

/**
 * The external key management service that file space keys are wrapped by (one row, made at the
 * first start from the advanced settings): whether it is used, its host and protocol version, the
 * credentials (stored encrypted with the server's key) and the UUID of its key-encryption key.
 */
@Entity
@Table(name = "key_management_service_configuration")
public class KeyManagementServiceConfiguration extends SerializableReplicatableHibernateEntity {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored by ordinal: append new values at the end.
	 */
	public enum CredentialsType {
		/**
		 * This value is ordinal 0. A value inserted before it would change what every stored row
		 * means.
		 */
		usernamePassword
	}

	private boolean enabled;
	private String host;
	private CredentialsType credentialsType;
	private String username;
	private String password;
	/**
	 * Integer rather than int, so a configuration without a known protocol version stores null.
	 */
	private Integer protocolMajorVersion;
	private Integer protocolMinorVersion;
	/**
	 * Not set by the constructor, so it stays null until setKeyEncryptionKeyUuid is called.
	 */
	private String keyEncryptionKeyUuid;

	/**
	 * For JPA.
	 */
	protected KeyManagementServiceConfiguration() {
	}

	/**
	 * An enabled configuration; username and password as stored (encrypted).
	 */
	public KeyManagementServiceConfiguration(String host, CredentialsType credentialsType, String username, String password,
			Integer protocolMajorVersion, Integer protocolMinorVersion) {
		// Only this constructor sets enabled; the no-argument one leaves it false.
		this.enabled = true;
		this.host = host;
		this.credentialsType = credentialsType;
		this.username = username;
		this.password = password;
		this.protocolMajorVersion = protocolMajorVersion;
		this.protocolMinorVersion = protocolMinorVersion;
	}

	/**
	 * The record that no key management service is used.
	 */
	public static KeyManagementServiceConfiguration disabled() {
		// Every field keeps its default: enabled is false, and host, credentials, protocol
		// versions and key UUID are all null.
		return new KeyManagementServiceConfiguration();
	}

	public boolean isEnabled() {
		return enabled;
	}

	protected void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * Stored as a CLOB, so no column length limits the host. The same holds for username, password
	 * and key UUID.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public CredentialsType getCredentialsType() {
		return credentialsType;
	}

	protected void setCredentialsType(CredentialsType credentialsType) {
		this.credentialsType = credentialsType;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getProtocolMajorVersion() {
		return protocolMajorVersion;
	}

	protected void setProtocolMajorVersion(Integer protocolMajorVersion) {
		this.protocolMajorVersion = protocolMajorVersion;
	}

	public Integer getProtocolMinorVersion() {
		return protocolMinorVersion;
	}

	protected void setProtocolMinorVersion(Integer protocolMinorVersion) {
		this.protocolMinorVersion = protocolMinorVersion;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getKeyEncryptionKeyUuid() {
		return keyEncryptionKeyUuid;
	}

	public void setKeyEncryptionKeyUuid(String keyEncryptionKeyUuid) {
		this.keyEncryptionKeyUuid = keyEncryptionKeyUuid;
	}
}
